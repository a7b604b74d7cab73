/*
 * Unwraps a leaderboard response into its ranked entries and a share text. Each Entry holds an int
 * rank, a name and a double score, and all of them are read-only.
 */
package co.valmera.app.data.model.leaderboard;

import java.util.ArrayList;

/** A test's ranking within one scope (batch, institute or course): {"data": {"list": [...], "shareText"}}. */
public class LeaderboardResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<Entry> list;
        private String shareText;

        public ArrayList<Entry> getList() {
            return list;
        }

        public String getShareText() {
            return shareText;
        }
    }

    public static class Entry {
        private int rank;
        private String name;
        /**
         * A double, so fractional scores such as 12.5 keep their decimals.
         */
        private double score;

        public int getRank() {
            return rank;
        }

        public String getName() {
            return name;
        }

        public double getScore() {
            return score;
        }
    }
}
