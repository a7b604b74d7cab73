package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.JsonElement;

import java.util.ArrayList;

import co.valmera.app.data.model.jwplayer.HelpVideoData;

/**
 * The organisation's settings as the backend sends them. Flags (is*, enabled, restrict...) are 0 or 1; dates are
 * epoch milliseconds as text; countryCode is the ISO code ("IN"), countryISO the dial code ("91").
 */
public class OrganizationDetails {

    private Integer isInternational;
    private String countryISO;
    private Integer saveUserInfoType;
    private String mobileRegex;
    private HelpAndSupport helpAndSupport;
    private Integer isPaymentEnabled;
    private Integer isStoreEnabled;
    private Integer isGroupStudyEnabled;
    private ArrayList<HelpVideoData> helpVideos;
    private String youtubeKey;
    private Integer isWatermarkActive;
    /** The image the players lay over videos as a watermark. */
    private String isWatermarkImg;
    private Integer totalStudents;
    private String orgCreatedDate;
    private Integer totalSignedUp;
    private Integer totalStudyMaterial;
    private String appUsageStartDate;
    private String youtubeHtml;
    private Integer isWebSocketEnabled;
    private String facebookAppId;
    private String facebookClientToken;
    private Integer restrictScreenCast;
    private String currencySymbol;
    private Integer isInternationalFormat;
    private Integer isPostfix;
    private String appIconUrl;
    private String orgName;
    private JsonElement contactUs;
    private Integer sendSmsEnabled;
    private Integer isNewStoreUI;
    private Integer newLoader;
    private Integer isWebStoreEnabled;
    private String webStoreUrl;
    private String orgAppColor;
    private String imgMarketing;
    private Integer isDiy;
    private Integer buildType;
    private String practiceTestTagMsg;
    private Integer isActiveSubscriber;
    private Integer isGenericShare;
    private Integer newLiveServiceEnabled;
    private Integer offlineDeletionOnLogout;
    private Integer offlineCheckMaxHours;
    private Integer canAssignLiveClass;
    private Integer isCourseMultipleValidityEnabled;
    private Integer allowExceedsCapabilitiesExo;
    private String countryCode;
    private String defaultLanguage;
    private Integer isBatchesEnabled;
    private Integer isEnquiryEnabled;
    private String latestApkVersion;
    private String apkURL;
    private Integer isForceUpdateAPKEnabled;
    private Integer isCalendarTimingsEnabled;

    public Integer getIsInternational() {
        return isInternational;
    }

    public Integer getIsPaymentEnabled() {
        return isPaymentEnabled;
    }

    public Integer getIsStoreEnabled() {
        return isStoreEnabled;
    }

    public Integer getIsGroupStudyEnabled() {
        return isGroupStudyEnabled;
    }

    public ArrayList<HelpVideoData> getHelpVideos() {
        return helpVideos;
    }

    public String getYoutubeKey() {
        return youtubeKey;
    }

    public Integer getIsWatermarkActive() {
        return isWatermarkActive;
    }

    public String getIsWatermarkImg() {
        return isWatermarkImg;
    }

    public Integer getTotalStudents() {
        return totalStudents;
    }

    public String getOrgCreatedDate() {
        return orgCreatedDate;
    }

    public Integer getTotalSignedUp() {
        return totalSignedUp;
    }

    public Integer getTotalStudyMaterial() {
        return totalStudyMaterial;
    }

    public String getAppUsageStartDate() {
        return appUsageStartDate;
    }

    public String getYoutubeHtml() {
        return youtubeHtml;
    }

    public Integer getIsWebSocketEnabled() {
        return isWebSocketEnabled;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getFacebookClientToken() {
        return facebookClientToken;
    }

    public Integer getRestrictScreenCast() {
        return restrictScreenCast;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public Integer getIsInternationalFormat() {
        return isInternationalFormat;
    }

    public Integer getIsPostfix() {
        return isPostfix;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getOrgName() {
        return orgName;
    }

    public JsonElement getContactUs() {
        return contactUs;
    }

    public Integer getSendSmsEnabled() {
        return sendSmsEnabled;
    }

    public Integer getIsNewStoreUI() {
        return isNewStoreUI;
    }

    public Integer getNewLoader() {
        return newLoader;
    }

    public Integer getIsWebStoreEnabled() {
        return isWebStoreEnabled;
    }

    public String getWebStoreUrl() {
        return webStoreUrl;
    }

    public String getOrgAppColor() {
        return orgAppColor;
    }

    public String getImgMarketing() {
        return imgMarketing;
    }

    public Integer getIsDiy() {
        return isDiy;
    }

    public Integer getBuildType() {
        return buildType;
    }

    public Integer getIsActiveSubscriber() {
        return isActiveSubscriber;
    }

    public Integer getIsGenericShare() {
        return isGenericShare;
    }

    public Integer getNewLiveServiceEnabled() {
        return newLiveServiceEnabled;
    }

    public Integer getOfflineDeletionOnLogout() {
        return offlineDeletionOnLogout;
    }

    public Integer getOfflineCheckMaxHours() {
        return offlineCheckMaxHours;
    }

    public Integer getCanAssignLiveClass() {
        return canAssignLiveClass;
    }

    public Integer getIsCourseMultipleValidityEnabled() {
        return isCourseMultipleValidityEnabled;
    }

    public Integer getAllowExceedsCapabilitiesExo() {
        return allowExceedsCapabilitiesExo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public Integer getIsBatchesEnabled() {
        return isBatchesEnabled;
    }

    public Integer getIsEnquiryEnabled() {
        return isEnquiryEnabled;
    }

    public String getLatestApkVersion() {
        return latestApkVersion;
    }

    public String getApkURL() {
        return apkURL;
    }

    public Integer getIsForceUpdateAPKEnabled() {
        return isForceUpdateAPKEnabled;
    }

    /** Shown under the practice test option when the organisation sets it. */
    public String getPracticeTestTagMsg() {
        return practiceTestTagMsg;
    }

    public String getCountryISO() {
        return countryISO;
    }

    /** Which contact fields a new user is saved with: AppConstants.ContactChannel MOBILE, EMAIL or BOTH. */
    public Integer getSaveUserInfoType() {
        return saveUserInfoType;
    }

    public String getMobileRegex() {
        return mobileRegex;
    }

    public HelpAndSupport getHelpAndSupport() {
        return helpAndSupport;
    }

    /** Where the organisation's help and support lives; deeplink is absent when it has none. */
    public static class HelpAndSupport {

        private JsonElement deeplink;

        public JsonElement getDeeplink() {
            return deeplink;
        }
    }

    /** 1 when the organisation's timetable is a calendar of classes (one-time classes, class ids). */
    public Integer getIsCalendarTimingsEnabled() {
        return isCalendarTimingsEnabled;
    }

    /** 1 when SMS credits are priced per use, so the recharge screen estimates how long they last. */
    private Integer isSmsCostEnabled;

    public Integer getIsSmsCostEnabled() {
        return isSmsCostEnabled;
    }

    private Integer isWhatsAppEnabled;
    private Integer isResourcesEnabled;

    private Integer isTagsEnabled;

    /** 1 when resources can carry the organisation's tags. */
    public Integer getIsTagsEnabled() {
        return isTagsEnabled;
    }

    /** 1 when batches have a videos (resources) tab. */
    public Integer getIsResourcesEnabled() {
        return isResourcesEnabled;
    }

    /** 1 when students may be invited over WhatsApp. */
    public Integer getIsWhatsAppEnabled() {
        return isWhatsAppEnabled;
    }

    private java.util.ArrayList<co.valmera.app.data.model.drawer.DrawerOptionsModel> drawerOptions;
    private String flyyOrgKeys;

    /** The drawer's rows, in order. */
    public java.util.ArrayList<co.valmera.app.data.model.drawer.DrawerOptionsModel> getDrawerOptions() {
        return drawerOptions;
    }

    /** The organisation's rewards (Flyy) keys, when it has the rewards programme. */
    public String getFlyyOrgKeys() {
        return flyyOrgKeys;
    }

    private Integer surveyEnabled;
    private String appUrl;
    private Integer isShareOnFacebookVisible;
    private String weCategory;
    private String weCohort;
    private Boolean weIsBlacklisted;
    private Boolean weIsStore;
    private Boolean weIsSale;

    public Integer getSurveyEnabled() {
        return surveyEnabled;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public Integer getIsShareOnFacebookVisible() {
        return isShareOnFacebookVisible;
    }

    /** The user's analytics segment (WebEngage): category, cohort and flags. */
    public String getWeCategory() {
        return weCategory;
    }

    public String getWeCohort() {
        return weCohort;
    }

    public Boolean getWeIsBlacklisted() {
        return weIsBlacklisted;
    }

    public Boolean getWeIsStore() {
        return weIsStore;
    }

    public Boolean getWeIsSale() {
        return weIsSale;
    }

    private String privacyPolicyUrl;

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /** 1 when the organisation's tutors may pay for credits from a wallet. */
    private Integer isWalletEnabled;

    public Integer getIsWalletEnabled() {
        return isWalletEnabled;
    }

    /** YES when a homework may be given a start date and time. */
    private Integer homeworkStartDateEnabled;
    /** YES when a tutor may record a voice note for a homework. */
    private Integer homeworkRecordingEnabled;

    public Integer getHomeworkStartDateEnabled() {
        return homeworkStartDateEnabled;
    }

    public Integer getHomeworkRecordingEnabled() {
        return homeworkRecordingEnabled;
    }

    /** 1 when the organisation's tutors have the grow (marketing videos) tab. */
    private Integer isGrowEnabled;

    public Integer getIsGrowEnabled() {
        return isGrowEnabled;
    }
}
