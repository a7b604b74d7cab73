package co.valmera.app.data.model.cms.question;

/** One answer option of a native-test question; selected is the student's pick. */
public class QuestionOption {

    private String text;
    private boolean selected;

    public String getText() {
        return text;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
