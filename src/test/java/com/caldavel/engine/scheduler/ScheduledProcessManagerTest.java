package com.caldavel.engine.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;
import com.caldavel.engine.BadgeEngineTest;

/**
 * Processes started by the TimerManager stand-in on the schedule SetKudosConfig sets, and by the
 * WorkManager stand-in on request (both behind BadgeConfigurator's licence check).
 */
class ScheduledProcessManagerTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@Test
	void timerRunsAwardsAndReschedulesWhenItsSettingsChange() throws Exception {
		String saved = BadgeEngineTest.value("KudosConfig", "KudosConfig", "PROF_VALUE_EXTENDED");
		saved = saved == null || saved.isEmpty() ? "{}" : saved;
		JSONObject config = new JSONObject(saved);
		long now = System.currentTimeMillis();
		try {
			KudosServer.call("BadgeConfigurator", "setKudosConfig", config.put("awardInterval", 1).put("awardStartDate", now + 1500).toString(), new String[] { "EngineSchedule" });
			// changed without the flag: the firing at now + 1.5 s only reschedules
			KudosServer.call("BadgeConfigurator", "setKudosConfig", config.put("awardStartDate", now + 3000).toString(), new String[0]);

			String[] run = BadgeEngineTest.awaitRun(now, "Full Award Process");

			assertTrue(Long.parseLong(run[0]) >= now + 3000, run[0]);
		} finally {
			KudosServer.call("BadgeConfigurator", "setKudosConfig", saved, new String[] { "EngineSchedule" });
		}
	}

	@Test
	void runAnalyticsNowStartsTheAnalyticsProcess() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals("$LANG.ANALYTICS_PROCESS_INITIATED", KudosServer.call("BadgeConfigurator", "runAnalyticsNow"));
		// without an analytics licence the process ends at once, as it should
		for (int i = 0; i < 100 && (Long) KudosServer.call("KudosAnalytics", "getLastSchedulerRunCompleted") < now; i++) {
			Thread.sleep(100);
		}
		assertTrue((Long) KudosServer.call("KudosAnalytics", "getLastSchedulerRunCompleted") >= now);
	}
}
