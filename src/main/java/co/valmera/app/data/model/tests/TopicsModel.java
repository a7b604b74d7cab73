package co.valmera.app.data.model.tests;

import java.util.ArrayList;

/** The topics of a chapter: the calling tutor's and everyone else's. */
public class TopicsModel {

    private Topics topics;

    public Topics getTopics() {
        return topics;
    }

    public static class Topics {
        private ArrayList<Topic> tutorTopics;
        private ArrayList<Topic> otherTopics;

        public ArrayList<Topic> getTutorTopics() {
            return tutorTopics;
        }

        public ArrayList<Topic> getOtherTopics() {
            return otherTopics;
        }
    }
}
