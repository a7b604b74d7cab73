/*
 * Holds the app's shared enumerations and two constants, each enum pairing its constants with an
 * int or string code and, in some cases, a display label. A few enums add static lookups that scan
 * values() and return NONE, null or a default when nothing matches. Several enums read their
 * labels from ValmeraApplication.context while the class initialises, so that context must be set
 * before such an enum is first touched. Many enums also expose setters. Each enum constant is one
 * shared instance, so a setter changes what every caller sees for the rest of the process.
 */
package co.valmera.app.utils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;

/**
 * The private constructor blocks instances, so every member is reached statically, e.g.
 * AppConstants.CardType.getInstance(7) returns CONTENT_CAROUSEL.
 */
public final class AppConstants {

    private AppConstants() {
    }

    /**
     * Refers to TriState, declared further down. Java initialises TriState before this field is
     * assigned, so the field always holds YES, whose getValue() is 1.
     */
    public static final TriState defaultState = TriState.YES;
    /**
     * Boxed Long rather than long. Comparing it with a primitive long, or assigning it to one,
     * unboxes it to -1.
     */
    public static final Long unsetTime = -1L;

    /**
     * Codes run 0 to 5 in declaration order, so getType() currently equals ordinal(). Callers
     * should still use getType(), which keeps its number if constants are reordered.
     */
    public enum ShareChannel {
        WHATSAPP(0),
        FACEBOOK(1),
        TELEGRAM(2),
        LINKEDIN(3),
        TWITTER(4),
        MOREAPPS(5);

        private final int mType;

        ShareChannel(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * Codes 0 to 3 follow declaration order, so getType() and ordinal() currently agree.
     */
    public enum PlayerAction {
        PLAYER_ACTION(0),
        PLAYER_ACTION_PAUSE(1),
        PLAYER_ACTION_RESUME(2),
        PLAYER_ACTION_STOP(3);

        private final int mType;

        PlayerAction(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }

    }

    /**
     * UNKNOWN is declared last but carries 0, so its ordinal (6) differs from its getType(), and
     * the other six constants have ordinals one less than their codes. Persist or compare
     * getType(), not ordinal(); values() lists UNKNOWN last.
     */
    public enum AppState {

        BACKGROUND(1),
        FOREGROUND(2),
        ACTIVE(3),
        INACTIVE(4),
        APP_LAUNCH(5),
        TERMINATE(6),
        UNKNOWN(0);

        private final int mType;

        AppState(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * getValue returns the stored camel-case string. There is no reverse lookup, and valueOf
     * expects the constant name such as QUIZ_POLL, not "quizPoll", so turning a string back into a
     * constant means looping over values() and comparing getValue().
     */
    public enum PollType {
        QUIZ_POLL("quizPoll"),
        POLL("poll"),
        BLANK_POLL("blankPoll");
        private String value;

        PollType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Same shape as PollType: lowercase codes, read through getValue, with no reverse lookup.
     */
    public enum ResultStatus {
        SUCCESS("success"),
        FAILURE("failure"),
        PENDING("pending");
        private String value;

        ResultStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Every value is a whole multiple of 86,400,000 (24 × 60 × 60 × 1000): TODAY is zero of them,
     * YESTERDAY one, WEEK 7, FIFTEEN_DAYS 15, MONTH 30 and THREE_MONTHS 90.
     */
    public enum DateRangeFilter {
        TODAY(0L),
        YESTERDAY(86400000L),
        WEEK(604800000L),
        FIFTEEN_DAYS(1296000000L),
        /**
         * MONTH (2,592,000,000) and THREE_MONTHS (7,776,000,000) exceed Integer.MAX_VALUE
         * (2,147,483,647). Their literals therefore need the L suffix to compile, and the field
         * and getter are long; casting either value to int would overflow.
         */
        MONTH(2592000000L),
        THREE_MONTHS(7776000000L);

        private long time;

        DateRangeFilter(long value) {
            this.time = value;
        }

        public long getValue() {
            return time;
        }
    }

    /**
     * CREATED_AT's string "createdAt" is also used by SortKey.CREATED_AT and
     * LeadSortOption.RECENTLY_ADDED. These are distinct types, so they can only be matched through
     * their strings, not by identity.
     */
    public enum DateSortField {
        CREATED_AT("createdAt"),
        SUBMISSION_DATE("submissionDate");

        private String value;

        DateSortField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * The codes are phrases with spaces and capitals, and COURSE_WITH_EXPIRY_DATE maps to "Course
     * Expiry Date". The string therefore cannot be derived from the constant name; compare against
     * getValue().
     */
    public enum ValidityType {
        SINGLE_VALIDITY("Single Validity"),
        LIFETIME_VALIDITY("Lifetime Validity"),
        COURSE_WITH_EXPIRY_DATE("Course Expiry Date"),
        MULTIPLE_VALIDITY("Multiple Validity");

        private final String value;

        ValidityType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum FieldDisplayType {
        DEFAULT("default"),
        DROPDOWN("dropdown"),
        URL("url");

        private String value;

        FieldDisplayType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        ;
    }

    /**
     * DROPDOWN's code is "drop_down" and MULTI_LEVEL_DROPDOWN's is "multi_dropdown", whereas
     * FieldDisplayType.DROPDOWN uses "dropdown". Constants with the same name in different enums
     * do not share codes.
     */
    public enum QuestionType {
        SINGLE_SELECT("single_select"),
        MULTI_SELECT("multi_select"),
        INPUT("input"),
        DROPDOWN("drop_down"),
        MULTI_LEVEL_DROPDOWN("multi_dropdown");

        private final String value;

        QuestionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * States 0 to 11 follow declaration order, so getState() currently equals ordinal().
     * getState() is the code that stays fixed if constants are inserted or reordered.
     */
    public enum DownloadState {
        DOWNLOAD_START(0),
        DOWNLOAD_IN_PROGRESS(1),
        DOWNLOAD_PAUSE(2),
        DOWNLOAD_RESUME(3),
        DOWNLOAD_FAILED(4),
        DOWNLOAD_SUCCESS(5),
        DOWNLOAD_REMOVE(6),
        DOWNLOAD_CANCEL(7),
        DOWNLOAD_QUEUED(8),
        FILE_ALREADY_DOWNLOADED(9),
        DOWNLOAD_UNKNOWN(10),
        DOWNLOAD_ALREADY_IN_PROGRESS(11);

        private final int state;

        DownloadState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Types 0 to 2 follow declaration order. getLiveClassType() returns the number and name()
     * returns the constant name.
     */
    public enum LiveClassProvider {
        AMS(0),
        AGORA(1),
        HUNDRED_MS(2);

        private final int liveClassType;

        LiveClassProvider(int liveClassType) {
            this.liveClassType = liveClassType;
        }

        public int getLiveClassType() {
            return liveClassType;
        }
    }

    public enum AnalyticsEvent {
        LOGIN_EVENT("login"),
        LINK_STUDENT_EVENT("linkStudent");


        private final String eventType;

        AnalyticsEvent(String value) {
            this.eventType = value;
        }

        public String getEventType() {
            return eventType;
        }
    }

    /**
     * SUBJECTIVE (1) is declared before OTHER (0), so for those two constants ordinal() and
     * getValue() differ. Compare through getValue().
     */
    public enum TestType {
        SUBJECTIVE(1),
        OTHER(0),
        TESTBOOK(2);

        private final int value;

        TestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum YoutubeStreamType {
        YOUTUBE_LIVE("youtube-live"),
        YOUTUBE_HOSTED("youtube-hosted");

        private String value;

        YoutubeStreamType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * ItemAction's "add" and "delete" codes are also carried by ChangeAction.ADD and
     * ChangeAction.DELETE. The enums are separate types with the same strings.
     */
    public enum ItemAction {
        ADD("add"),
        SEEN("seen"),
        DELETE("delete");

        private String value;

        ItemAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum UploadStatus {
        NOT_UPLOADED(0),
        UPLOAD_SUCCESSFULLY(1),
        UPLOAD_FAILED(2);

        private final int value;

        UploadStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ERROR_CODE_7's numeric code is 1, not 7; getValue() returns 0, 1 or 2 in declaration order.
     */
    public enum PlayServicesError {
        /**
         * The messages are read through ValmeraApplication.context when this enum class is first
         * initialised, so context must be non-null before any constant is touched. If it is null,
         * initialisation fails with ExceptionInInitializerError and every later use throws
         * NoClassDefFoundError. The text is captured once and does not follow a later locale
         * change.
         */
        PLAY_SERVICES_MISSING(0, ValmeraApplication.context.getString(R.string.play_services_missing)),
        ERROR_CODE_7(1, ValmeraApplication.context.getString(R.string.api_error_code)),
        OTHER_ERROR_CODES(2, ValmeraApplication.context.getString(R.string.api_error_code_others));

        /**
         * Neither field is final, but this enum has no setter, so both keep what the constructor
         * set during class initialisation.
         */
        private int value;
        private String message;

        PlayServicesError(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum DeviceVerificationStatus {
        UNVERIFIED(0),
        VERIFIED(1),
        EMULATOR(2);

        private int value;

        DeviceVerificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Interface fields are implicitly public static final. These are assigned from method calls
     * rather than constant expressions, so they cannot serve as switch case labels and are read at
     * run time; yesValue is 1 and noValue is 0.
     */
    public interface YesNoFlags {
        int yesValue = TriState.YES.getValue();
        int noValue = TriState.NO.getValue();
    }

    /**
     * Holds the same two values as YesNoFlags, read from TriState in the same way: yesValue 1,
     * noValue 0.
     */
    public interface YesNoConstants {
        int yesValue = TriState.YES.getValue();
        int noValue = TriState.NO.getValue();
    }

    public enum InputWidgetType {
        RADIO("radio"),
        CHECK("check"),
        RANGE("range");

        private String value;

        InputWidgetType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Each card has a string type and a numeric id. The type does not always match the constant
     * name, e.g. WEB_VIEW's type is "WEBVIEW" and LIVE's is "LIVE_SESSION", so CardType.valueOf
     * cannot turn a type string into a constant; use getInstance or valueOfType.
     */
    public enum CardType {
        /**
         * NONE, with id -1, is what both getInstance overloads return on a miss. -1 is also the id
         * valueOfType returns when no type matches.
         */
        NONE("NONE", -1),
        //Layout Types:-
        ACTION_CAROUSEL("ACTION_CAROUSEL", 1),
        BANNER_CAROUSEL("BANNER_CAROUSEL", 2),
        CAROUSEL_CARDS_WITH_TEXT_1("CAROUSEL_CARDS_WITH_TEXT_1", 3),
        CAROUSEL_CARDS_WITH_TEXT_2("CAROUSEL_CARDS_WITH_TEXT_2", 4),
        CAROUSEL_CARDS_WITH_TEXT_3("CAROUSEL_CARDS_WITH_TEXT_3", 5),
        CAROUSEL_EVENTS("CAROUSEL_EVENTS", 6),
        CONTENT_CAROUSEL("CONTENT_CAROUSEL", 7),
        CONTINUE("CONTINUE", 8),
        COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG("COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG", 9),
        COURSE_LISTING_FILTER_SORT_1("COURSE_LISTING_FILTER_SORT_1", 10),
        EMPTY_RESOURCE("EMPTY_RESOURCE", 11),
        FEEDBACK_CONTENT_RATING("FEEDBACK_CONTENT_RATING", 12),
        FEEDBACK_INPUT("FEEDBACK_INPUT", 13),
        FEEDBACK_OPTIONS("FEEDBACK_OPTIONS", 14),
        FEEDBACK_STAR("FEEDBACK_STAR", 15),
        FIXED("FIXED", 16),
        FOCUS_CONTENT("FOCUS_CONTENT", 17),
        IMAGE_CAROUSEL_TITLE_TAG("IMAGE_CAROUSEL_TITLE_TAG", 18),
        INFO_1("INFO_1", 19),
        INFO_2("INFO_2", 20),
        LISTING_WITHOUT_FILTER_SORT("LISTING_WITHOUT_FILTER_SORT", 21),
        PAYMENT_CAROUSEL_CARDS("PAYMENT_CAROUSEL_CARDS", 22),
        SHARE("SHARE", 23),
        STAGGERED_TEXT("STAGGERED_TEXT", 24),
        TEXT_LIST("TEXT_LIST", 25),
        STATS("STATS", 26),
        /**
         * Example of a type differing from its name: valueOfType("WEBVIEW") gives 27, while
         * valueOf("WEBVIEW") throws IllegalArgumentException.
         */
        WEB_VIEW("WEBVIEW", 27),
        LIVE("LIVE_SESSION", 28),
        EZ_CREDIT("EZ_CREDIT", 29),
        JW_INLINE_LIST("JW_INLINE_LIST", 30),
        ONBOARDING_PROGESS("ONBOARDING_PROGESS", 31),
        GAMES_LISTING("GAMES_LISTING", 32),
        SIMPLE_CTA_HEADING("SIMPLE_CTA_HEADING", 33),
        LISTING_VIDEOS("LISTING_VIDEOS", 34),
        SHARE_APP_NEW("SHARE_NEW", 35),
        COURSE_IMAGE_CAROUSEL_NEW("COURSE_IMAGE_CAROUSEL_NEW", 36),
        SAFETY_NET_CARD("SAFETY_ATTESTATION", 37),
        STATS_TILES_CARD("STATS_TILES", 38),
        UPCOMING_LIVE_CLASSES("CAROUSEL_CARDS_WITH_TEXT_4", 39),
        PURCHASE_COURSE_DESIGN_CARD("INFO_3", 40),
        MY_DOWNLOADS("MY_DOWNLOAD_FIXED", 41),
        PURCHASE_COURSE_DESIGN_CARD_NEW("INFO_4", 42),
        CAROUSEL_PURCHASE_CARD_V2("CAROUSEL_PURCHASE_CARD_V2", 43),
        COURSE_IMAGE_CAROUSEL_V2("COURSE_IMAGE_CAROUSEL_V2", 44),
        CAROUSEL_CATEGORIES_CARD("CAROUSEL_CATEGORIES_CARD", 45),
        STATS_TILES_CARD_V2("STATS_TILES_V2", 46),
        ACTION_CAROUSEL_V2("ACTION_CAROUSEL_V2", 47),
        SHARE_APP_NEW_V2("SHARE_NEW_V2", 48),
        RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW("INFO_5", 49),
        /**
         * The mixed-case "Announcement" suffix must be matched exactly by getInstance(String);
         * valueOfType accepts any case.
         */
        CAROUSEL_CARDS_WITH_TEXT_4_ANNOUNCEMENT("CAROUSEL_CARDS_WITH_TEXT_4_Announcement", 50),
        STATS_TILES_HORIZONTAL("STATS_TILES_HORIZONTAL", 51),
        COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG_V2("COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG_V2", 52),
        CONTENT_LISTING("CONTENT_LISTING", 53),
        /**
         * The only all-lowercase type. getInstance("MYSCHEDULE_CARD") returns NONE because it is
         * case-sensitive, while valueOfType("MYSCHEDULE_CARD") returns 54.
         */
        MYSCHEDULE_CARD("myschedule_card", 54),
        WEBVIEW_V2("WEBVIEW_V2", 55),
        BUY_NOW_PAYMENT_CARD("INFO_6", 56);


        /**
         * value holds the numeric id and type the string code. Neither field is final, but no
         * setter exists.
         */
        private int value;
        private String type;

        CardType(String type, int id) {
            this.value = id;
            this.type = type;
        }

        /**
         * Scans all 57 constants in declaration order and returns the first whose id matches. Ids
         * are unique, so at most one matches. An unknown id such as 99 yields NONE, and
         * getInstance(-1) reaches NONE by a direct match.
         */
        public static CardType getInstance(int id) {
            for (CardType cardType : CardType.values()) {
                if (cardType.getValue() == id) {
                    return cardType;
                }
            }
            return NONE;
        }

        /**
         * Matches the type string ignoring case and returns its id, e.g. valueOfType("webview")
         * gives 27. With null or an unknown string every equalsIgnoreCase call fails, so the
         * method returns -1, the same id NONE carries; valueOfType("none") also returns -1, by
         * matching NONE.
         */
        public static int valueOfType(String type) {

            for (CardType cardType : CardType.values()) {
                if (cardType.getType().equalsIgnoreCase(type)) {
                    return cardType.getValue();
                }
            }
            return -1;
        }

        public String getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match: getInstance("WEBVIEW") returns WEB_VIEW, but
         * getInstance("webview") returns NONE. A null argument compares unequal to every stored
         * type, so it also yields NONE rather than throwing.
         */
        public static CardType getInstance(String type) {
            for (CardType cardType : CardType.values()) {
                if (cardType.getType().equals(type)) {
                    return cardType;
                }
            }
            return NONE;
        }
    }

    public enum ViewMode {
        COUNT("count"),
        VIEW("view");

        private String value;

        ViewMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Codes start at 1, so each ordinal() is one less than its getValue().
     */
    public enum AttachmentMode {
        WITHOUT_ATTACHMENT(1),
        WITH_ATTACHMENT(2);

        private int value;

        AttachmentMode(int value2) {
            this.value = value2;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each code is the lowercase constant name, except LIVE, whose code is "liveClasses".
     */
    public enum CourseTab {
        OVERVIEW("overview"),
        CONTENT("content"),
        STUDENTS("students"),
        ANNOUNCEMENTS("announcements"),
        UPDATES("updates"),
        LIVE("liveClasses");

        private String value;

        CourseTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * STUDY_MATERIAL (7) is declared before LIVE_VIDEOS (6), so after VIDEOS the ordinal order and
     * the value order diverge. Use getValue() for the numeric code.
     */
    public enum BatchTab {
        ATTENDANCE(0),
        STUDENTS(1),
        ASSIGNMENTS(2),
        ANNOUNCEMENTS(3),
        TESTS(4),
        VIDEOS(5),
        STUDY_MATERIAL(7),
        LIVE_VIDEOS(6);

        private int value;

        BatchTab(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes start at 1, so ordinal() is one less than getValue() for all five, e.g. TEST has
     * ordinal 3 and value 4.
     */
    public enum ContentType {
        FOLDER(1),
        VIDEO(2),
        DOCUMENT(3),
        TEST(4),
        LIVE(5);

        private int value;

        ContentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * value is public and not final, so code elsewhere can read or reassign it directly as well as
     * through getValue(). CHATS carries "SCREEN_CHATS" while the other codes are lowercase words.
     */
    public enum BottomNavTab {
        BATCHES("batches"),
        HOME("home"),
        STORE("store"),
        CHATS("SCREEN_CHATS"),
        REPORTS("reports"),
        PROFILE("profile");

        public String value;

        BottomNavTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum RequestState {
        CURRENT("current"),
        REQUESTED("requested");

        private String value;

        RequestState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 3 follow declaration order.
     */
    public enum SortOrder {
        RECENT(0),
        NAME_ASC(1),
        NAME_DESC(2),
        LENGTH(3);

        private int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes are capitalised words, so exact comparisons must keep the leading capital.
     */
    public enum ReportSection {
        INFO("Info"),
        BATCHES("Batches"),
        COURSES("Courses"),
        PERFORMANCE("Performance"),
        PAYMENTS("Payments"),
        ASSIGNMENTS("Assignments");

        private String value;

        ReportSection(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * setValue replaces the string on the shared constant. After SortKey.NAME.setValue("x"), every
     * later NAME.getValue() anywhere in the process returns "x".
     */
    public enum SortKey {
        NAME("name"),
        CREATED_AT("createdAt"),
        TITLE("title");

        private String value;

        SortKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum PaymentResponsibility {

        /**
         * Labels are resolved through ValmeraApplication.context once, at class initialisation, so context
         * must be usable by then. The stored name does not change with a later locale change
         * unless setName is called.
         */
        BY_STUDENT(ValmeraApplication.context.getString(R.string.by_student), 0),
        /**
         * BY_TUTOR's index field is 1. The static lookups below use their own written-out numbers
         * rather than this field.
         */
        BY_TUTOR(ValmeraApplication.context.getString(R.string.by_tutor), 1);

        private String name;

        private int index;

        PaymentResponsibility(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Maps 0 to BY_TUTOR and 1 to BY_STUDENT; any other number, such as -1 or 5, also yields
         * BY_TUTOR. It never returns null.
         */
        public static PaymentResponsibility findStatusByValue(int index) {
            if (index == 0) return BY_TUTOR;
            if (index == 1) return BY_STUDENT;

            return BY_TUTOR;
        }

        /**
         * BY_STUDENT gives 1, and BY_TUTOR or null gives 0. findStatusByValue(findValueByType(x))
         * therefore returns x for both constants.
         */
        public static int findValueByType(PaymentResponsibility paymentModeType) {
            if (paymentModeType == BY_STUDENT) {
                return 1;
            }
            return 0;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        /**
         * Changes the index on the shared constant for every caller. The two static lookups do not
         * read index, so they are unaffected.
         */
        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the label, so string concatenation and any widget that renders items through
         * toString show the localised text. name() and valueOf still use BY_STUDENT and BY_TUTOR.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public enum InstallmentChoice {
        /**
         * Same rule as PaymentResponsibility: the labels are read once during class initialisation
         * and need ValmeraApplication.context to be non-null at that moment.
         */
        FIRST(ValmeraApplication.context.getString(R.string.first_installment), 0),
        /**
         * As with PaymentResponsibility, the label is captured once from string resources and can
         * later be replaced only through setName.
         */
        LAST(ValmeraApplication.context.getString(R.string.all_installments), 1);

        private String name;

        private int index;

        InstallmentChoice(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the label rather than FIRST or LAST, so the displayed text follows setName while
         * valueOf still needs the constant name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Labels here are fixed English strings, not resources, so this enum needs no context during
     * initialisation.
     */
    public enum ActiveStatus {

        ACTIVE("Active", 0),
        INACTIVE("Inactive", 1);

        private String name;

        private int index;

        ActiveStatus(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Maps 0 to INACTIVE and 1 to ACTIVE; any other number also yields INACTIVE. It never
         * returns null and does not read the index field.
         */
        public static ActiveStatus findStatusByValue(int index) {
            if (index == 0) return INACTIVE;
            if (index == 1) return ACTIVE;

            return INACTIVE;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * setValue rewrites the code on the shared constant; a later getValue() from any caller sees
     * the new string.
     */
    public enum MemberRole {
        IS_OWNER("isOwner"),
        IS_CO_OWNER("isCoowner"),
        CAN_MANAGE_STUDENTS("canManageStudents");

        private String value;

        MemberRole(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Each label is read from ValmeraApplication.context when this enum initialises, so the
     * context must be non-null before PaymentMode is first used. The second argument is the fixed
     * code, e.g. "cash" for CASH.
     */
    public enum PaymentMode {
        CARD(ValmeraApplication.context.getString(R.string.card), "card"),
        CASH(ValmeraApplication.context.getString(R.string.cash), "cash"),
        CHEQUE(ValmeraApplication.context.getString(R.string.cheque), "cheque"),
        OTHERS(ValmeraApplication.context.getString(R.string.others), "others"),
        DD(ValmeraApplication.context.getString(R.string.demand_draft), "dd");

        private String name;

        private String value;

        PaymentMode(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Compares the argument with each stored label, ignoring case, and returns the first match
         * or null. Labels come from resources, so a name in another language, or one changed by
         * setName, may not match; a null argument also returns null.
         */
        public static PaymentMode valueOfName(String name) {
            for (PaymentMode paymentMode : PaymentMode.values()) {
                if (paymentMode.getName().equalsIgnoreCase(name)) {
                    return paymentMode;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * setValue changes the code on the shared constant for every caller.
     */
    public enum PaymentStatus {
        UNPAID("unpaid"),
        UPCOMING("upcoming"),
        PAID("paid");

        private String value;

        PaymentStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Every code equals its constant name, so valueOf would find the same constants. valueOfType
     * differs by returning null instead of throwing on an unknown or null string.
     */
    public enum AppLifecycleEvent {
        BACKGROUND("BACKGROUND"),
        QUIT("QUIT"),
        FORCE_QUIT("FORCE_QUIT"),
        FOREGROUND("FOREGROUND"),
        RELOAD_NATIVE_SCREEN("RELOAD_NATIVE_SCREEN");

        private String value;

        AppLifecycleEvent(String value) {
            this.value = value;
        }

        /**
         * Case-sensitive scan: valueOfType("background") returns null, while "BACKGROUND" returns
         * BACKGROUND.
         */
        public static AppLifecycleEvent valueOfType(String type) {
            for (AppLifecycleEvent event : AppLifecycleEvent.values()) {
                if (event.getValue().equals(type)) {
                    return event;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    public enum TestScreen {
        INSTRUCTIONS("INSTRUCTIONS"),
        TEST("TEST"),
        REPORT("REPORT"),
        SOLUTIONS("SOLUTIONS"),
        TEST_LISTING_SCREEN("TEST_LISTING_SCREEN");

        private String value;

        TestScreen(String value) {
            this.value = value;
        }

        /**
         * Case-sensitive scan over the codes: an unknown, differently cased or null string returns
         * null rather than throwing.
         */
        public static TestScreen valueOfState(String value) {
            for (TestScreen state : TestScreen.values()) {
                if (state.getValue().equals(value)) {
                    return state;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Labels are read from ValmeraApplication.context when this enum initialises, so the context
     * must be set before TriggerType is first used.
     */
    public enum TriggerType {

        DATE_OF_JOINING("DATE_OF_JOINING", ValmeraApplication.context.getString(R.string.doj)),
        NUMBER_OF_DAYS_AFTER_DOJ("NUMBER_OF_DAYS_AFTER_DOJ", ValmeraApplication.context.getString(R.string.doj_days)),
        NUMBER_OF_MONTHS_AFTER_DOJ("NUMBER_OF_MONTHS_AFTER_DOJ", ValmeraApplication.context.getString(R.string.doj_months));

        private String value;

        private String name;

        TriggerType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Matches on the code, not on the label: valueOfTrigger("DATE_OF_JOINING") returns
         * DATE_OF_JOINING, while passing the displayed label returns null.
         */
        public static TriggerType valueOfTrigger(String trigger) {
            for (TriggerType triggerType : TriggerType.values()) {
                if (triggerType.getValue().equals(trigger)) {
                    return triggerType;
                }
            }

            return null;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum AppUpdateState {

        UPDATE_MODE("UPDATE_MODE"),
        INTERRUPTION("INTERRUPTION"),
        SOMETHING_WENT_WRONG("SOMETHING_WENT_WRONG");


        private String value;

        AppUpdateState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * S_C_GST's label "CGST + SGST" is a fixed string with spaces and a plus sign, not a resource.
     */
    public enum GstType {

        S_C_GST("CGST + SGST", 0),
        IGST("IGST", 1);

        private String name;
        private int value;

        GstType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Scans by each constant's current value and returns null for any number not held, e.g.
         * valueOfGST(2). Because setValue can change a constant's number, later lookups follow the
         * changed value.
         */
        public static GstType valueOfGST(int value) {
            for (GstType gstType : GstType.values()) {
                if (gstType.getValue() == value) {
                    return gstType;
                }
            }

            return null;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum TaxType {
        NO_TAX("Tax amount", 0),
        FEES_INCLUDING_TAX("Tax amount(inc.)", 1),
        FEES_EXCLUDING_TAX("Tax amount(excl.)", 2);

        private String name;
        private int value;

        TaxType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Same scan as valueOfGST: valueOfTax(3) returns null, and the result follows any value
         * changed through setValue.
         */
        public static TaxType valueOfTax(int value) {
            for (TaxType taxType : TaxType.values()) {
                if (taxType.getValue() == value) {
                    return taxType;
                }
            }

            return null;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * Labels are read from ValmeraApplication.context when this enum initialises. RECENTLY_ADDED's
     * code "createdAt" is the same string used by DateSortField.CREATED_AT and SortKey.CREATED_AT.
     */
    public enum LeadSortOption {
        RECENTLY_ADDED("createdAt", ValmeraApplication.context.getString(R.string.recently_added)),
        LATEST_MODIFIED("modifiedAt", ValmeraApplication.context.getString(R.string.latest_modified)),
        FOLLOWUP_DATE_TIME("followUpAt", ValmeraApplication.context.getString(R.string.followup_date_and_time));


        private String value;

        private String name;

        LeadSortOption(String value, String name) {
            this.value = value;
            this.name = name;
        }


        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Numbers run from SUNDAY 0 to SATURDAY 6, one less than java.util.Calendar's constants
     * (Calendar.SUNDAY is 1), and unlike java.time.DayOfWeek, where MONDAY is 1 and SUNDAY is 7.
     * Convert explicitly when mixing them, and note that the simple name clashes with
     * java.time.DayOfWeek in imports.
     */
    public enum DayOfWeek {
        SUNDAY(0),
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(3),
        THURSDAY(4),
        FRIDAY(5),
        SATURDAY(6);

        private int dayNumber;


        DayOfWeek(int dayNumber) {
            this.dayNumber = dayNumber;
        }

        public int getDayNumber() {
            return dayNumber;
        }


        public void setDayNumber(int dayNumber) {
            this.dayNumber = dayNumber;
        }
    }

    /**
     * The constants are mixed-case and each value equals its name, so getValue() and name() return
     * the same string.
     */
    public enum CourseHierarchyLevel {
        Course("Course"),
        Subject("Subject"),
        Faculty("Faculty"),
        Category("Category"),
        Structure("Structure");

        private String value;

        CourseHierarchyLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The numeric codes skip 3, and TB_CMS is 4. toString returns labels, some of which differ
     * from the constant names.
     */
    public enum TestSource {
        OFFLINE(0),
        PRO_PROFS(1),
        CLP_CMS(2),
        TB_CMS(4),
        DIY_CLASS_TEST(5);

        private int value;

        TestSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns a label per code. 0, and any code not listed, fall to "Offline", and PRO_PROFS
         * shows "ProProfs". valueOf needs the constant name, so valueOf(PRO_PROFS.toString())
         * throws IllegalArgumentException.
         */
        @Override
        public String toString() {
            switch (value) {
                case 1:
                    return "ProProfs";
                case 2:
                    return "CLP_CMS";
                case 4:
                    return "TB_CMS";
                case 5:
                    return "DIY_CLASS_TEST";
                default:
                    return "Offline";
            }

        }
    }

    /**
     * The constants are mixed-case; TestMode.Offline has value 2, while TestSource.OFFLINE is 0.
     */
    public enum TestMode {
        Online(1),
        Offline(2),
        Practice(3),
        Subjective(4);

        private final int value;

        TestMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Display labels do not always follow the constant: Offline (2) shows "Class Test".
         */
        public String toDisplayString() {
            switch (value) {
                case 1:
                    return "Online Test";
                case 2:
                    return "Class Test";
                case 3:
                    return "Practice Test";
                case 4:
                    return "Subjective Test";
                default:
                    return "Subjective Test";
            }
        }

        /**
         * For all four constants this returns the same string as name(), so valueOf(toString())
         * round-trips.
         */
        @Override
        public String toString() {
            switch (value) {
                case 1:
                    return "Online";
                case 2:
                    return "Offline";
                case 3:
                    return "Practice";
                case 4:
                    return "Subjective";
                default:
                    return "Subjective";
            }
        }

    }

    /**
     * setValue replaces the code on the shared constant for every caller.
     */
    public enum NotificationType {
        NEW_MESSAGE("NEW_MESSAGE"),
        NEW_PUSH("NEW_PUSH"),
        BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"),
        BATCH_ATTENDANCE("BATCH_ATTENDANCE"),
        CLASS_FEEDBACK("CLASS_FEEDBACK"),
        TEST_MARKS("TEST_MARKS"),
        OFFLINE_PAY("OFFLINE_PAY"),
        BATCH_TEST("BATCH_TEST"),
        BATCH_TIMING("BATCH_TIMING"),
        RESOURCE_ADDED("RESOURCE_ADDED");


        private String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * SMS_REMINDER's code is "TUTOR_SMS_REMINDER", so a name-based valueOf will not match that
     * code. The other six codes equal their names.
     */
    public enum AdminNotificationType {
        BATCH_REQUEST("BATCH_REQUEST"),
        PREMIUM_EXPIRY_REMIND("PREMIUM_EXPIRY_REMIND"),
        NEW_SIGN_UP("NEW_SIGN_UP"),
        FEES_PAID_ONLINE("FEES_PAID_ONLINE"),
        SMS_REMINDER("TUTOR_SMS_REMINDER"),
        HELP_SUPPORT("HELP_SUPPORT"),
        HELP_SUPPORT_CHAT("HELP_SUPPORT_CHAT");


        private String value;

        AdminNotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The abbreviations are fixed English strings, not localised. setDayString changes the shared
     * constant for every caller.
     */
    public enum DayShortName {
        SUNDAY("Sun"),
        MONDAY("Mon"),
        TUESDAY("Tue"),
        WEDNESDAY("Wed"),
        THURSDAY("Thu"),
        FRIDAY("Fri"),
        SATURDAY("Sat");

        private String dayString;

        DayShortName(String dayString) {
            this.dayString = dayString;
        }

        public String getDayString() {
            return dayString;
        }

        public void setDayString(String dayString) {
            this.dayString = dayString;
        }
    }

    /**
     * Carries the same "add" and "delete" strings as ItemAction; the two types are matched only by
     * string.
     */
    public enum ChangeAction {
        ADD("add"),
        DELETE("delete");

        private String updateStatus;

        ChangeAction(String updateStatus) {
            this.updateStatus = updateStatus;
        }

        public String getUpdateStatus() {
            return updateStatus;
        }

        public void setUpdateStatus(String updateStatus) {
            this.updateStatus = updateStatus;
        }
    }

    /**
     * Codes start at 1, so no action has code 0.
     */
    public enum JoinRequestAction {
        ACCEPT_TUTOR(1),
        REJECT_TUTOR(2),
        REJECT_STUDENT(3);

        private int value;

        JoinRequestAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * STUDY_GROUP jumps to 8 while its ordinal is 3; lookups must use getValue().
     */
    public enum CourseType {
        BATCH(1),
        INDIVIDUAL(2),
        ONLINE_COURSE(3),
        STUDY_GROUP(8);

        private int value;

        CourseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PaymentGateway {
        RAZORPAY("rzp"),
        TAZAPAY("tzp"),
        WALLET("wallet"),
        RAPIDPAY("rpd");

        private String value;

        PaymentGateway(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * IFSC_CODE's code is "ifsc_Code" with a capital C, unlike the all-lowercase codes beside it,
     * so exact string matches must keep that case.
     */
    public enum BankDetailField {
        EMAIL("email"),
        BENEFICIARY_NAME("beneficiary_name"),
        IFSC_CODE("ifsc_Code"),
        ACCOUNT_NUMBER("account_number"),
        AADHAR_NUMBER("aadhar_number"),
        PAN_NUMBER("pan_number"),
        NEW_EMAIL_ID("new_email_id"),
        RELATIONSHIP_WITH_BENEFICIARY("relationship_with_beneficiary"),
        REASON_OF_CHANGE("reason_of_change");

        private String value;

        BankDetailField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum CallerIdProvider {
        DEFAULT("default"),
        TRUECALLER("truecaller");

        private String value;

        CallerIdProvider(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Every code equals its constant name except DROP_DOWN, whose code is "DROPDOWN".
     */
    public enum FormFieldType {
        DOCUMENT_UPLOAD("DOCUMENT_UPLOAD"),
        MOBILE("MOBILE"),
        DROP_DOWN("DROPDOWN"),
        SMS("SMS"),
        CHAT("CHAT"),
        DATE("DATE"),
        RADIO("RADIO"),
        NUMBER("NUMBER"),
        EMAIL("EMAIL"),
        PERCENT("PERCENT"),
        TEXT("TEXT"),
        WARD("WARD"),
        PARENT("PARENT"),
        STUDENT("STUDENT"),
        URL_LINK("URL_LINK");

        private String value;

        FormFieldType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Codes start at 1, so each ordinal() is one less than its getValue().
     */
    public enum ChatType {
        ONE_2_ONE(1),
        GROUP(2),
        BROADCAST(3);

        private int value;

        ChatType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 3 follow declaration order, from GUEST 0 to TUTOR 3.
     */
    public enum UserRole {
        GUEST(0),
        STUDENT(1),
        PARENT(2),
        TUTOR(3);

        private int value;

        UserRole(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Every code equals its constant name, so valueOf(code) returns the same constant.
     */
    public enum TutorPermission {
        ADD_STUDENT("ADD_STUDENT"),
        ASSIGN_TEST("ASSIGN_TEST"),
        ADD_ASSIGNMENT("ADD_ASSIGNMENT"),
        MAKE_ANNOUNCEMENT("MAKE_ANNOUNCEMENT"),
        MARK_ATTENDANCE("MARK_ATTENDANCE"),
        ADD_BATCH_MATERIAL("ADD_BATCH_MATERIAL"),
        BATCH_SETTINGS("BATCH_SETTINGS"),
        ADD_TIMETABLE_EVENT("ADD_TIMETABLE_EVENT"),
        STORE_BOTTOM("STORE_BOTTOM"),
        STORE_CENTER("STORE_CENTER"),
        CHAT("CHAT"),
        PAYMENTS("PAYMENTS"),
        ENQUIRY("ENQUIRY"),
        APP_DOWNLOADS("APP_DOWNLOADS"),
        HOME_CENTER("HOME_CENTER"),
        HOME_BOTTOM("HOME_BOTTOM"),
        NOTIFICATION_CENTER("NOTIFICATION_CENTER"),
        NOTIFICATION_BOTTOM("NOTIFICATION_BOTTOM"),
        FEE_PAYMENT("FEE_PAYMENT");


        private String value;

        TutorPermission(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ContactChannel {
        MOBILE(0),
        EMAIL(1),
        BOTH(2);

        private final int value;

        ContactChannel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * YES (1) is declared first, then NO (0) and INVALID (-1), so ordinal() and getValue() differ
     * for each. defaultState and the two yes/no interfaces above read these values.
     */
    public enum TriState {
        YES(1),
        NO(0),
        INVALID(-1);

        private final int value;

        TriState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ProductScope.COURSE is 4 but ScopeLevel.COURSE is 2; BATCH is 3 in both. The two enums
     * cannot be converted into each other by number alone.
     */
    public enum ProductScope {
        BATCH(3),
        COURSE(4);

        private int value;

        ProductScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 1 to 4 follow declaration order, so each ordinal() is one less than its getValue().
     */
    public enum ScopeLevel {
        ORG(1),
        COURSE(2),
        BATCH(3),
        MULTIPLE_COURSE(4);

        private int value;

        ScopeLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0 and 1 follow declaration order, so getType() equals ordinal().
     */
    public enum LoginMode {
        MODE_LOGGED_OUT(0),
        MODE_LOGGED_IN(1);

        private final int mType;

        LoginMode(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }
}
