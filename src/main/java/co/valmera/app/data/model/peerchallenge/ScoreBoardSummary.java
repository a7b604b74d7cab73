package co.valmera.app.data.model.peerchallenge;

/** The challenges block of a test result: a title over a scoreboard card. */
public class ScoreBoardSummary {

    private String title;
    private ScoreBoardCard scoreboardCard;

    public String getTitle() {
        return title;
    }

    public ScoreBoardCard getScoreboardCard() {
        return scoreboardCard;
    }
}
