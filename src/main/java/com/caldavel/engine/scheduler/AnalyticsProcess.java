/*
 * Scheduled job that, when its timer fires or it runs as work, asks the KudosAnalytics servlet
 * instance to run its scheduled data views, on the timing given by ConfigManager's analytics timer
 * details.
 */
package com.caldavel.engine.scheduler;

import com.ibm.websphere.asynchbeans.Work;
import com.caldavel.analytics.KudosAnalytics;
import com.caldavel.utils.ConfigManager;

import commonj.timers.TimerListener;

import java.util.logging.Level;

public class AnalyticsProcess extends ScheduledProcess implements Work, TimerListener {

    public static final String PROCESS_ID = "ScheduleAnalyticsProcess";

    @Override
    public void work() throws InterruptedException {
        // When that servlet has not been set, the run only logs a warning and does nothing else.
        if (KudosAnalytics.servletInstance != null) {
            KudosAnalytics.servletInstance.runScheduledDataViewsProcess();
        } else {
            log.logp(Level.WARNING, clsName, "work", "No KudosAnalytics.servletInstance defined");
        }
    }

    @Override
    public Long[] getTimerDetails() {
        return ConfigManager.getAnalyticsTimerDetails();
    }

    @Override
    public String getProcessId() {
        return PROCESS_ID;
    }

}
