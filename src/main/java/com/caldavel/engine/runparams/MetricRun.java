/*
 * Drives the evaluation of one metric inside a BadgeRun, either at the top level or as a
 * sub-metric nested under a parent MetricRun. The constructor looks up the metric's definition
 * element through the badge run and installs it into the MetricDef; most getters then delegate to
 * the MetricDef or the BadgeRun. start and endRun bracket the work with a timer chosen by badge
 * kind and community parameter. buildSql assembles the metric's query, or returns null when a rank
 * metric lacks the filters the current time or community pass needs. Sub-metrics write their
 * scores into the parent's sub-score map, and other metrics into the badge run's map.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class MetricRun
{
	protected final String clsName = getClass().getSimpleName();
    protected final Logger log = Logger.getLogger(getClass().getName());

	public final static String RANKS_METRIC_TIMER = "ranksMetricCalculation";
	public final static String COMM_RANKS_METRIC_TIMER = "communityRankMetricCalculation";
    private final static String BADGES_METRIC_TIMER = "badgesMetricCalculation";
	private MetricDef metricDef;
	private MetricRun parentMetricRun;
	private BadgeRun badgeRun;
	private HashMap<String, Double> subScores;


	public MetricRun(MetricDef metricDef, BadgeRun badgeRun, MetricRun parentMetricRun)
	{
		this.metricDef = metricDef;
		this.badgeRun = badgeRun;
		this.parentMetricRun = parentMetricRun;

		// This must happen before any MetricDef getter that reads the metric element, such as
		// getMetricType or getSql.
		metricDef.setMetricElement(getMetricDef(metricDef.getMetricId()));
	}

	private Element getMetricDef(String metricId)
	{
		return getBadgeRun().getMetricDef(metricId);
	}

	public void start()
	{
		getBadgeRun().startTimer(getMetricTimerKey());
	}

	public void endRun()
	{
		getBadgeRun().stopTimer(getMetricTimerKey());
		getBadgeRun().addMetricCount(1);
	}

	private String getMetricTimerKey()
	{
		// Rank metrics with a non-empty community parameter use the community timer, other rank
		// metrics use the ranks timer, and all other metrics use the badges timer.
		return isRankMetric() ? (getCommParam().length() > 0 ? COMM_RANKS_METRIC_TIMER : RANKS_METRIC_TIMER) : BADGES_METRIC_TIMER;
	}

	public int getRecurseCount()
	{
		// Depth in the parent chain: a top-level metric is 1 and its direct sub-metric is 2.
		// isRecurseCountExceeded returns true once the depth is above 1000.
		return (getParentMetricRun() == null) ? 1 : getParentMetricRun().getRecurseCount() + 1;
	}

	public String getMetricId()
	{
		return getMetricDef().getMetricId();
	}

	public MetricDef getMetricDef()
	{
		return metricDef;
	}

	public boolean isSubMetric()
	{
		if (getParentMetricRun() != null)
			return true;

		return false;
	}

	private MetricRun getParentMetricRun()
	{
		return parentMetricRun;
	}

	public boolean isRankMetric()
	{
		return getBadgeRun().isRankBadge();
	}

	public String getTimeParam()
	{
		return getBadgeRun().getTimeParam();
	}

	public String getCommParam()
	{
		return getBadgeRun().getCommParam();
	}

	public ArrayList<Element> getSubMetrics()
	{
		return getMetricDef().getSubMetrics();
	}

	public String getMetricType()
	{
		return getMetricDef().getMetricType();
	}

	public boolean isRankAggregateMetric()
	{
		return getMetricDef().isRankAggregateMetric();
	}

	public boolean addToCurrentMap(boolean goodScore)
	{
		// Only top-level, non-rank metrics with a nonzero cut-off are restricted: they return true
		// only when the metric is optional and the score is good. Example: cut-off 5 and not
		// optional returns false whatever goodScore is.
		if (!isSubMetric() && getCutOff() != 0 && !isRankMetric())
		{
			if (!isOptionalMetric() || !goodScore)
				return false;
		}

		return true;
	}

	public boolean isRecurseCountExceeded()
	{
		if (getRecurseCount() > 1000)
			return true;

		return false;
	}

	public BadgeRun getBadgeRun()
	{
		return badgeRun;
	}

	public ArrayList<Element> getFilters()
	{
		return getMetricDef().getFilters();
	}

	public double getCutOff()
	{
		return getMetricDef().getCutOff();
	}

	public double getMaxAvailPoints()
	{
		return getMetricDef().getMaxAvailPoints();
	}

	public boolean isOptionalMetric()
	{
		return getMetricDef().isOptionalMetric();
	}

	public double getWeight()
	{
		return getMetricDef().getWeight();
	}

	public boolean metricDefExists()
	{
		if (getMetricDef().getMetricElement() != null)
			return true;

		return false;
	}

	public String buildSql()
	{
		String funcName = "buildSql";

		String metricType = getMetricType();
		String timeParam = getTimeParam();
		// commParam has length() called on it without a null check, so the badge run must return a
		// non-null string, with length zero meaning no community.
		String commParam = getCommParam();

		String sql = "";
		if (metricType.equals("$LANG.METRIC_TYPE_BASE"))
		{
			sql = getMetricDef().buildBaseSql();
			boolean foundCommFilter = false;
			boolean foundTimeFilter = false;

			String[] metricContentIds = getMetricContentIds();

			// It is possible that we may have multiple content_ids in the metric element.
			// The count is passed on to the filter SQL building
			int numMetricContentIds = metricContentIds.length;

			ArrayList<Element> filterList =  getFilters();
			boolean isRankMetric = isRankMetric();
			if (filterList != null && filterList.size() > 0)
			{
				int filterCount = 0;
				for (Element filter : filterList)
				{
					Element filterDef = getBadgeRun().getFilterDef(filter.getAttribute("id"));
					// A filter without a definition is logged and skipped, and because continue
					// bypasses the increment it does not advance filterCount.
					if (filterDef == null)
					{
						log.logp(Level.INFO, clsName, funcName, "No filter def found for filterId:" + filter.getAttribute("id"));
						continue;
					}

					String type = Utils.getTagValue("TYPE", filterDef);
					if (type.equals("$LANG.FILTER_TYPE_TIME"))
					{
						foundTimeFilter = true;
						String actualTimeParam = "";
						// A null or "ALL" time parameter is replaced by the badge run's all-time
						// parameter.
						if (timeParam == null || timeParam.equals("ALL"))
							actualTimeParam = getBadgeRun().getAllTimeParam();
						else
							actualTimeParam = timeParam;

						sql += Utils.buildFilterSQL(filter, actualTimeParam, filterDef, filterCount, numMetricContentIds,  getMetricId());
					}
					else if (isRankMetric && type.equals("$LANG.FILTER_TYPE_COMMUNITY"))
					{
						foundCommFilter = true;
						// A rank metric's community filter adds SQL only when a community is set,
						// but it still counts as found and still advances filterCount.
						if (commParam.length() > 0)
							sql += Utils.buildFilterSQL(filter, commParam, filterDef, filterCount, numMetricContentIds,  getMetricId());
					}
					else
					{
						// Every other filter, including a community filter on a non-rank metric,
						// is built with a null parameter value.
						sql += Utils.buildFilterSQL(filter, null, filterDef, filterCount, numMetricContentIds,  getMetricId());
					}
					filterCount++;
				}
			}
			sql += " Group By Recipient_KEY";
			// && binds tighter than ||. A rank metric is skipped when a community is set but no
			// community filter was found, or when config excludes non-time metrics, a specific
			// time is given and no time filter was found.
			if (isRankMetric && ((commParam.length() > 0 && !foundCommFilter ||
					(!ConfigManager.includeNonTimeMetrics() && timeParam != null && !timeParam.equals("ALL") && !foundTimeFilter))))
			{
				log.logp(Level.FINE, clsName, funcName, "1. Missing time or community filters for metric. Skipping Metric");
				return null;
			}
		}
		else // not a base metric
		{
			// This groups as isRankMetric && ((non-time metrics excluded && specific time) ||
			// community set). A rank score metric is therefore dropped on any community pass, and
			// on a specific-time pass unless config includes non-time metrics.
			if (isRankMetric() && (!ConfigManager.includeNonTimeMetrics() && timeParam != null && !timeParam.equals("ALL") || commParam.length() > 0))
			{
				log.logp(Level.FINE, clsName, funcName, "2. Skipping non-base (score) metric");
				return null;
			}

			sql = getSql();
		}

		return sql;
	}

	private String getSql()
	{
		return getMetricDef().getSql();
	}

	public String[] getMetricContentIds()
	{
		return getMetricDef().getMetricContentIds();
	}

	public String getDsName()
	{
		return getMetricDef().getDsName();
	}

	public String getRecipientKey()
	{
		return getMetricDef().getRecipientKey();
	}

	public int getNumOfEmployees()
	{
		return getBadgeRun().getNumOfEmployees();
	}

	public String mapKey(String uId, String recipientKey)
	{
		return getBadgeRun().mapKey(uId, recipientKey);
	}

	public String getRankTableDirPath()
	{
		return getBadgeRun().getRankTableDirPath();
	}

	public HashMap<String, Double> getScores()
	{
		// Sub-metrics accumulate into the parent's sub-score map, and top-level metrics into the
		// badge run's map.
		return isSubMetric() ? getParentMetricRun().getSubScores() : getBadgeRun().getScores();
	}

	public void setSubScores(HashMap<String, Double> subScores)
	{
		this.subScores = subScores;
	}

	public HashMap<String, Double> getSubScores()
	{
		if (subScores == null)
		{
			// The map is created on first use as a copy of the badge run's zero-score map. Each
			// parent thus starts from those entries, and changes here do not alter the source map.
			setSubScores(new HashMap<String, Double>(getBadgeRun().getZeroScores()));
		}
		return subScores;
	}
}
