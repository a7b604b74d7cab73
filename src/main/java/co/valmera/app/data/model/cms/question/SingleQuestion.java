/*
 * Holds one native-test question with its options and per-question state. Text, paragraph,
 * options, attempted and correct have getters only, while the time spent and the review mark also
 * have setters, so those two are the only fields other classes can reassign.
 */
package co.valmera.app.data.model.cms.question;

import java.util.ArrayList;

/** One native-test question: its text, optional paragraph, options, the time spent on it (ms) and its review mark. */
public class SingleQuestion {

    private String _id;
    private long duration;
    private Paragraph paragraph;
    private String quesText;
    /**
     * Starts empty, and getOptions returns this same list, so a caller that edits it, or marks an
     * option selected, changes the question itself.
     */
    private ArrayList<QuestionOption> options = new ArrayList<>();
    private boolean markedForReview;
    private boolean attempted;
    private boolean correct;

    public String get_id() {
        return _id;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Paragraph getParagraph() {
        return paragraph;
    }

    public String getQuesText() {
        return quesText;
    }

    public ArrayList<QuestionOption> getOptions() {
        return options;
    }

    public boolean isMarkedForReview() {
        return markedForReview;
    }

    public void setMarkedForReview(boolean markedForReview) {
        this.markedForReview = markedForReview;
    }

    public boolean isAttempted() {
        return attempted;
    }

    public boolean getCorrect() {
        return correct;
    }

    public static class Paragraph {
        private String description;

        public String getDescription() {
            return description;
        }
    }
}
