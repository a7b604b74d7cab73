package co.valmera.app.data.model.kycSurvey;

import java.util.ArrayList;

/** An onboarding (KYC) survey: its header and questions, with the options the student already picked marked selected. */
public class SurveyResponseData {

    private String id;
    private HeaderInfo headerInfo;
    private ArrayList<Question> questions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public static class HeaderInfo {
        private String title;
        private String instruction;

        public String getTitle() {
            return title;
        }

        public String getInstruction() {
            return instruction;
        }
    }

    /** type is an AppConstants.QuestionType value; input questions have no options. */
    public static class Question {
        private String id;
        private String title;
        private String type;
        private boolean isRequired;
        private ArrayList<Option> options = new ArrayList<>();

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public boolean isRequired() {
            return isRequired;
        }

        public ArrayList<Option> getOptions() {
            return options;
        }
    }

    public static class Option {
        private String id;
        private String text;
        private boolean isSelected;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public boolean isSelected() {
            return isSelected;
        }
    }

    /** The answer of the survey call: {"data": {...}}. */
    public static class Response {
        private SurveyResponseData data;

        public SurveyResponseData getData() {
            return data;
        }
    }

    /** The answer of an option pick: the question as now stored. */
    public static class QuestionResponse {
        private Question data;

        public Question getData() {
            return data;
        }
    }

    /** The answer of a submit: the message shown to the student. */
    public static class SubmitResponse {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
