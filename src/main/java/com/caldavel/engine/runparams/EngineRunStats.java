/*
 * Collects badge counters and the start and end times of one engine run, on top of BaseRunStats.
 * The start time is taken at construction, and the end time must be set before the duration
 * methods are called. Those methods split the elapsed milliseconds into hours, minutes, seconds
 * and milliseconds.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.Utils;

import java.util.Date;

public class EngineRunStats extends BaseRunStats
{
	/**
	 * Index positions into the array that getProcessDuration returns.
	 */
	public final int HH = 0;
	public final int MM = 1;
	public final int SS = 2;
	public final int MS = 3;

	private int badgeCount = 0;
	private int rankBadgeCount = 0;
	private int awardBadgeCount = 0;
	private Date startDate = null;
	private Date endDate = null;
	private Long runRequestDate;

	public EngineRunStats()
	{
		super();
		setStartDate(new Date());
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public Long getRunRequestDate()
	{
		return runRequestDate;
	}

	public void setRunRequestDate(Long runRequestDate)
	{
		this.runRequestDate = runRequestDate;
	}

	public void setBadgeCount(int badgeCount)
	{
		this.badgeCount = badgeCount;
	}

	public int getBadgeCount()
	{
		return badgeCount;
	}

	public void addBadgeCount(int count)
	{
		setBadgeCount(getBadgeCount() + count);
	}

	public void addRankBadgeCount(int count)
	{
		setRankBadgeCount(getRankBadgeCount() + count);
	}

	public void addAwardBadgeCount(int count)
	{
		setAwardBadgeCount(getAwardBadgeCount() + count);
	}

	public int[] getProcessDuration()
	{
		long duration = getEndDate().getTime() - getStartDate().getTime();
		int[] durationArr = new int[4];

		// Each field takes what is left over from the larger unit. Example: 3,723,456 ms elapsed
		// gives HH 1, MM 2, SS 3 and MS 456.
		durationArr[HH] = (int) duration / (1000 * 60 * 60);
		durationArr[MM] = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
		durationArr[SS] = (int) (duration % (1000 * 60)) / 1000;
		durationArr[MS] = (int) duration % 1000;

		return durationArr;
	}

	public String getDurationStr()
	{
		int[] t = getProcessDuration();
		// Hours appear only when nonzero. Minutes and seconds each go through Utils.pad with width
		// 2, and milliseconds are dropped.
		return (t[HH] > 0? t[HH] + ":" : "") + Utils.pad(t[MM], 2) + "." + Utils.pad(t[SS], 2);
	}

	public void setRankBadgeCount(int rankBadgeCount)
	{
		this.rankBadgeCount = rankBadgeCount;
	}

	public int getRankBadgeCount()
	{
		return rankBadgeCount;
	}

	public void setAwardBadgeCount(int awardBadgeCount)
	{
		this.awardBadgeCount = awardBadgeCount;
	}

	public int getAwardBadgeCount()
	{
		return awardBadgeCount;
	}

}
