/*
 * Servlet that, on init, schedules the award, community award and analytics jobs on the
 * container's commonj TimerManager and, on destroy, cancels their timers and interrupts running
 * work. Each job's timer is kept in a map keyed by process id, so resetScheduler can replace it
 * when a job finds its configured schedule has changed. A static pending set tracks jobs started
 * through the WorkManager until they report completion.
 */
package com.caldavel.engine.scheduler;

import com.ibm.websphere.asynchbeans.WorkManager;
import com.caldavel.utils.Utils;

import commonj.timers.Timer;
import commonj.timers.TimerManager;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

public class ScheduledProcessManager extends HttpServlet implements Servlet {
    /**
     * Set in init so that scheduled jobs and static helpers can reach the live servlet; it is null
     * before init runs.
     */
    public static ScheduledProcessManager servletInstance = null;
    private static final long serialVersionUID = 1L;
    private final static String clsName = ScheduledProcessManager.class.getSimpleName();
    private final static Logger log = Logger.getLogger(ScheduledProcessManager.class.getName());
    public static final long TERMINATION_TIMEOUT = 5;
    private static WorkManager workManager;
    private static TimerManager timerManager;
    /**
     * Jobs started through the WorkManager by doWork and not yet finished; getPendingWork creates
     * the set on first use.
     */
    private static HashSet<ScheduledProcess> pendingWork;
    /**
     * Active timers keyed by process id, at most one per id because resetScheduler cancels and
     * removes the old timer first.
     */
    private HashMap<String, Timer> timers;

    @Override
    public void init() {
        log.logp(Level.INFO, clsName, "init", "Starting Scheduled Process Manager");
        servletInstance = this;
        timers = new HashMap<String, Timer>();

        resetAwardProcess();
        resetCommunityAwardProcess();
        resetAnalyticsProcess();
    }

	public static HashSet<ScheduledProcess> getPendingWork() {
        if (pendingWork == null) {
            pendingWork = new HashSet<ScheduledProcess>();
        }
		return pendingWork;
	}

	@Override
    public void destroy() {
        String funcName = "destroy";
        log.logp(Level.INFO, clsName, funcName, "Shutdown processes");

        // Stop threads or threads will not terminate
        cancelAllTimers();
        cancelAllPendingWork();
    }

	private void cancelAllPendingWork() {
		for (ScheduledProcess work : getPendingWork()) {
			work.stopCurrentTask();
		}
	}
		
	private void cancelAllTimers() {
        for (String timerId : timers.keySet()) {
            cancelTimer(timers.get(timerId));
        }
	}
	
	public static void cancelTimer(Timer timer) {
		if (timer != null) {
			String timerId = "";
			// Exceptions from fetching or casting the listener are ignored, so the timer itself is
			// still cancelled.
			try {
				ScheduledProcess listener = (ScheduledProcess) timer.getTimerListener();
				timerId = listener.getProcessId();
				listener.stopCurrentTask();
			} catch (Exception e) {
				
			}
            log.logp(Level.INFO, clsName, "cancelTimer", "Cancelling timer " + timerId);
            timer.cancel();			
       }
	}

	public void resetScheduler(ScheduledProcess work) {
        String funcName = "resetScheduler";

        String schedulerId = work.getProcessId();
        Timer scheduler = timers.get(schedulerId);
        cancelTimer(scheduler);
        timers.remove(schedulerId);
        // A property named after the process id switches the job off when its value is anything
        // other than true; the old timer has already been cancelled, so the job stays unscheduled.
        if (!isPropertyEnabled(schedulerId)) {
            log.logp(Level.INFO, clsName, funcName, "Aborting Scheduler Initialisation as '" + schedulerId
                    + "' property has been overridden");
			return;
		}
        Long[] timerDetails = work.getTimerDetails();
        Long interval = timerDetails[0];
        // The details are stored on the job so that timerExpired can later detect a change in
        // configuration.
        Date startDate = getProcessStartDate(new Date(timerDetails[1]), interval);
        log.logp(Level.INFO, clsName, funcName, "Next scheduled process for " + schedulerId + " at " + startDate);
        work.setCurrentTimerDetails(timerDetails);
		TimerManager tm = getTimerManager();
        if (tm != null) {
            // Runs at a fixed rate from the first future start time; if no TimerManager was found,
            // the job stays unscheduled and the id has no timer.
            this.timers.put(schedulerId, tm.scheduleAtFixedRate(work, startDate, interval));
        } else {
            log.logp(Level.SEVERE, clsName, funcName, "Timer Manager not found. No scheduled tasks created.");
		}
	}

	public static void doWork(ScheduledProcess work) {
        String funcName = "doWork";
		try {
			WorkManager wm = getWorkManager();
            wm.startWork(work);
            getPendingWork().add(work);

        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Boolean.parseBoolean ignores case, so True and TRUE also leave the job enabled.
	 */
	public static boolean isPropertyEnabled(String key) {
		// Default is true when the property does not exist
		String propStr = Utils.getProperties().getProperty(key, "true");
		return   Boolean.parseBoolean(propStr);
	}
	
	/**
	 * Rolls a past start date forward to the first interval boundary after now, changing and
	 * returning the given Date. For example, start 1000, interval 300 and now 2000 give a diff of
	 * 1000, 3 whole intervals and a new start of 1000 + 300 * 4 = 2200. A start date in the future
	 * is returned unchanged.
	 */
	public static Date getProcessStartDate(Date startDate, long interval) {
        Date now = new Date();
        if (startDate.before(now)) {
            long diff = now.getTime() - startDate.getTime();
            long numIntervals = diff / interval;
            startDate.setTime(startDate.getTime() + (interval * (numIntervals + 1)));
        }
        return startDate;
    }

	/**
	 * Looks the WorkManager up in JNDI once and caches it; if the lookup fails, it logs the error
	 * and returns null, and the next call tries again.
	 */
	public static WorkManager getWorkManager(){
		String funcName = "getWorkManager";
        if (workManager == null) {
            try {
                InitialContext ctx = new InitialContext();
                String jndiName = "java:comp/env/wm/default";
                workManager = (WorkManager) ctx.lookup(jndiName);
                log.logp(Level.FINE, clsName, funcName, "Workmanager obtained");
            } catch (Exception ex) {
                log.logp(Level.SEVERE, clsName, funcName, ex.getLocalizedMessage(), ex);
            }
        }
		return workManager;
    }

    /**
     * Same lazy lookup and retry behaviour as getWorkManager, but for the TimerManager.
     */
    public static TimerManager getTimerManager(){
        String funcName = "getTimerManager";
        if (timerManager == null) {
            try {
                InitialContext ctx = new InitialContext();
                String jndiName = "java:comp/env/tm/default";
                timerManager = (TimerManager) ctx.lookup(jndiName);
                log.logp(Level.FINE, clsName, funcName, "TimerManager obtained");
            } catch (Exception ex) {
                log.logp(Level.SEVERE, clsName, funcName, ex.getLocalizedMessage(), ex);
            }
        }
        return timerManager;
    }

    public void resetAwardProcess() {
        resetScheduler(new AwardProcess());
    }

    public void resetCommunityAwardProcess() {
        resetScheduler(new CommunityAwardProcess());

    }

    public void resetAnalyticsProcess() {
        resetScheduler(new AnalyticsProcess());
    }

    /**
     * Called from the finally block of ScheduledProcess.run; removing a job that is not in the set
     * has no effect.
     */
    public static void workCompleted(ScheduledProcess scheduledProcess) {
        getPendingWork().remove(scheduledProcess);
    }

    /**
     * Recomputes the next run from the details stored on the timer's listener; returns null before
     * init or when the id has no timer.
     */
    public static Date getNextScheduledProcessDate(String processId) {
        Date startDate = null;
        if (servletInstance != null && servletInstance.timers != null) {
            Timer scheduler = servletInstance.timers.get(processId);
            if (scheduler != null && scheduler.getTimerListener() != null) {
                ScheduledProcess process = (ScheduledProcess) scheduler.getTimerListener();
                Long[] timerDetails = process.getCurrentTimerDetails();
                Long interval = timerDetails[0];
                startDate = getProcessStartDate(new Date(timerDetails[1]), interval);
            }
        }
        return startDate;
    }
}
