/*
 * Wraps the XML for one metric and reads its settings on demand, caching each parsed value in a
 * field on first access. Two elements are used. The badge-metric element passed to the constructor
 * supplies identity, weight, cut-off, max points, the optional flag and filters. The metric
 * element, installed later through setMetricElement, supplies type, score SQL, data source,
 * content ids, recipient key and sub-metrics. setMetricElement must run before any getter that
 * reads the metric element; MetricRun does this in its constructor.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class MetricDef
{
	private Element badgeMetricElement;
	private Element metricElement;
	private String metricId;
	private String recipientKey;
	private String dsName;
	private String[] metricContentIds;
	private Double weight;
	private Boolean optionalMetric;
	private Double maxAvailPoints;
	private Double cutOff;
	private String sql;
	private Boolean isRankAggregateMetric;
	private String metricType;

	public MetricDef(Element metricXml)
	{
		this.badgeMetricElement = metricXml;
	}

	public String getMetricId()
	{
		if (metricId == null)
		{
			metricId = Utils.getTagValue("IDENTITY", getBadgeMetricElement());
		}
		return metricId;
	}

	public Element getMetricElement()
	{
		return metricElement;
	}

	public String getMetricType()
	{
		if (metricType == null)
		{
			metricType = Utils.getTagValue("TYPE", getMetricElement());
		}
		return metricType;
	}

	public boolean isRankAggregateMetric()
	{
		if (isRankAggregateMetric == null)
		{
			// The type is compared against a literal token, so any other type, or a missing one,
			// yields false.
			isRankAggregateMetric = "$LANG.METRIC_TYPE_RANK_AGGREGATE".equals(getMetricType());
		}

		return isRankAggregateMetric;
	}

	public ArrayList<Element> getSubMetrics()
	{
		return Utils4.getElementList(getMetricElement(), "SUBMETRICDEFINITION");
	}

	public String buildBaseSql()
	{
		return Utils.buildBaseSql(getMetricElement());
	}

	public String getSql()
	{
		if (sql == null)
		{
			sql = Utils.getTagValue("SCORESQL", getMetricElement());
		}

		return sql;
	}

	public Element getBadgeMetricElement()
	{
		return badgeMetricElement;
	}

	public ArrayList<Element> getFilters()
	{
		return Utils4.getElementList(getBadgeMetricElement(), "FILTERS");
	}

	public double getCutOff()
	{
		if (cutOff == null)
		{
			// A missing score defaults to 0.0, which makes MetricRun.addToCurrentMap skip its
			// cut-off rule. Missing max points default to -1 and a missing weight to 0.0.
			cutOff = Utils4.getDoubleFromXml("SCORE", getBadgeMetricElement(), 0.0d);
		}
		return cutOff;
	}

	public double getMaxAvailPoints()
	{
		if (maxAvailPoints == null)
		{
			maxAvailPoints = Utils4.getDoubleFromXml("MAXPOINTS", getBadgeMetricElement(), -1D);
		}
		return maxAvailPoints;
	}

	public boolean isOptionalMetric()
	{
		if (optionalMetric == null)
		{
			optionalMetric = Utils4.getBooleanFromXml("OPTIONALMETRIC", getBadgeMetricElement());
		}
		return optionalMetric;
	}

	public double getWeight()
	{
		if (weight == null)
		{
			weight = Utils4.getDoubleFromXml("WEIGHT", getBadgeMetricElement(), 0.0d);
		}
		return weight;
	}

	public String[] getMetricContentIds()
	{
		if (metricContentIds == null)
		{
			String metricContentIdsStr = Utils.getTagValue("CONTENT_IDS", getMetricElement());
			// An empty tag gives a one-element array holding null rather than an empty array, so
			// callers that count ids, such as MetricRun.buildSql, see a count of 1. Example: "7,9"
			// gives two ids.
			metricContentIds = (metricContentIdsStr.length() > 0) ? metricContentIdsStr.split(",") : new String[1];
		}

		return metricContentIds;
	}

	public String getDsName()
	{
		if (dsName == null)
		{
			dsName = Utils.getTagValue("SCORESQLDATASOURCE", getMetricElement());
		}
		return dsName;
	}

	public String getRecipientKey()
	{
		if (recipientKey == null)
		{
			recipientKey = Utils.getTagValue("RECIPIENT_KEY", getMetricElement());
		}
		return recipientKey;
	}

	public void setMetricElement(Element metricElement)
	{
		this.metricElement = metricElement;
	}
}
