package co.valmera.app.data.model.tests.student;

import co.valmera.app.data.model.peerchallenge.FooterCard;
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;

/** A student's result in a test: the first and last attempts, the result label, leaderboard size and cards. */
public class StudentTestStatsv2 {

    private StudentTestStats firstAttempt;
    private StudentTestStats lastAttempt;
    private String resultLabel;
    private String resultTime;
    private int testId;
    private int limit;
    private ScoreBoardSummary challengesCard;
    private FooterCard canWinCard;
    private FooterCard challengeFriendCTA;
    private AppSharingData shareabilityData;

    public StudentTestStats getFirstAttempt() {
        return firstAttempt;
    }

    public StudentTestStats getLastAttempt() {
        return lastAttempt;
    }

    public String getResultLabel() {
        return resultLabel;
    }

    public String getResultTime() {
        return resultTime;
    }

    public int getTestId() {
        return testId;
    }

    public int getLimit() {
        return limit;
    }

    public ScoreBoardSummary getChallengesCard() {
        return challengesCard;
    }

    public FooterCard getCanWinCard() {
        return canWinCard;
    }

    public FooterCard getChallengeFriendCTA() {
        return challengeFriendCTA;
    }

    public AppSharingData getShareabilityData() {
        return shareabilityData;
    }

    /** A student's (or a parent's child's) result of one test; no data while nothing is marked; isAbsent 1 when marked absent. */
    public static class Response {
        private StudentTestStatsv2 data;
        private int isAbsent;

        public StudentTestStatsv2 getData() {
            return data;
        }

        public int getIsAbsent() {
            return isAbsent;
        }
    }
}
