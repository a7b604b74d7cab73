/*
 * Holds one scoreboard card as read-only data: every field has only a getter, so values come only
 * from whatever builds the object, and nothing here changes them. Three nested types describe the
 * parts. Info is a tile, Cta is a text with a colour and a deeplink, and Footer is a text with a
 * left and right icon and a deeplink.
 */
package co.valmera.app.data.model.peerchallenge;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** A scoreboard card: two info tiles and a footer link, or a banner (heading, background, call to action). */
public class ScoreBoardCard {

    /**
     * info and info2 share the Info type, and like every object field here they are null until
     * something sets them.
     */
    private Info info;
    private Info info2;
    private String heading;
    private String headingColor;
    private String backgroundUrl;
    /**
     * cta and footer each carry their own DeeplinkModel, so the banner button and the footer link
     * can lead to different places.
     */
    private Cta cta;
    private Footer footer;

    public Info getInfo() {
        return info;
    }

    public Info getInfo2() {
        return info2;
    }

    public String getHeading() {
        return heading;
    }

    public String getHeadingColor() {
        return headingColor;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public Cta getCta() {
        return cta;
    }

    public Footer getFooter() {
        return footer;
    }

    /**
     * Icon, heading and sub-heading of one tile, used for both info and info2.
     */
    public static class Info {
        private String icon;
        private String heading;
        private String subHeading;

        public String getIcon() {
            return icon;
        }

        public String getHeading() {
            return heading;
        }

        public String getSubHeading() {
            return subHeading;
        }
    }

    public static class Cta {
        private String text;
        private String textColor;
        private DeeplinkModel deeplink;

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }

    public static class Footer {
        private String leftIcon;
        private String rightIcon;
        private String text;
        private String textColor;
        private DeeplinkModel deeplink;

        public String getLeftIcon() {
            return leftIcon;
        }

        public String getRightIcon() {
            return rightIcon;
        }

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }
}
