/*
 * Holds the options for one engine run, set through setters, and derives run-level decisions from
 * them: whether this is a bulk award pass, whether badges are awarded with notifications, which
 * community identifiers to rank, and a key naming the request. The two Boolean decisions and the
 * key are computed on first read and then cached. All setters must therefore be called before
 * those getters, because later setter calls do not change a value already cached.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class EngineRunRequest
{
	private boolean processCommunities = false;
	private boolean processAllUsers = false;
	private String communityId = null;
	private String badgeId = null;
	private String badgeType = null;
	private boolean isTestRun = false;
	private boolean isScheduledRun = false;
	private boolean createNewsAndNotifications = false;
	/**
	 * Boolean rather than boolean so that null can mean "not computed yet"; this field and the
	 * next are filled by their getters on first call.
	 */
	private Boolean awardingBadgesWithNotifications = null;
	private Boolean isBulkAwardProcess = null;
	private String runRequestKey = null;

	public EngineRunRequest()
	{
	}


	public boolean isTestRun()
	{
		return isTestRun;
	}

	public void setTestRun(boolean isTestRun)
	{
		this.isTestRun = isTestRun;
	}

	public boolean isProcessCommunities()
	{
		return processCommunities;
	}

	public void setProcessCommunities(boolean communitiesOnly)
	{
		this.processCommunities = communitiesOnly;
	}

	public String getCommunityId()
	{
		return communityId;
	}

	public void setCommunityId(String communityId)
	{
		this.communityId = communityId;
	}

	public String getBadgeId()
	{
		return badgeId;
	}

	public void setBadgeId(String badgeId)
	{
		this.badgeId = badgeId;
	}

	public String getBadgeType()
	{
		return badgeType;
	}

	public void setBadgeType(String awardType)
	{
		this.badgeType = awardType;
	}

	public boolean isCreateNewsAndNotifications()
	{
		return createNewsAndNotifications;
	}

	public void setCreateNewsAndNotifications(boolean createNewsAndNotifications)
	{
		this.createNewsAndNotifications = createNewsAndNotifications;
	}

	public void setScheduledRun(boolean isScheduledRun)
	{
		this.isScheduledRun = isScheduledRun;
	}

	public boolean isScheduledRun()
	{
		return isScheduledRun;
	}

	public boolean isAwardingBadgesWithNotifications()
	{
		if (awardingBadgesWithNotifications == null)
		{
			// True only for a bulk award pass over all users whose badge type is unset or is the
			// badges type token. A bulk pass over communities alone yields false.
			awardingBadgesWithNotifications = isBulkAwardProcess() && ( getBadgeType() == null || "$LANG.TYPE_BADGES".equals(getBadgeType()) ) && isProcessAllUsers();
		}
		return awardingBadgesWithNotifications;
	}

	public boolean isBulkAwardProcess()
	{
		if (isBulkAwardProcess == null)
		{
			// The null check comes first, so length() is never called on null. Example: badgeId
			// "All", not a test run, no communityId and processAllUsers true gives true. Any
			// communityId or a named badge gives false.
			isBulkAwardProcess = (getBadgeId() == null || "All".equals(getBadgeId()) || getBadgeId().length() == 0) &&
						!isTestRun() && getCommunityId() == null &&
						(isProcessAllUsers() || isProcessCommunities());
		}
		return isBulkAwardProcess;
	}

	public String[] getCommsToRank()
	{
		boolean specificCommunity = (getCommunityId() != null);
		ArrayList<String> commsToRank = new ArrayList<String>();
		if (specificCommunity)
		{
			commsToRank.add(getCommunityId());
		}
		else
		{
			if (isProcessCommunities())
			{
				String commsToRankStr = Utils.getCommunitiesToRank();
				// An empty configured string leaves the list empty. The Arrays.asList result is
				// copied into a new ArrayList because that list is fixed-size, and the add below
				// would otherwise throw UnsupportedOperationException.
				commsToRank = (commsToRankStr.length() > 0) ? new ArrayList<String>(Arrays.asList(commsToRankStr.split(","))) : commsToRank;
			}
		}

		if (isProcessAllUsers())
		{
			// A pass over all users appends an empty-string entry after any communities. Example:
			// no communityId, both flags set and a configured value of "a,b" gives [a, b, ""].
			commsToRank.add("");
		}

		String[] returnArr = new String[commsToRank.size()];
		return commsToRank.toArray(returnArr);
	}

	public void setProcessAllUsers(boolean processAllUsers)
	{
		this.processAllUsers = processAllUsers;
	}

	public boolean isProcessAllUsers()
	{
		return processAllUsers;
	}


	public String getRunRequestKey()
	{
		if (runRequestKey == null)
		{
			// All users takes priority over communities. With neither flag set, the key stays null
			// and is recomputed on each call.
			if (isProcessAllUsers())
			{
				runRequestKey = "KudosEngineRunRequest";
			}
			else if (isProcessCommunities())
			{
				runRequestKey = "KudosCommEngineRunRequest";
			}
		}

		return runRequestKey;
	}

	@Override
	public String toString()
	{
		// The cached fields print as null if their getters have not run yet.
		return new StringBuilder().append("EngineRunRequest [processCommunities=").append(processCommunities).append(", processAllUsers=")
				.append(processAllUsers).append(", communityId=").append(communityId).append(", badgeId=").append(badgeId)
				.append(", badgeType=").append(badgeType).append(", isTestRun=").append(isTestRun).append(", isScheduledRun=").append(isScheduledRun)
				.append(", createNewsAndNotifications=").append(createNewsAndNotifications).append(", awardingBadgesWithNotifications=")
				.append(awardingBadgesWithNotifications).append(", isBulkAwardProcess=").append(isBulkAwardProcess).append(", runRequestKey=")
				.append(runRequestKey).append("]").toString();
	}
}
