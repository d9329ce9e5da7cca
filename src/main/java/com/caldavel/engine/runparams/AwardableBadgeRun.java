package com.caldavel.engine.runparams;

import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.MapUtil;
import com.caldavel.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * A badge run that narrows its scores to a score range and a rank range before awarding.
 */
public class AwardableBadgeRun extends BadgeRun{
	/**
	 * The given scores map becomes the zero-score map itself. The superclass constructor filters
	 * it in place, so the caller's map changes too.
	 */
	public AwardableBadgeRun(BadgeDef badgeDef, EngineRun engineRun, String timeParam, String commParam, HashMap<String,Double> scores){
		super(badgeDef, engineRun, timeParam, commParam, scores);
	}
	
	/**
	 * Uses all-time and no community. It copies the engine's zero scores so that filtering leaves
	 * the engine's own map untouched.
	 */
	public AwardableBadgeRun(BadgeDef badgeDef, EngineRun engineRun) {
		super(badgeDef, engineRun, "ALL", "", new HashMap<String,Double>(engineRun.getZeroScores("")));
	}

	/**
	 * Both limits are inclusive. With neither tag set, the lower default of 0 drops every negative
	 * score.
	 */
	@Override
	public void filterScoresByLimits(HashMap<String,Double> scores) {
		if(scores.size() > 0) {
			double lowerLimit = getBadgeDef().getLowerLimit();
			double upperLimit = getBadgeDef().getUpperLimit();
			// Keys are gathered first because removing during keySet iteration throws
			// ConcurrentModificationException. At most every key is removed, so scores.size()
			// slots are always enough.
			String[] uIdsToRemove = new String[scores.size()];
			int index = 0;
			for(String uId:scores.keySet()) {
				double s = scores.get(uId);
				if(s<lowerLimit || s> upperLimit) {
					uIdsToRemove[index] = uId;
					index++;
				}
			}
			for(int k=0;k<index;k++) {
				scores.remove(uIdsToRemove[k]);
			}
			uIdsToRemove = null;
		}
	}

	/**
	 * Keeps users whose 1-based rank falls in from..to. For example, 1..3 keeps the top three
	 * scores, while -1..-3 sorts ascending and keeps the three lowest.
	 */
	@Override
	public void filterScoresByUserRanks(HashMap<String,Double> scores) {
		if(scores.size() > 0) {
			String fromUserRankStr = getBadgeDef().getFromUserRankStr();
			String toUserRankStr = getBadgeDef().getToUserRankStr();
			if(!(fromUserRankStr.length()==0 && toUserRankStr.length()==0)) {
				//get int value of from and to ranks, + and - handled differently
				int fromUserRank = Utils.parseInt(fromUserRankStr);
				int toUserRank = Utils.parseInt(toUserRankStr);
				//both negative sorts ascending, otherwise descending
				int sortDir = (fromUserRank<0&&toUserRank<0)?1:-1;
				fromUserRank = Math.abs(fromUserRank);
				toUserRank = Math.abs(toUserRank);
				//if from user rank is greater than to rank, we have a problem
				if(fromUserRank>toUserRank) {
					log.logp(Level.WARNING, clsName, "filterScoresByUserRanks","Invalid Award from-to:"+fromUserRank+"-"+toUserRank+" parameters for badgeId:"+getBadgeId());
				}
				//scores where from=to=10 should produce the tenth individual's score.
				//take away one from from/to user ranks to match array as its zero index
				fromUserRank--;
				toUserRank--;
				//sort the scoring users
				HashMap<String,Double> sortedScores = (HashMap<String,Double>)MapUtil.sortByValue(scores, sortDir);
				HashMap<String,Double> filteredScores = new HashMap<String,Double>(Math.abs(toUserRank-fromUserRank));
				//init the counter
				int count=0;
				for(Map.Entry<String, Double> entry:sortedScores.entrySet()){
					//build the filtered score map, includes zero-indexed from and to.
					if(count>=fromUserRank&&count<=toUserRank) {
						filteredScores.put(entry.getKey(),entry.getValue());
					}
					//no need to iterate past toUserRank
					if(count>toUserRank)
						break;
					count++;
				}
				//clear the incoming scores, not efficient
				scores.clear();
				//account list is now from the filtered list.
				scores.putAll(filteredScores);
			}
		}
	}

	/**
	 * This runs from the superclass constructor, before any subclass initialisation. Participation
	 * filtering reads userPreferences, which is set only under the same participationEnabled
	 * check.
	 */
	@Override
	public void filterExcludedUsersFromZeroScores() {
		if(ConfigManager.getInactiveOpt("$LANG.TYPE_BADGES")){
			getEngineRun().filterInactiveUsers(getZeroScores());
		}
		//filter users who are external, based on excludeExternalUsers config tag
		if(ConfigManager.excludeExternalUsersFromBadges()){
			getEngineRun().filterExternalUsers(getZeroScores());
		}
		//if participation framework is enabled, filter out those
		//users who have set badges participation value to OFF
		if(ConfigManager.participationEnabled()) {
			filterParticipationOffFromZeroes();
		}
	}
}
