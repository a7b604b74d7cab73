package co.valmera.app.data.model.peerchallenge;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** A one-line card (challenge a friend, what you can win) with its link and how the challenge counts. */
public class FooterCard {

    private String text;
    private String leftIcon;
    private String textColor;
    private How how;
    private DeeplinkModel deeplink;

    public String getText() {
        return text;
    }

    public String getLeftIcon() {
        return leftIcon;
    }

    public String getTextColor() {
        return textColor;
    }

    public How getHow() {
        return how;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }

    /** Points for a won, lost or unattempted challenge. */
    public static class How {
        private Integer ifWon;
        private Integer ifLost;
        private Integer whenNotAttempted;

        public Integer getIfWon() {
            return ifWon;
        }

        public Integer getIfLost() {
            return ifLost;
        }

        public Integer getWhenNotAttempted() {
            return whenNotAttempted;
        }
    }
}
