package com.caldavel.engine.runparams;

import com.caldavel.utils.ConfigManager;

import java.util.HashMap;

/**
 * Rank badges skip limit and per-user rank filtering. Only the zero-score exclusions below apply.
 */
public class RankBadgeRun extends BadgeRun
{

	public RankBadgeRun(BadgeDef badgeDef, EngineRun engineRun, String timeParam, String commParam, HashMap<String, Double> scores)
	{
		super(badgeDef, engineRun, timeParam, commParam, scores);
	}

	@Override
	public void filterScoresByLimits(HashMap<String, Double> scores)
	{
		// limits are ignored for rank badge processing
	}

	@Override
	public void filterScoresByUserRanks(HashMap<String, Double> scores)
	{
		// user specific filtering is ignored for rank badge processing
	}

	/**
	 * Trims the zero-score map of inactive users when the rank option is on, of external users
	 * when configured, and of users with participation off.
	 */
	@Override
	public void filterExcludedUsersFromZeroScores()
	{
		if (ConfigManager.getInactiveOpt("$LANG.TYPE_RANKS"))
			getEngineRun().filterInactiveUsers(getZeroScores());

		// if excluding external users
		if (ConfigManager.excludeExternalUsersFromCommunityRanks())
			getEngineRun().filterExternalUsers(getZeroScores());

		if (ConfigManager.participationEnabled())
			filterParticipationOffFromZeroes();

	}

}
