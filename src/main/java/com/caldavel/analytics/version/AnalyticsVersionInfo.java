/*
 * Holds one constant string marking the analytics release build.
 */
package com.caldavel.analytics.version;

/**
 * KudosAnalytics version information
 */
public class AnalyticsVersionInfo {

	public static final String releaseDate = "20200211";
}
