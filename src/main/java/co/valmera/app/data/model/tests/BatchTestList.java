/*
 * Everything sits under data. The two challenge objects are separate fields beside the test list,
 * so either may be null while tests are present.
 */
package co.valmera.app.data.model.tests;

import java.util.ArrayList;

import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.peerchallenge.FooterCard;
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary;

/** A page of a batch's tests (newest first), the batch's test count, and a student's challenge cards. */
public class BatchTestList {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * tests has no initialiser, so it is null until set.
         */
        private ArrayList<TestBaseModel> tests;
        /**
         * totalTests counts the whole batch, not this page, so it can exceed tests.size().
         */
        private int totalTests;
        private ScoreBoardSummary scoreboardSummary;
        private FooterCard footerCard;

        public ArrayList<TestBaseModel> getTests() {
            return tests;
        }

        public int getTotalTests() {
            return totalTests;
        }

        public ScoreBoardSummary getScoreboardSummary() {
            return scoreboardSummary;
        }

        public FooterCard getFooterCard() {
            return footerCard;
        }
    }
}
