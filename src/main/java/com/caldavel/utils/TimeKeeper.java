/*
 * Measures named spans of wall-clock time in milliseconds and reports their accrued totals as an
 * HTML table or as pipe-separated text. startTimer records a start time for a name in timers.
 * stopTimer removes that start, computes the elapsed time and, by default, adds it to the name's
 * total in times. The report methods read times and express each total as a share of one chosen
 * name's total. Both maps are created lazily by their getters and are shared by every method of an
 * instance.
 */
package com.caldavel.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeKeeper {
	
	/**
	 * Accrued milliseconds per name, summed over every accruing stopTimer call for that name.
	 */
	private HashMap<String, Long> times = null;
	/**
	 * Start timestamps of running timers, keyed by name; an entry exists only between startTimer
	 * and stopTimer.
	 */
	private HashMap<String, Long> timers = null;
	
	private static final String clsName = "Kudos_TimeKeeper" ;
	private final static Logger log = Logger.getLogger("com.caldavel.utils.TimeKeeper");
	
	// Public resource getters
	//---------------------
	public HashMap<String, Long> getTimes() {
		// Lazy creation means a null passed to setTimes is replaced by a fresh empty map on the
		// next read.
		if (times == null) {
			times = new HashMap<String,Long>();
		}
		return times;
	}

	public void setTimes(HashMap<String, Long> times) {
		this.times = times;
	}

	public HashMap<String, Long> getTimers() {
		if (timers == null) {
			timers = new HashMap<String,Long>();
		}
		return timers;
	}

	// Timer functions
	//---------------------
	
	public void startTimer(String name) {
		
		String funcName = "startTimer";
		
		try {
			long startTime = System.currentTimeMillis();
			// Starting a name that is already running overwrites its earlier start time.
			getTimers().put(name,startTime);
		}
		catch (Exception e) {
			String strLog = "Exception <" + e.getLocalizedMessage()+ ">" ;
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
	}


	public long stopTimer(String name) {
		return stopTimer(name, true);
	}
	
	public long stopTimer(String name, boolean accrue) {
		
		long duration = 0;
		String funcName = "stopTimer1";
		
		try {

			long endTime = System.currentTimeMillis();
			// Removing the start time means a timer can be stopped only once; a second stop, or a
			// stop without a start, gives a duration of 0.
			Long startTime = getTimers().remove(name);
			if (startTime != null) {
				duration = endTime - startTime.longValue();
			}
			
			// A timer started at 1000 ms and stopped at 1250 ms gives 250; if the name already
			// held 500, it now holds 750. A zero duration still creates an entry for a new name.
			if (accrue) {
				Long time = getTimes().get(name);
				if (time != null) {
					time = Long.valueOf(time.longValue() + duration);
				}
				else {
					time = Long.valueOf(duration);
				}
				getTimes().put(name, time);
			}
			
		}
		catch (Exception e) {
			String strLog = "Exception <" + e.getLocalizedMessage()+ ">" ;
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			duration = 0;
		}
		
		return duration;
		
	}
	
	
	// Reporting functions
	//---------------------
	public String getTimeAnalysisDetails(boolean html, String totalTimeKey) {
		return getTimeAnalysisDetails(html,totalTimeKey,null);
	}

	public String getTimeAnalysisDetails(boolean html, String totalTimeKey, String heading) {
		
		StringBuilder s = new StringBuilder();
		
		// With no recorded totals the report is an empty string, with no headers either.
		if (getTimes().size() == 0) return "";
		
		// Rows follow the iteration order of the map returned by MapUtil.sortByValue.
		HashMap<String, Long> sortedTimes = (HashMap<String, Long>) MapUtil.sortByValue(getTimes(), -1);

		Long totalTime = sortedTimes.get(totalTimeKey);
		if (totalTime == null) totalTime = 1L; // No total recorded; fall back to 1
		
		if (heading == null) heading = "Engine Time Analysis";
		
		
		// Report Headers
		if (html) {
			s.append("<h3>" + heading + "</h3>")
				.append("<table border='1' cellpadding='5px' cellspacing='0px' style='color: #444444 ; border-collapse: collapse;word-wrap: break-word;'>")
				.append("<tr><th>Process Name</th><th>Duration (secs)</th><th>Usage %</th></tr>");
		}
		else {
			s.append("KudosEngineTimeAnalysis | operation | duration | percentage\n");
		}
		
		
		
		// Report Details
		for (Map.Entry<String,Long> time : sortedTimes.entrySet()) {
			
			double seconds = time.getValue()/1000.0;
			// For 750 ms against a total of 3000 ms, seconds is 0.75 and percentage is 25.0; a
			// share of 1000 out of 3000 gives 33.333…, which rounds to 33.33.
			double percentage = (double)time.getValue()*100.0/totalTime.doubleValue();
			percentage = Math.round(percentage * 100) / 100.0 ;
			
			if (html) {
				s.append("<tr>")
					.append("<td>" + time.getKey() + "</td>")
					.append("<td>" + seconds + "</td>")
					.append("<td>" + percentage + "%</td>")
					.append("</tr>");
			}
			else {
				s.append("KudosEngineTimeAnalysis | " + time.getKey() + " | " + seconds + " | " + percentage + "\n");
			}
	
			
		}
		
		// Report Footers
		if (html ) {
			s.append("</table>");
		}

		
		return s.toString();
		
	}



	// Cleanup functions
	//---------------------
	public void reset() {
		// Running timers are dropped as well, so stopping one after a reset returns 0.
		getTimes().clear();
		getTimers().clear();
	}

}
