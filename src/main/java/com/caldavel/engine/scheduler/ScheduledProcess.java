/*
 * Shared base for jobs that run either as WebSphere asynchronous Work or as commonj timer
 * listeners; subclasses supply work(), their configured timer details and a process id. Both entry
 * points record the running thread so that stopCurrentTask can interrupt it, and they clear it
 * when done. Before working, the timer path checks that the configured schedule still matches the
 * one this instance was scheduled with; when it differs, it hands a fresh instance to
 * ScheduledProcessManager to be rescheduled.
 */
package com.caldavel.engine.scheduler;

import com.ibm.websphere.asynchbeans.Work;

import commonj.timers.Timer;
import commonj.timers.TimerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ScheduledProcess implements Work, TimerListener {
    protected final String clsName = this.getClass().getSimpleName();
    protected final Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Thread executing work right now, or null when idle; stopCurrentTask interrupts it.
     */
    private Thread currentThread;
    /**
     * Details this instance was scheduled with, set by ScheduledProcessManager.resetScheduler;
     * element 0 is the interval and element 1 the start time in milliseconds.
     */
    private Long[] currentTimerDetails;

    abstract public Long[] getTimerDetails();

    @Override
    public void run() {
        String funcName = "run";

        log.logp(Level.INFO, clsName, funcName, "Called Work.run()");
        currentThread = Thread.currentThread();
        try {
            work();
        } catch (InterruptedException e) {
            log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
        } finally {
            // The finally block clears the thread and removes this job from the manager's pending
            // set even when work ends with an exception.
            currentThread = null;
            ScheduledProcessManager.workCompleted(this);
        }
    }

    @Override
    public void release() {
        String funcName = "release";
        log.logp(Level.INFO, clsName, funcName, "Called Work.release()");

        stopCurrentTask();
    }

    abstract public void work() throws InterruptedException;

    @Override
    public void timerExpired(Timer arg0) {
        String funcName = "timerExpired";
        currentThread = Thread.currentThread();
        log.logp(Level.INFO, clsName, funcName, "Called TimerListener.timerExpired() threadId:" +
                currentThread.getId());

        // Both elements must match. For example, if the configured interval changes from 3600000
        // to 7200000, the schedule no longer matches, so this run does no work. Instead a new
        // instance of the same class, created through its public no-argument constructor, is
        // rescheduled.
        Long[] timerDetails = getTimerDetails();
        Long[] currentTimerDetails = getCurrentTimerDetails();
        boolean correctSchedule = timerDetails[0].equals(currentTimerDetails[0]) &&
                timerDetails[1].equals(currentTimerDetails[1]);

        if (!correctSchedule) {
            log.logp(Level.INFO, clsName, funcName, "Current schedule has changed.");
            try {
                ScheduledProcessManager.servletInstance.resetScheduler(this.getClass().newInstance());
            } catch (Exception e) {
                log.logp(Level.SEVERE, clsName, funcName,
                        "Error initializing new instance of ScheduledProcess:" + getProcessId() + " Exception:" +
                                e.getLocalizedMessage(), e);
            }
        } else {
            log.logp(Level.INFO, clsName, funcName, "Running on the correct schedule");
            try {
                work();
            } catch (InterruptedException e) {
                log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
            }
        }
        currentThread = null;
    }

    public void stopCurrentTask() {
        try {
            if (currentThread != null) {
                currentThread.interrupt();
            }
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, "stopCurrentTask", e.getLocalizedMessage(), e);

        }
    }

    public void setCurrentTimerDetails(Long[] currentTimerDetails) {
        this.currentTimerDetails = currentTimerDetails;
    }

    public Long[] getCurrentTimerDetails() {
        return currentTimerDetails;
    }

    abstract public String getProcessId();
}
