/*
 * Scheduled job that runs BadgeEngine for communities, with either the request passed to its
 * constructor or a default one, on the timing given by ConfigManager's community award timer
 * details.
 */
package com.caldavel.engine.scheduler;

import com.ibm.websphere.asynchbeans.Work;
import com.caldavel.engine.BadgeEngine;
import com.caldavel.engine.runparams.EngineRunRequest;
import com.caldavel.utils.ConfigManager;

import commonj.timers.TimerListener;

public class CommunityAwardProcess extends ScheduledProcess implements Work, TimerListener {

    public static final String PROCESS_ID = "ScheduleCommAwardProcess";
    protected EngineRunRequest runRequest;

    public CommunityAwardProcess(EngineRunRequest runRequest) {
        this.runRequest = runRequest;
    }

    public CommunityAwardProcess() {
    }

    @Override
    public void work() throws InterruptedException {
        BadgeEngine.servletInstance.run(getRunRequest());
    }

    /**
     * On first use, builds and caches a request for all badges with news and notifications, marked
     * as scheduled and limited to the "$LANG.TYPE_RANKS" badge type; unlike AwardProcess, it sets
     * setProcessCommunities rather than setProcessAllUsers.
     */
    private EngineRunRequest getRunRequest() {
        if (runRequest == null) {
            runRequest = new EngineRunRequest();
            runRequest.setBadgeId("All");
            runRequest.setCreateNewsAndNotifications(true);
            runRequest.setProcessCommunities(true);
            runRequest.setScheduledRun(true);
            runRequest.setBadgeType("$LANG.TYPE_RANKS");
        }
        return runRequest;
    }

    @Override
    public Long[] getTimerDetails() {
        return ConfigManager.getCommunityAwardTimerDetails();
    }

    @Override
    public String getProcessId() {
        return PROCESS_ID;
    }

}
