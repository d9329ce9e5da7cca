package com.caldavel.engine;

import com.caldavel.engine.runparams.AwardableBadgeRun;
import com.caldavel.engine.runparams.BadgeDef;
import com.caldavel.engine.runparams.BadgeRun;
import com.caldavel.engine.runparams.EngineRun;
import com.caldavel.engine.runparams.EngineRunRequest;
import com.caldavel.engine.runparams.MetricDef;
import com.caldavel.engine.runparams.MetricRun;
import com.caldavel.engine.runparams.RankBadgeRun;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.MapUtil;
import com.caldavel.utils.OAuth;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;
import com.caldavel.utils.model.UserPrefSet;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class BadgeEngine extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1L;
    private static final String clsName = BadgeEngine.class.getSimpleName();
    private static final Logger log = Logger.getLogger(BadgeEngine.class.getName());
    public static BadgeEngine servletInstance;
    private static InitialContext context;
    private static Session servletMailSession = null;

    /**
     * This is the max-point value that getMaxPoints treats as "no cap".
     */
    private static final double DEFAULT_MAX_AVAILABLE_PTS = -1d;

    /**
     * @return always false
     */
    public static synchronized boolean getControl() {
        // This always returns false.
        return false;
    }

    @Override
    public void init() {
        // This keeps a static reference to the instance the container initialised.
        servletInstance = this;
    }

    /**
     * run the badge Engine for this request
     *
     * @param runRequest
     * @return
     */
    public String run(EngineRunRequest runRequest) {
        String funcName = "run";

        //init everything about this run
        EngineRun engineRun = new EngineRun(runRequest);
        engineRun.start();

        try {
            //check if it's allow to run
            if (!engineRun.isCurrentRunAllowed()) {
                log.logp(Level.WARNING, clsName, funcName, "Current engine run is not allowed. Aborting award process.");
                // An empty string is returned instead of the run summary. endRun in the finally
                // block still runs.
                return "";
            }

            ArrayList<BadgeDef> badgeDefs = engineRun.getBadgeDefinitions();
            log.logp(Level.INFO, clsName, funcName, "Got " + badgeDefs.size() + " badge definitions");
            //decertify expired badges and drop them from the list
            badgeDefs = filterExpiredBadges(badgeDefs);

            String[] timeParams = engineRun.getTimeParams();            
            String[] commParams = engineRun.getCommParams();
            log.logp(Level.FINE, clsName, funcName, "Num of timeParams/commParams:" + timeParams.length + "/" + commParams.length);

            communities:
            for (String commParam : commParams) {
                //do per community but same community - if time params exists.
                HashMap<String, Double> zeroScores = engineRun.getZeroScores(commParam);

                // Every badge is evaluated once per community and time param pair. Each pass
                // starts from a fresh copy of that community's zero scores, so no badge sees
                // another badge's results.
                for (String timeParam : timeParams) {
                    for (BadgeDef badgeDef : badgeDefs) {
                        // isInterrupted() leaves the flag set, and the break leaves every remaining
                        // time param and community as well.
                        if (Thread.currentThread().isInterrupted()) {
                            log.logp(Level.SEVERE, clsName, funcName, "Current thread has been interrupted, Aborting award process");
                            break communities;
                        }

                        if (engineRun.isConcurrentProcessActive()) {
                            log.logp(Level.SEVERE, clsName, funcName, "A Previous instance of Engine is active, Aborting award process");
                            break;
                        }

                        //get a copy of a clean copy of the scores per badge.
                        //each badge in comm/time param will have a clean set of scores.
                        HashMap<String, Double> scores = new HashMap<String, Double>(zeroScores);

                        //each badge has its own set of data access/run params. Thus make one and pass around to methods to have one object
                        //in memory instead of re-getting the values again and again. This approach also is thread safe
                        BadgeRun badgeRun = badgeDef.isRankBadge()
                                ? new RankBadgeRun(badgeDef, engineRun, timeParam, commParam, scores)
                                : new AwardableBadgeRun(badgeDef, engineRun, timeParam, commParam, scores);

                        //check if badge is valid to be run
                        if (badgeRun.isValid()) {
                            processBadge(badgeRun);
                        }
                        else {                          
                            log.logp(Level.FINEST, clsName, funcName, "skipping badge:" + badgeDef.getBadgeId() +
                                    " for timeParam/commParam:" + timeParam + "/" + commParam);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // processBadge catches its own exceptions, so what reaches here ends all remaining
            // communities, time params and badges.
            log.logp(Level.SEVERE,clsName,funcName,"Engine Error:" + e.getLocalizedMessage(), e);
        }
        finally {
            //get all the run stats together and build the response strings
            engineRun.endRun();
        }
        // This summary is built by endRun, which the finally block runs even after an exception in
        // the loop.
        return engineRun.getStrReturn();
    }

    /**
     * Processes a specific badge def. gets all the metrics associated with the badge and starts the calculation of metrics
     * then process the results to award badges.
     *
     * @param badgeRun
     *            run params of the badge that needs to be processed
     */
    public static void processBadge(BadgeRun badgeRun) {
        String funcName = "processBadge";

        badgeRun.start();

        try {
            ArrayList<Element> metricXmls = badgeRun.getBadgeMetrics();

            //log it and return if there are no metrics for the badge.
            if (metricXmls==null || metricXmls.size()==0) {
                //if it's for awards and does not have valid metrics, suppress the summary logs
                if (!badgeRun.isAwardBadge()) {
                    log.logp(Level.WARNING, clsName, funcName, "No metrics found for badge:" + badgeRun.getBadgeName());
                } else {
                    // An award badge without metrics is skipped quietly. In both cases nothing is
                    // awarded or decertified for this badge.
                    badgeRun.setSuppressSummaryLogs(true);
                }
                return;
            }

            for (Element metricXml : metricXmls) {
                if (Thread.currentThread().isInterrupted()) {
                    log.logp(Level.SEVERE, clsName, funcName, "Current thread has been interrupted, Aborting award process");
                    return;
                }

                MetricRun metricRun = new MetricRun(new MetricDef(metricXml), badgeRun, null);
                // calculateMetric returns true only for errors. Any one failed metric stops the
                // badge before its results are processed, so existing awards are neither
                // decertified nor updated from partial scores.
                boolean dsError = calculateMetric(metricRun);

                //abort the complete processing if there is an error in metrics
                if (dsError) {
                    log.logp(Level.SEVERE, clsName, funcName, "Aborting badge:"+ badgeRun.getBadgeId() +
                            ". Error while calculating Metric:" + metricRun.getMetricId());
                    return;
                }
            }

            //if it's a rank badge, then do rank related processing else do badge related processing
            if (badgeRun.isRankBadge()) {
                processRankResults(badgeRun);
            } else {
                processBadgeResults(badgeRun);
            }
            //this is only used to gather stats
            badgeRun.addUserCount(badgeRun.getScores().size());
        }
        catch (Exception e) {
            // An exception skips result processing for this badge only, and the run moves on to
            // the next badge.
            String strLog = "Could Not process Badge " + badgeRun.getBadgeId() + " : Exception - " + e.getLocalizedMessage();
            log.logp(Level.SEVERE, clsName, funcName, strLog,e);
        }
        finally {
            //get all the run stats together and build the response strings
            badgeRun.endRun();
        }
    }

    /**
     * filter the badges def list and decertify any badge that has expired
     * @param bList
     * @return filtered badge def list with un-expired ones
     */
    public ArrayList<BadgeDef> filterExpiredBadges(ArrayList<BadgeDef> bList) {
        // An expired badge has all its awards deleted before it is dropped from the list, so it is
        // never scored in this run.
        ArrayList<BadgeDef> filteredList = new ArrayList<BadgeDef>();
        for (BadgeDef badge : bList) {
            if (EngineUtils.isBadgeExpired(badge)) {
                decertifyExpiredBadge(badge);
            }
            else {
                filteredList.add(badge);
            }
        }
        return filteredList;
    }

    /**
     * Calculate the metric by getting SQL and running it against the configured data source. First
     * loops the subMetrics configured for the metric before running the current metric
     * @param metricRun
     * @return true if there was an error while calculating the metric
     */
    public static boolean calculateMetric(MetricRun metricRun) {

        String funcName = "calculateMetric";
        String metricId = metricRun.getMetricId();
        try {
            metricRun.start();

            // A metric id with no definition is only logged. It returns false, so the badge keeps
            // running without it.
            if (!metricRun.metricDefExists()) {
                String strLog = "Could not find any metric with ID - " + metricId;
                log.logp(Level.SEVERE, clsName, funcName, strLog);
                return false;
            }

            ArrayList<Element> subMetrics = metricRun.getSubMetrics();
            // For a rank aggregate metric the sub-elements are badges whose rank files are read,
            // not sub-metrics to calculate. It always reports success.
            if (metricRun.isRankAggregateMetric()) {
                //this still adds stuff to main scores.
                getRankAggregates(metricRun);
                return false;
            }
            if (subMetrics.size()!=0) {
                boolean dsError = false;

                for (Element subMetricElement : subMetrics) {
                    // Going past the recursion limit counts as an error, so the whole badge aborts
                    // rather than scoring a partial tree.
                    if (metricRun.isRecurseCountExceeded()) {
                        String strLog = "Exceeded Max_Recursion_Count. Current Metric : " + metricId;
                        log.logp(Level.SEVERE, clsName, funcName, strLog);
                        return true;
                    }

                    MetricRun subMetricRun = new MetricRun(new MetricDef(subMetricElement), metricRun.getBadgeRun(), metricRun);
                    dsError = calculateMetric(subMetricRun);

                    // abort for any problem in DB processing. No point running after an error in DB.
                    if (dsError) {
                        log.logp(Level.SEVERE, clsName, funcName, "Error while calculating subMetric:" + subMetricRun.getMetricId() +
                                " Aborting metric:" + metricId);
                        return true;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        log.logp(Level.SEVERE, clsName, funcName, "Current thread has been interrupted, Aborting award process");
                        return true;
                    }
                }

                //all sub metrics $ sub-sub metrics are done. now this node (parent)
                HashMap<String, Double> tmpScores = new HashMap<String, Double>(metricRun.getNumOfEmployees());
                // Each child result is weighted, cut off and capped with this parent's settings
                // before the merge, the same way a database row would be.
                HashMap<String, Double> subScores = metricRun.getSubScores();
                for (String uId : subScores.keySet()) {
                    calculateAndAddScore(metricRun, subScores.get(uId), uId, tmpScores);
                }
                //once all the subMetric scores are added into a tmpScores. Copy all the score from tmpSCores to the main Scores
                mergeTmpScores(tmpScores, metricRun);

                //once the merge is complete, clear the tmpScores
                tmpScores.clear();
                tmpScores = null;
                subScores.clear();
                subScores = null;
                return false;
            }

            else {
                String recipientKey = metricRun.getRecipientKey();
                // Rows keyed by PROF_KEY are used as they are. Any other recipient key is mapped
                // through mapKey, and rows it maps to null are skipped.
                boolean isDefaultKey = recipientKey.equals("PROF_KEY");

                String dsName = Utils4.getDataSourceName(metricRun.getDsName());
                if (dsName==null || dsName.length()==0) {
                    log.logp(Level.SEVERE, clsName, funcName,
                            "No datasource is defined for metric " + metricId + ". Aborting calculation");
                    return true;
                }

                String sql = metricRun.buildSql();
                // An empty SQL means there is nothing to count, so the metric is skipped as a
                // success. A missing data source, above, fails the badge instead.
                if (sql==null || sql.length()==0) {
                    log.logp(Level.FINE, clsName, funcName,
                            "No SQL is defined for metric " + metricId + ". Skipping metric");
                    return false;
                }
                sql = Utils.replaceSplChars(sql);
                sql = Utils.parseDBSpecificSQL(sql);
                sql = Utils.parseSQLExceptions(sql, metricId, true);

                Connection connection 	= null;
                ResultSet resultset = null;
                Statement statement = null;
                try
                {
                    Object metricDataSource = getContext().lookup(dsName);
                    if (metricDataSource == null) {
                        throw new SQLException("Data source for dsName " + dsName + " is null");
                    }

                    connection = ((DataSource)metricDataSource).getConnection();

                    statement 	= connection.createStatement();

                    HashMap<String, Double> tmpScores = new HashMap<String, Double>(metricRun.getScores().size());

                    resultset = statement.executeQuery(sql);

                    while(resultset.next())
                    {
                        // The query must return columns named Recipient_KEY and Score. Score is
                        // read with getInt.
                        String uId = resultset.getString("Recipient_KEY");
                        if (!isDefaultKey) {
                            uId = metricRun.mapKey(uId, recipientKey);
                            if (uId==null) {
                                continue;
                            }
                        }
                        int count = resultset.getInt("Score");
                        calculateAndAddScore(metricRun, count, uId, tmpScores);
                    }

                    //once all the rows are added into a tmpScores. Copy all the score from tmpSCores to the main Scores
                    mergeTmpScores(tmpScores, metricRun);

                    //once the merge is complete, clear the tmpScores
                    tmpScores.clear();
                    tmpScores = null;
                    return false;

                } catch (SQLException e) {

                    String strLog = "Could not calculate metric -" + metricId	+ ", Exception <" + e.getLocalizedMessage() + ">";
                    log.logp(Level.SEVERE, clsName, funcName, strLog,e);
                }
                finally{
                    if (resultset!=null) resultset.close();
                    if (statement!=null) statement.close();
                    if (connection!=null) connection.close();
                }
            }
        } catch (SQLException e) {
            String strLog = "2. Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog,e);
            return true;
        }
        catch (Exception e) {
            String strLog = "3. Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog,e);
            return true;
        }
        finally {
            metricRun.endRun();
        }

        // This is reached only after the inner SQLException was caught and logged. The metric then
        // counts as failed and the badge is aborted.
        return true;
    }


    /**
     * Merge the tmpScores and the main scores based on the 0 (zero min scores) and max possible points across badge.
     * @param tmpScores
     * @param metricRun
     */
    public static void mergeTmpScores(HashMap<String, Double> tmpScores, MetricRun metricRun) {
        //once all the rows are added into a tmpScores. Copy all the score from tmpSCores to the main Scores
        HashMap<String, Double> scores = metricRun.getScores();
        // If addToCurrentMap(true) is false the map is replaced: it is emptied and refilled from
        // tmpScores, so every user that did not pass this metric drops out. Clearing and
        // refilling, rather than assigning a new map, keeps the map object held by the run, so
        // every holder of that reference sees the result.
        if (!metricRun.addToCurrentMap(true)) {
            scores.clear();
            scores.putAll(tmpScores);
        }
    }


    /**
     * calculate the score by adding based on the strength of the metric and the max pt limit. Add to
     * a tmp score.
     * @param metricRun
     * @param metricValue
     * @param uId
     * @param tmpScores
     */
    public static void calculateAndAddScore(MetricRun metricRun, double metricValue, String uId, HashMap<String, Double> tmpScores) {
        HashMap<String, Double> scores = metricRun.getScores();

        //if current score is empty for a user, he might not have met the requirement of one of the metrics
        //all metrics in our badges are of AND conditions.
        Double oldScore = scores.get(uId);
        // A user missing from the main scores map can never gain points here. The map starts from
        // the zero scores, and a user dropped by an earlier metric stays out, so the metrics of a
        // badge act as an AND of their conditions.
        if (oldScore!=null) {
            //headcount is strength.
            double score = metricValue * metricRun.getWeight();
            
            // The cutoff is tested on the weighted value, before the max-point cap and before the
            // old score is added. Example: value 3 with weight 2 gives 6, which passes a cutoff of
            // 5. A cap of 4 then trims it to 4, and an old score of 10 makes the stored score 14.
            boolean goodScore = score >= metricRun.getCutOff();
            //we need to look at if the score should only contain upto max pt limit
            score = getMaxPoints(metricRun.getMaxAvailPoints(), score);
            //also add the score to the parent metric score and make it a new score to be added to the hashmap
            score += oldScore;

            //if it is an or condition metric, then desc is ">" and min points is 0. thus all non 0 scores are good. if not and or,
            //then check for min score cutoff and adjust the score that has been calculated
            //finally add to the final badge score map only if it passes the cutoff & 0 (zero min scores)
            if (metricRun.addToCurrentMap(goodScore)) {
                // When addToCurrentMap accepts, the main map is updated in place, so a second row
                // for the same user reads the new total and accumulates. Otherwise only passing
                // scores go into tmpScores, and each is built from the main-map score. A second
                // row for the same user then overwrites the first: with weight 1 and no cap, an
                // old score of 10 and rows of 3 and 5 leave 15, not 18. Users that fail go into
                // neither map, so they vanish when tmpScores replaces the main map.
                scores.put(uId,score);
            }
            else if (goodScore) {           	
                tmpScores.put(uId,score);
            }
        }
    }

    /**
     * checks to see if the score is lower than max pt cutoff.
     * @param maxPtCutoff
     * @param score
     * @return
     */
    public static double getMaxPoints(double maxPtCutoff, double score) {
        // A cap of -1 means no cap, and only that exact value disables it. Example: a cap of 50
        // turns 72 into 50, while a cap of -1 leaves 72.
        if(maxPtCutoff!=DEFAULT_MAX_AVAILABLE_PTS && Double.compare(score, maxPtCutoff)>0){
            return maxPtCutoff;
        }
        return score;
    }

    /**
     * processes the badge results and makes all the award/update/decertify calls
     */
    public static void processBadgeResults(BadgeRun badgeRun) {
        // Both filters change this map in place, the limits first and then the user ranks, so the
        // rank filter only sees users inside the point limits.
        HashMap<String, Double> scores = badgeRun.getScores();

        //filter users by min / max points (and top pct/count)
        badgeRun.filterScoresByLimits(scores);
        //filter users by from type and apply awardable groups condition.
        badgeRun.filterScoresByUserRanks(scores);

        //make the awards and decertify non-qualifying badges.
        if (!badgeRun.isTestRun()) {
            // A test run computes and filters scores but leaves the stored awards untouched.
            badgeRun.startTimer("badgesAwardProcess");
            awardBadges(new HashMap<String, Double>(scores), badgeRun);
            badgeRun.stopTimer("badgesAwardProcess");
        }
    }

    /**
     * processes the rank results and updates the rank data
     */
    public static void processRankResults(BadgeRun badgeRun) {
        // A rank badge writes a rank file instead of awards, and a test run skips the write.
        if (!badgeRun.isTestRun()) {
            updateRankData(badgeRun);
        }
    }


    /**
     * Gets one metric for a community - no time param. Gets all the list of badges that is used by
     * the rank aggregate metric and the aggregates >0 points and adds to the list of scores.
     * Thus this allows for same metric to be run for multiple days.
     */
    public static void getRankAggregates(MetricRun metricRun) {
        String funcName = "getRankAggregates";
        try {
            ArrayList<Element> rankBadgeList = metricRun.getSubMetrics();
            String timeParam = metricRun.getTimeParam();
            String commParam = metricRun.getCommParam();

            //aggregate will only clear the current score and has no means of adding user specific number to the score. Though the scores could have
            //multiple community / days of aggregates, eventually all gets merged thus showing up as one summary list.
            //if there is a time param for the metric - then overriden /configured param for the aggregate will be ignored.
            //Override applies only when there is no days param to the metric
            boolean timeParamSet = false;
            try {
                // A time param that is not a positive integer counts as unset, so the configured
                // override can apply. For example, "30" keeps its value, while "", "0" or "abc"
                // let a non-zero config value replace it. A config value of 0 means no override.
                timeParamSet = Integer.parseInt(timeParam)>0;
            }
            catch (NumberFormatException nfe) {
                //it is ok.
            }
            //override the time param if needed (0 means no override)
            int configTimeParam = ConfigManager.getTimeParamForRankAgg();
            if (configTimeParam!=0 && !timeParamSet) {
                log.logp(Level.INFO, clsName, funcName, "Time param for rank aggregate overriden. was " + timeParam + " now " + configTimeParam);
                timeParam = configTimeParam + "";
            }
            for(Element rankBadge : rankBadgeList) {
                String badgeId 			= Utils.getTagValue("IDENTITY", rankBadge);

                File rankDataFile = Utils.getRankDataFile(metricRun.getRankTableDirPath(), badgeId, timeParam, commParam, null);

                // A missing or unreadable rank file is skipped, so that badge contributes nothing
                // to the aggregate.
                if (!rankDataFile.exists() || !rankDataFile.canRead()) {
                    continue;
                }

                ArrayList<String> rankList = Utils.parseRankFile(rankDataFile, null);
                addRankScoresToMap(metricRun, rankList);
            }
        }
        catch (Exception e) {
            // Failures are only logged. calculateMetric still reports success for a rank aggregate
            // metric.
            log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getLocalizedMessage(),e);
        }
    }

    /**
     * takes the tokenized (split) rankData and adds them to the scores for processing.
     * @param metricRun
     * @param rankData
     */
    public static void addRankScoresToMap(MetricRun metricRun, ArrayList<String> rankData) {
        String funcName = "addRankScoresToMap";
        try {
            if (rankData == null) {
                return;
            }

            // In add-to-current mode the scores go straight into the main map and this tmpScores
            // stays empty. Otherwise it collects the users that pass and then replaces the main
            // scores.
            HashMap<String, Double> tmpScores = new HashMap<String, Double>();
            if (!metricRun.addToCurrentMap(false)) {
                tmpScores = new HashMap<String, Double>(metricRun.getNumOfEmployees());
            }
            for(String rank : rankData) {
                if(rank == null) {
                    continue;
                }
                // Lines are read as key,score followed by optional fields, which is the layout
                // updateRankData writes. Lines with fewer than two fields are skipped. A score
                // that is not a number throws, which ends the loop and skips the merge, so this
                // file then adds nothing.
                String[] rankDetails = rank.split(",");
                if (rankDetails.length<2) {
                    continue;
                }
                String userKey = rankDetails[0];
                double count = Double.parseDouble(rankDetails[1]);

                calculateAndAddScore(metricRun, count, userKey, tmpScores);
            }
            //once all the subMetric scores are added into a tmpScores. Copy all the score from tmpSCores to the main Scores
            mergeTmpScores(tmpScores, metricRun);

            //once the merge is complete, clear the tmpScores
            tmpScores.clear();
            tmpScores = null;
        }
        catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getLocalizedMessage(),e);
        }
    }


    /**
     * Update the rank data - typically it is to a local file
     * @param badgeRun
     */
    public static void updateRankData(BadgeRun badgeRun) {
        String funcName = "updateRankData";

        HashMap<String, Double> scores = badgeRun.getScores();

        StringBuilder updateRankStr = new StringBuilder();

        String badgeName = badgeRun.getBadgeName();

        String badgeId = badgeRun.getBadgeId();
        String timeParam = badgeRun.getTimeParam();
        String commParam = badgeRun.getCommParam();

        //sort by score
        scores = (HashMap<String, Double>) MapUtil.sortByValue(scores, -1);

        BufferedWriter out = null;

        //factory method to get the right line break based on the OS
        //windows -> \r\n
        //mac/un*x -> \n
        String lineBreak = System.getProperty("line.separator");

        try {
            badgeRun.startTimer("hdWriteTime");
            File rankTable = Utils.getRankDataFile(badgeRun.getRankTableDirPath(), badgeId, timeParam, commParam, null);

            //create the directory along with parent path if necessary.
            rankTable.getParentFile().mkdirs();

            //create the file itself.
            rankTable.createNewFile();

            // Append is false, so each run overwrites the previous ranks for this badge, time
            // param and community.
            FileWriterWithEncoding fstream =  new FileWriterWithEncoding(rankTable,"UTF-8", false);
            out = new BufferedWriter(fstream);


            int count = 0;
            for(Map.Entry<String, Double> entry : scores.entrySet()) {
                // The separator goes before every line but the first, so the file has no trailing
                // line break. Each line is key,score,userName, and getRankAggregates reads that
                // layout back.
                if(count>0) {
                    out.write(lineBreak);
                }

                out.write(entry.getKey() + "," + entry.getValue() + "," + badgeRun.getUserName(entry.getKey()));
                count++;
            }
            badgeRun.stopTimer("hdWriteTime");

            // An empty commParam leaves out the community part of the summary text.
            updateRankStr.append("<tr><td>" + badgeName + "</td><td>All Users</td><td>Yes</td><td>N/A</td><td>Ranks updated - last " + timeParam + " days"
                    + ((commParam.length() > 0) ? " for " + commParam + " Community" : "") + "</td></tr>");

            badgeRun.appendHtmlSummary(updateRankStr.toString());
            //for stats accounting
            badgeRun.addRankUpdateCount(count);
        }
        catch (Exception e) {
            String strLog = "Error 2: Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog,e);
        }
        finally {
            try{
                if(out!=null)	out.close();
            } catch(IOException e){
                //no action
            }
        }
    }

    /**
     * gets the existing awards list and compared the new award list. calls individual methods to
     * insert/update/decertify badge accordingly.
     *
     * @param scores
     * @param badgeRun
     */
    public static void awardBadges(HashMap<String, Double> scores, BadgeRun badgeRun) {
        String funcName = "awardBadges";
        String badgeId = badgeRun.getBadgeId();
        String type = badgeRun.getBadgeType();

        try{
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try
            {
                connection = EngineUtils.getDataSource().getConnection();

                // Awards of a badge are the rows whose PROF_PROPERTY_ID is "Awarded_" plus the
                // badge id. PROF_VALUE holds the score as text.
                String sql = "Select PROF_KEY,PROF_VALUE From EMPINST.PROFILE_EXTENSIONS" +
                        " Where PROF_PROPERTY_ID = ? AND PROF_VALUE IS NOT NULL AND LENGTH(PROF_VALUE)>0";

                sql = Utils.parseDBSpecificSQL(sql);
                statement = connection.prepareStatement(sql);

                statement.setString(1 , "Awarded_" + badgeId);
                resultSet = statement.executeQuery();

                //no new/decert/update rows to start with. once exists rows are compared, flag will be polutaed
                ArrayList<String> uIdsToDecert = new ArrayList<String>();
                HashMap<String, Double> badgesToUpdate = new HashMap<String, Double>();;

                // This loop removes every matched user from scores, so afterwards the map holds
                // only users with no existing award. The caller's map is changed. Example: stored
                // {a:12.0, b:8.0} and new {a:12.5, c:3.0} give an update of a to 12.5, a
                // decertification of b and an insert of c.
                while (resultSet.next()) {
                    String uId = resultSet.getString(1);
                    // A PROF_VALUE that is not a number throws here, before any delete, update or
                    // insert. The badge's stored awards then stay as they were.
                    double uScore = Double.parseDouble(resultSet.getString(2));

                    //Badge already exists for this user.
                    //compare to see if decertification is needed
                    if (scores.containsKey(uId)) {
                        //if awarded badge has a diff score. mark for update
                        Double score = (Double)scores.remove(uId);
                        // The comparison is exact, so a stored "12.0" against a new 12.0 needs no
                        // update, while 12.5 does.
                        if (uScore != score) {
                            badgesToUpdate.put(uId, score);
                        }
                        continue;
                    }

                    //if else - the current score-card does not include the user's name/score. so add that to delete queue
                    uIdsToDecert.add(uId);
                }

                //decertify the users that no longer qualify
                decertifyBadges(badgeRun,uIdsToDecert);

                //now check if there are any updates that is needed for the existing coin
                updateBadges(badgeRun, badgesToUpdate);

                //insert the remaining new users as awards or as badges
                boolean isAward = type.equals("$LANG.TYPE_AWARDS");
                // Only the type "$LANG.TYPE_AWARDS" goes through the award path, with its group
                // check, existence check and from user. Every other type is inserted directly as a
                // badge.
                if (isAward) {
                    insertNewMetricsAwards(badgeRun, scores);
                }
                else {
                    insertNewBadges(badgeRun, scores);
                }
            }
            catch(Exception exception)
            {
                String strLog = "Could not award badge, Exception<" +exception.getLocalizedMessage()+">";
                log.logp(Level.SEVERE,clsName,funcName,strLog, exception);
            }
            finally
            {
                if(resultSet	!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }
        }
        catch(Exception exception)
        {
            String strLog = "Could not award badge, Exception<" +exception.getLocalizedMessage()+">";
            log.logp(Level.SEVERE,clsName,funcName,strLog, exception);
        }
    }

    /**
     * inert the new badges into the DB
     * @param badgeRun
     * @param scores
     */
    public static void insertNewBadges(BadgeRun badgeRun, HashMap<String, Double> scores) {
        String funcName = "insertNewBadges";
        StringBuilder insertStr = new StringBuilder();
        try{
            Connection connection = EngineUtils.getDataSource().getConnection();
            PreparedStatement statement = null;

            try {
                String xmlStr = EngineUtils.buildXmlStr(badgeRun.getBadgeId(),null);
                byte[] blobBytes = xmlStr.getBytes("UTF-8");

                String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS(PROF_KEY, PROF_EXT_KEY, PROF_VALUE, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED, PROF_NAME)" +
                        " Values(?, ?, ?, ?, ?, ?)";

                statement = connection.prepareStatement(sql);
                HashMap<String, String> notifyRecipients = new HashMap<String, String>();
                for(String uKey : scores.keySet())
                {
                    Double score = (Double)scores.get(uKey);
                    String uName = badgeRun.getUserName(uKey);

                    statement.setString(1, uKey);
                    statement.setString(2, badgeRun.getBadgeCategory());
                    statement.setString(3, score+"");
                    statement.setString(4, "Awarded_" + badgeRun.getBadgeId());
                    // Each row gets a new stream over the same bytes, because a stream is consumed
                    // when the batch sends it.
                    statement.setBinaryStream(5, new ByteArrayInputStream(blobBytes), blobBytes.length);
                    statement.setString(6, badgeRun.getBadgeType());

                    statement.addBatch();

                    if (badgeRun.createNewsAndNotificationsForUser(uKey,notifyRecipients.size())) {
                        notifyRecipients.put(GroupsManager.getUserId(uKey), uName);
                    }

                    insertStr.append("<tr><td>" + badgeRun.getBadgeName() + "</td><td>" + uName +
                            "</td><td>Yes</td><td>" + score + "</td><td>Awarded new badge</td></tr>");
                }

                int[] iCounts = statement.executeBatch();

                //create the new and notification entries into user profile item
                if (badgeRun.createNewsAndNotifications()) {
                    createNotification(notifyRecipients, badgeRun, null);
                }
                // This counts the statements in the batch, not the rows the driver reports as
                // inserted.
                badgeRun.addAwardCount(iCounts.length);

                badgeRun.appendHtmlSummary(insertStr.toString());
            }
            catch(BatchUpdateException buex) {
                // This is caught before the generic handler. When a batch fails, no summary rows
                // are appended and no notifications are sent.
                Utils.logBatchUpdateEx(buex, log, clsName, funcName, 3);
            }
            catch(Exception exception)
            {
                String strLog = "Error 2: Could not insert badges, Exception <" + exception.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
            }
            finally
            {
                if(statement!=null)
                    statement.close();
                if(connection!=null)
                    connection.close();
            }
        }
        catch(SQLException exception)
        {
            String strLog = "Error 3: Could not insert badges, Exception <" + exception.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE,clsName,funcName,strLog, exception);
        }
    }


    public static void createNotification(HashMap<String, String> recipients, BadgeRun badgeRun, String senderKey) {
        String funcName = "createNotification";
        
        badgeRun.startTimer("notificationsAndNews");
        boolean notify = badgeRun.createNotifications();
        boolean news = badgeRun.createNews();
        boolean email = badgeRun.createEmails();
        
        //nothing to do without notifications or news
        if (!notify && !news) {
        	return;
        }
        
        email = email && ConfigManager.getEmailBadgePref();
        //get participation preference only if enabled.
        boolean participationEnabled = ConfigManager.participationEnabled();
        UserPrefSet allPrefs = participationEnabled ? badgeRun.getEngineRun().getUserPreferences() : null;

        HashMap<String, String[]> entries = new HashMap<String, String[]>();
        try
        {
            String locale = ConfigManager.getLocale();
            String bName  = badgeRun.getBadgeName();
            String bDesc  = badgeRun.getBadgeDescription();
            String bImg   = badgeRun.getBadgeImage();
            String bMsg   = badgeRun.getBadgeMessage();
            String badgeType = badgeRun.getBadgeType();
            
            String badgeId = badgeRun.getBadgeId();
            String senderGUID = senderKey==null?null:GroupsManager.getUserId(senderKey);
            String senderName = senderKey==null?null:badgeRun.getUserName(senderKey);
            //drop users that turned this badge off
            if (participationEnabled && badgeRun.isAwardBadge()) {            	
            	// Users returned here are removed from the caller's recipients map, so they lose
            	// both news and email.
            	UserPrefSet offPrefs = allPrefs.getPrefsByBadgeLevel(badgeId, badgeType, new int[1]);
            	for (String key : offPrefs.keySet()) {
            		String removed = recipients.remove(GroupsManager.getUserId(key));
            		log.logp(Level.FINE, clsName, "createNotification", "Removed " + removed +
            				" " + key + " from news/notify/email for off " + badgeType + " " + badgeId);
            		if (log.isLoggable(Level.FINEST)) {
            			log.logp(Level.FINEST, clsName, "createNotification", "Pref for " + key + ": " + offPrefs.get(key));
            		}
            	}           	
            }
            if (news) {
            	// News goes to a clone, so users returned for level 1 lose only the news item and
            	// still get email.
            	@SuppressWarnings("unchecked")
				HashMap<String, String> newsRecipients = (HashMap<String, String>)recipients.clone();
            	if (participationEnabled) {
	            	UserPrefSet privatePrefs = allPrefs.getPrefsByBadgeLevel(badgeId, badgeType, new int[] { 1 });
	            	for (String key : privatePrefs.keySet()) {
	            		String removed = newsRecipients.remove(GroupsManager.getUserId(key));
	            		if (removed!=null) {
	            			log.logp(Level.FINE, clsName, "createNotification", "Removed " + removed + " from news for private " + badgeType);
	            		}
	            	}
            	}
            	badgeRun.addNewsCount(newsRecipients.size());
            	// The news entries collected here are passed to createEmail. With news off this
            	// map stays empty.
            	entries.putAll(OAuth.getOAuthManager().createBulkNewsItems(senderName, senderGUID,bName, bDesc, bImg, null, newsRecipients, locale, badgeType));
            }
            if (notify) {
            	if (email) {
            		// Notifications are only counted when email is sent.
            		badgeRun.addNotifyCount(recipients.size());
            		Utils4.createEmail(senderName, senderGUID, bName, null, bDesc, bImg, bMsg, recipients,
            				locale, entries, badgeType);
            	}
            }
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, "createNotification", "Exception: " + e.getMessage(),e);
            return;
        }
        finally {
            badgeRun.stopTimer("notificationsAndNews");
        }
    }

    /**
     * insert the new metrics based awards into the DB
     * @param badgeRun
     * @param scores
     */
    public static void insertNewMetricsAwards(BadgeRun badgeRun, HashMap<String, Double> scores) {

        StringBuilder insertStr = new StringBuilder();

        try
        {
            //insert awards / get message back - just like UI
            JSONArray respArr = insertNewAwards(scores, badgeRun, ConfigManager.getLocale(),true);

            String badgeName = badgeRun.getBadgeName();
            int successCount = 0;
            for (int i=0;i<respArr.length();i++) {
                JSONObject respObj = respArr.getJSONObject(i);
                boolean success = respObj.optBoolean("success");
                if (success) {
                    successCount++;
                    String userKey = respObj.getString("key");
                    String uName = respObj.getString("userName");
                    Double score = (Double)scores.get(userKey);
                    insertStr.append("<tr><td>" + badgeName + "</td><td>" + uName + "</td><td>Yes</td><td>" + score + "</td><td>Awarded new Award</td></tr>");
                }
            }
            badgeRun.addAwardCount(successCount);
            badgeRun.appendHtmlSummary(insertStr.toString());
        }
        catch (JSONException e) {
            log.logp(Level.SEVERE,clsName,"getAwards","Exception:<" + e.getLocalizedMessage() + ">",e);
        }
    }

    /**
     * @param badgeRun
     * @param scores
     */
    public static void updateBadges(BadgeRun badgeRun, HashMap<String, Double> scores) {
        String funcName = "updateBadge";
        StringBuilder updateStr = new StringBuilder();
        try{
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultset = null;

            try{
                connection = EngineUtils.getDataSource().getConnection();

                String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE = ?, PROF_NAME = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";

                statement = connection.prepareStatement(sql);
                for(String uId : scores.keySet())
                {
                    String uName = badgeRun.getUserName(uId);
                    Double score = (Double)scores.get(uId);

                    statement.setString(1, score+"");
                    statement.setString(2, badgeRun.getBadgeType());
                    statement.setString(3, uId);
                    statement.setString(4, "Awarded_" + badgeRun.getBadgeId());

                    statement.addBatch();
                    updateStr.append("<tr><td>" + badgeRun.getBadgeName() + "</td><td>" + uName + "</td><td>Yes</td><td>" + score + "</td><td>Badge already existed - score updated </td></tr>");
                }

                int[] uCounts = statement.executeBatch();
                badgeRun.addUpdateCount(uCounts.length);

                badgeRun.appendHtmlSummary(updateStr.toString());
            }
            catch(BatchUpdateException buex) {
                Utils.logBatchUpdateEx(buex, log, clsName, funcName, 3);
            }
            catch(Exception exception)
            {
                String strLog = "Error 1: Could not update badge, Exception <" + exception.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
            }
            finally
            {
                if(resultset!=null)
                    resultset.close();
                if(statement!=null)
                    statement.close();
                if(connection!=null)
                    connection.close();
            }
        }
        catch(SQLException exception)
        {
            String strLog = "Error 2: Could not update badge, Exception <" + exception.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
        }
    }

    /**
     * decertify the existing coins which does not have valid scores anymore
     * @param badgeRun
     * @param idsToDecert
     */
    public static void decertifyBadges(BadgeRun badgeRun, ArrayList<String> idsToDecert) {
        String funcName = "decertifyBadge";
        StringBuilder decertStr = new StringBuilder();
        try{
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultset = null;

            try{
                connection = EngineUtils.getDataSource().getConnection();
                String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";

                statement = connection.prepareStatement(sql);
                for(String uId : idsToDecert)
                {
                    String uName = badgeRun.getUserName(uId);

                    statement.setString(1, uId);
                    statement.setString(2, "Awarded_" + badgeRun.getBadgeId());

                    statement.addBatch();
                    decertStr.append("<tr><td>" + badgeRun.getBadgeName() + "</td><td>" + uName + "</td><td>No</td><td>N/A</td><td>Decertified existing badge</td></tr>");
                }

                int[] dCounts = statement.executeBatch();
                badgeRun.addDecertCount(dCounts.length);

                badgeRun.appendHtmlSummary(decertStr.toString());
            }
            catch(BatchUpdateException buex) {
                Utils.logBatchUpdateEx(buex, log, clsName, funcName, 3);
            }
            catch(Exception exception)
            {
                String strLog = "Error 1: Could not Decertifying badge, Exception <" + exception.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
            }
            finally
            {
                if(resultset!=null)
                    resultset.close();
                if(statement!=null)
                    statement.close();
                if(connection!=null)
                    connection.close();
            }
        }
        catch(SQLException exception)
        {
            String strLog = "Error 2: Could not Decertifying badge, Exception <" + exception.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
        }
    }

    /**
     * calls the insert method for the awards and counts the awards given and the errors.
     * Also calculates the from attr based on the badge definition
     *
     * @param scores
     * @param badgeRun
     * @param locale
     * @param isEngine
     * @return
     */
    public static JSONArray insertNewAwards(HashMap<String, Double> scores, BadgeRun badgeRun,
            String locale, boolean isEngine)
    {
        String funcName = "insertNewAwards";
        
        JSONArray respArr = new JSONArray();

        try{


            String fromTypeStr = badgeRun.getBadgeFromType();
            String fromValue = badgeRun.getBadgeFromValue();

            //0 = no from user
            int fromType = (fromTypeStr!=null && fromTypeStr.length()>0)?Utils.parseInt(fromTypeStr):0;
            
            //an overridden from replaces the from of the badge definition
            if (badgeRun.isOverrideFrom()) {
                // An override replaces the definition's from. With a key, the award is sent from
                // that key as type 2. Without one, the award has no sender.
                if (badgeRun.overrideFromKeyExists()) {
                    fromType = 2;
                    fromValue = badgeRun.getOverrideFromKey();
                }
                else {
                    fromType = 0;
                    fromValue = null;
                }
            }
            

            //from type 3: the from user is determined per recipient with the from SQL.
            //otherwise all the users are posted at once with the fixed from value (or none).
            if(fromType==3) {
                //for each user, run the SQL to get the from user key.
                String fromSQL = fromValue;
                // Type 3 runs the from SQL and a separate insert for each recipient, so each user
                // costs one query and one connection.
                for (String awardRecipKey : scores.keySet()) {
                    String fromUserKey = EngineUtils.determineFromUserWithSQL(fromSQL, awardRecipKey);
                    //build a single user JSON str object
                    JSONArray usersToAward = new JSONArray();
                    usersToAward.put(new JSONObject().put("key", awardRecipKey).put("score", scores.get(awardRecipKey)+""));
                    JSONArray thisResp = insertAwardsIntoDB(badgeRun, usersToAward, fromUserKey, locale, isEngine);
                    for (int i=0; i< thisResp.length(); i++) {
                        respArr.put(thisResp.getJSONObject(i));
                    }
                }
            }
            else {
                String fromUser;
                if (fromType == 0) {
                    fromUser=null;
                }
                else {
                    // Any non-zero type other than 3 uses fromValue directly as the awarder key.
                    fromUser = fromValue;
                }
                //build single JSON object
                JSONArray usersToAward = new JSONArray();
                for(String awardRecipKey : scores.keySet()) {
                    usersToAward.put(new JSONObject().put("key", awardRecipKey).put("score", scores.get(awardRecipKey)));
                }
                respArr = insertAwardsIntoDB(badgeRun, usersToAward, fromUser, locale, isEngine);
            }
            //sort the response by userName (ascending)
            respArr = Utils.sortJSONObjectArray(respArr, "userName", 1);
        }
        catch (JSONException e) {
            log.logp(Level.SEVERE,clsName,"insertNewAwards","Exception:<" + e.getLocalizedMessage() + ">",e);
        }
        // The response is sorted by userName ascending. After a JSONException it can hold partial
        // results.
        return respArr;
    }

    public static JSONArray insertAwardsIntoDB(BadgeRun badgeRun, JSONArray usersToAward, String awarderId, String locale, boolean isEngine) {
        String funcName = "insertAwardsIntoDB";

        JSONArray responsesArr	= new JSONArray();

        try{
            Connection connection = null;
            PreparedStatement statement = null;

            try
            {
                long expiryTimeStamp = badgeRun.getExpiryTimestamp();
                //////////////////////////////////////////////////////
                //construct blob/xml
                /////////////////////////////////////////////////////				
                long timestamp = System.currentTimeMillis();
                //get the name details only if there is a from user and NA is not the case
                String awarderName = awarderId!=null?badgeRun.getUserName(awarderId):null;
                // One timestamp and one blob are shared by every user in this call. The expiry is
                // only written when it is positive.
                String blobXml	= EngineUtils.buildXmlStr(badgeRun.getBadgeId(), timestamp+"",
                        (expiryTimeStamp>0)?(expiryTimeStamp+""):null, awarderId, awarderName);
                byte[] blobBytes	= blobXml.getBytes("UTF-8");

                connection = Utils.getDataSource().getConnection();

                // The PROF_VALUE column and its seventh placeholder exist only for engine calls.
                // Other callers insert six columns with no score.
                String sql = "Insert into EMPINST.PROFILE_EXTENSIONS(PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, " +
                        "PROF_NAME, PROF_DATA_TYPE,PROF_VALUE_EXTENDED" + (isEngine?",PROF_VALUE":"") + ") " +
                        " Values (?,?,?,?,?,?" + (isEngine?",?":"") + ")";

                statement = connection.prepareStatement(sql);

                HashMap<String, String> notifyRecipients = new HashMap<String, String>();

                for (int i=0;i<usersToAward.length();i++)
                {
                    JSONObject user = usersToAward.getJSONObject(i);
                    String uKey = user.getString("key");
                    String uName = badgeRun.getUserName(uKey);
                    String score = user.optString("score");
                    boolean error = false;
                    String errMsg = "";
                    //user can be awarded only if its group info is defined
                    if (!GroupsManager.isUserKeyInGroups(uKey, badgeRun.getAwardeeGroups())) {
                        // A user outside the awardee groups, or one who already holds this award,
                        // is reported as a failure and is not added to the batch. The group check
                        // runs first.
                        error = true;
                        errMsg = "AWARDER_ERROR_AWARDING_NOT_APPLICABLE";
                    }
                    //if the user is already awarded the badge and it exactly matches the awardedTo and the current - then it is already awarded.
                    else if (Utils.dbRecordExists("EMPINST.PROFILE_EXTENSIONS", "dataSource",
                            new String[]{"PROF_KEY", "PROF_PROPERTY_ID"}, new String[]{uKey, "Awarded_" + badgeRun.getBadgeId()}))
                    {
                        error = true;
                        errMsg = "AWARDER_ERROR_BADGE_ALREADY_EXISTS";
                    }

                    // Rejected users are removed from usersToAward and the index is stepped back,
                    // so the element that slides into slot i is still checked. For example, with
                    // [a, b, c] and a rejected, b moves to index 0 and is examined next. Removing
                    // them keeps the array aligned with the batch results read after executeBatch.
                    // The caller's array is changed as well.
                    if (error) {
                        JSONObject responseObj = new JSONObject();
                        responseObj.put("key", uKey);
                        responseObj.put("success", false);
                        responseObj.put("userName", uName);
                        responseObj.put("message", errMsg);
                        responsesArr.put(responseObj);
                        //remove the user from the insert js object array
                        usersToAward.remove(i);
                        //also adjust the counter so ++ will result in the same count. 
                        i--;
                        continue;
                    }

                    statement.setString(1, uKey);
                    statement.setString(2, "Awarded_" + badgeRun.getBadgeId());
                    statement.setString(3, badgeRun.getBadgeCategory());
                    statement.setString(4, "$LANG.TYPE_AWARDS");
                    statement.setString(5, expiryTimeStamp>0 ? expiryTimeStamp+"" : null);
                    statement.setBinaryStream(6, new ByteArrayInputStream(blobBytes), blobBytes.length);
                    if (isEngine) {
                        statement.setString(7, score);
                    }
                    statement.addBatch();

                    // Recipients are only collected here. Notifications are sent after the batch
                    // succeeds.
                    if (badgeRun.createNewsAndNotificationsForUser(uKey, notifyRecipients.size())) {
                        notifyRecipients.put(GroupsManager.getUserId(uKey), uName);
                    }
                }

                //execute the batches
                int[] iCounts = statement.executeBatch();
                
                //merge the results into the json objects
                JSONObject responseObj;
                // usersToAward now holds only the users that were added to the batch, in batch
                // order, because rejected users were removed from it above. That is why iCounts[i]
                // can be matched to usersToAward entry i. A user counts as awarded when the
                // driver reports exactly one affected row, or success without a count.
                for (int i=0; i<iCounts.length; i++) {
                    boolean success = iCounts[i]==1 || iCounts[i]==Statement.SUCCESS_NO_INFO;
                    JSONObject user = usersToAward.getJSONObject(i);
                    responseObj = new JSONObject();
                    String uKey = user.getString("key");
                    String uName = badgeRun.getUserName(uKey);
                    responseObj.put("key", uKey);
                    responseObj.put("success", success);
                    responseObj.put("userName", uName);
                    responseObj.put("message", success ? "AWARDER_SUCCESSFULLY_AWARDED" : "AWARDER_ERROR_AWARDING");
                    responsesArr.put(responseObj);
                }

                //create the new and notification entries into user profile item
                if (badgeRun.createNewsAndNotifications()) {
                    createNotification(notifyRecipients, badgeRun, awarderId);
                }
            }
            catch (BatchUpdateException buex) {
                // When a batch fails, responsesArr holds only the users rejected before the batch
                // ran.
                Utils.logBatchUpdateEx(buex, log, clsName, funcName, 3);
            }
            catch (Exception exception)
            {
                String strLog = "Error 2: Could not insert Awards, Exception <" + exception.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
            }
            finally
            {
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }
        }
        catch(SQLException exception)
        {
            String strLog = "2" + ", Exception <" + exception.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog,exception);
        }
        return responsesArr;
    }


    /**
     * decert all the badges as the badge has expired
     *
     * @param badgeDef
     */
    public static int decertifyExpiredBadge(BadgeDef badgeDef) {
        String funcName = "decertifyExpiredBadge";
        String badgeId = badgeDef.getBadgeId();

        // Without an id, the delete would target the bare property "Awarded_".
        if(badgeId == null || badgeId.length()==0)
        {
            log.logp(Level.SEVERE, clsName, funcName, "Could not decertify Badge. Invalid Badge ID - clsName:" +  clsName +
                    " funcName:" + funcName);
            return 0;
        }

        int i = 0;
        try{
            Connection connection = null;
            PreparedStatement statement = null;

            try{
                connection = EngineUtils.getDataSource().getConnection();

                // This deletes every user's award for this badge in one statement.
                String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = ?";
                statement = connection.prepareStatement(sql);
                statement.setString(1, "Awarded_" + badgeId);

                i = statement.executeUpdate();
            }
            catch(Exception exception)
            {
                log.logp(Level.SEVERE, clsName, funcName, "Could not decertify badge, exception:" +  exception.getLocalizedMessage(),exception);
            }
            finally
            {
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }
        }
        catch(SQLException exception)
        {
            log.logp(Level.SEVERE, clsName, funcName, "Could not decertify badge, exception:" +  exception.getLocalizedMessage(),exception);
        }

        // i stays 0 when the delete fails, so in that case the log reports zero.
        log.logp(Level.INFO, clsName, funcName, "Badge " + badgeId + " is expired - " + i + " awarded badges decertified");
        return i;
    }

    /**
     * lazy load the context
     * @return the context
     */
    public static InitialContext getContext() {
        try {
            // The context is created lazily. After a NamingException it stays null, null is
            // returned, and creation is tried again on the next call.
            if(context == null)
            {
                context = new InitialContext();
            }
        }
        catch(NamingException exception)
        {
            log.logp(Level.SEVERE,clsName,"getContext","Exception: " + exception.getLocalizedMessage(),exception);
        }
        return context;
    }

    public static Session getServletMailSession() {
		// The session is looked up once. On failure null is returned and the lookup is tried again
		// on the next call.
		if (servletMailSession == null) {
			try {
				servletMailSession = (Session) new InitialContext().lookup("java:comp/env/emailNotification");
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}

		return servletMailSession;
	}

}
