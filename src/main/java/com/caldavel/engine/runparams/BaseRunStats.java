/*
 * Holds the tallies, HTML summary text and named timers for one run. Each add method reads the
 * current value through its getter and stores the sum through its setter, so a subclass that
 * overrides a getter or setter also changes how adds behave. The summary builder and the
 * TimeKeeper start as null, are created on first access and are then reused for the rest of the
 * object's life.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.TimeKeeper;

import java.util.logging.Logger;

public class BaseRunStats {

	/**
	 * Both use the runtime class, so a subclass gets its own simple name and its own logger.
	 */
	protected final String clsName = this.getClass().getSimpleName();
	protected final Logger log = Logger.getLogger(getClass().getName());

	private int awardCount = 0;
	private int decertCount = 0;
	private int metricCount = 0;
	private int updateCount = 0;
	private int notifyCount = 0;
	private int newsCount = 0;
	/**
	 * Stays null until getHtmlAwardSummary or appendHtmlSummary first runs.
	 */
	private StringBuilder htmlAwardSummary = null;
	private TimeKeeper timeKeeper = null;
	private int userCount = 0;

	public int getNotifyCount() {
		return notifyCount;
	}

	public int getNewsCount() {
		return newsCount;
	}

	/**
	 * @return the awardCount
	 */
	public int getAwardCount() {
		return awardCount;
	}

	/**
	 * @param awardedCount
	 *            the awardCount to set
	 */
	public void setAwardCount(int awardedCount) {
		awardCount = awardedCount;
	}

	/**
	 * @return the decertCount
	 */
	public int getDecertCount() {
		return decertCount;
	}

	/**
	 * @param decertCount
	 *            the decertCount to set
	 */
	public void setDecertCount(int decertCount) {
		this.decertCount = decertCount;
	}

	public int getMetricCount() {
		return metricCount;
	}

	public void setMetricCount(int metricCount) {
		this.metricCount = metricCount;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public void setNotifyCount(int notifyCount) {
		this.notifyCount = notifyCount;
	}

	public void setNewsCount(int newsCount) {
		this.newsCount = newsCount;
	}

	/**
	 * The parameter shadows the logger field, and the text is appended exactly as given.
	 */
	public void appendHtmlSummary(final String log) {
		getHtmlAwardSummary().append(log);
	}

	/**
	 * Returns the live builder itself, so anything a caller appends becomes part of the summary.
	 */
	public StringBuilder getHtmlAwardSummary() {
		if (htmlAwardSummary == null)
			htmlAwardSummary = new StringBuilder();
		return htmlAwardSummary;
	}

	public TimeKeeper getTimeKeeper() {
		if (timeKeeper == null)
			timeKeeper = new TimeKeeper();
		return timeKeeper;
	}

	/**
	 * Start and stop go to the same lazily built TimeKeeper, so a stop finds the timer only if it
	 * uses the same key as the start.
	 */
	public void startTimer(String timerKey) {
		getTimeKeeper().startTimer(timerKey);
	}

	public long stopTimer(String timerKey) {
		return getTimeKeeper().stopTimer(timerKey);
	}

	public long stopTimer(String timerKey, boolean accrue) {
		return getTimeKeeper().stopTimer(timerKey, accrue);
	}

	/**
	 * With a metric count of 5, addMetricCount(3) leaves 8, and a negative count lowers the total.
	 */
	public void addMetricCount(int count) {
		setMetricCount(getMetricCount() + count);
	}

	public void addAwardCount(int count) {
		setAwardCount(getAwardCount() + count);
	}

	public void addNewsCount(int count) {
		setNewsCount(getNewsCount() + count);
	}

	public void addNotifyCount(int count) {
		setNotifyCount(getNotifyCount() + count);
	}

	public void addDecertCount(int count) {
		setDecertCount(getDecertCount() + count);
	}

	public void addUpdateCount(int count) {
		setUpdateCount(getUpdateCount() + count);
	}

	public void addUserCount(int count) {
		setUserCount(getUserCount() + count);
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public int getUserCount() {
		return userCount;
	}

	/**
	 * @return the rankUpdateCount
	 */
	public int getRankUpdateCount() {
		return rankUpdateCount;
	}

	/**
	 * @param rankUpdateCount the rankUpdateCount to set
	 */
	public void setRankUpdateCount(int rankUpdateCount) {
		this.rankUpdateCount = rankUpdateCount;
	}

	/**
	 * Add the count of updated ranks
	 */
	public void addRankUpdateCount(int count) {
		setRankUpdateCount(getRankUpdateCount()+count);
	}
	/**
	 * Although declared below its accessors, it is already 0 when construction finishes, like the
	 * other counters.
	 */
	private int rankUpdateCount = 0;
}
