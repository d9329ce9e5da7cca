/*
 * Scheduled job that runs BadgeEngine with either the request passed to its constructor or a
 * default request covering all badges and all users, on the timing given by ConfigManager's award
 * timer details.
 */
package com.caldavel.engine.scheduler;

import com.caldavel.engine.BadgeEngine;
import com.caldavel.engine.runparams.EngineRunRequest;
import com.caldavel.utils.ConfigManager;

public class AwardProcess extends ScheduledProcess {
    private static  String PROCESS_ID = "ScheduleAwardProcess";
    protected EngineRunRequest runRequest;

    public AwardProcess(EngineRunRequest runRequest) {
        this.runRequest = runRequest;
    }

    public AwardProcess() {
    }

    @Override
    public void work() throws InterruptedException {
        BadgeEngine.servletInstance.run(getRunRequest());
    }

    /**
     * Builds the default request on first use and keeps it in the field, so later runs reuse the
     * same object; a request given to the constructor is used unchanged.
     */
    private EngineRunRequest getRunRequest() {
        if (runRequest == null) {
            runRequest = new EngineRunRequest();
            runRequest.setBadgeId("All");
            runRequest.setCreateNewsAndNotifications(true);
            runRequest.setProcessAllUsers(true);
            runRequest.setScheduledRun(true);
        }
        return runRequest;
    }

    @Override
    public Long[] getTimerDetails() {
        return ConfigManager.getAwardTimerDetails();
    }

    @Override
    public String getProcessId() {
        return PROCESS_ID;
    }
}
