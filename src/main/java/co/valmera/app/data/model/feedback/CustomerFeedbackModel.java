/*
 * Holds a feedback form as received: an id and title, questions that each hold their text and
 * Option answers, and a deeplink. There are no setters, and questions and options have no default,
 * so they stay null unless the data supplies them.
 */
package co.valmera.app.data.model.feedback;

import java.util.ArrayList;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** A feedback form: its questions with their options, and where to go once it is answered. */
public class CustomerFeedbackModel {

    private String id;
    private String title;
    private ArrayList<Question> questions;
    private DeeplinkModel deeplink;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }

    /**
     * Options compare by id alone (see Option.equals), so a list lookup such as indexOf finds an
     * answer by its id.
     */
    public static class Question {

        private String question;
        private ArrayList<Option> options;

        public String getQuestion() {
            return question;
        }

        public ArrayList<Option> getOptions() {
            return options;
        }
    }
}
