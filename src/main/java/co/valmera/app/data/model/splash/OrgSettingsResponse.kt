/*
 * Holds the organisation's login settings as mutable Kotlin properties, all with initial values,
 * so a fresh object is usable before any field is set.
 */
package co.valmera.app.data.model.splash

/** {"data": {...}}: the organisation's login settings. The flags are 0/1. */
class OrgSettingsResponse {

    var data: OrgSettings? = null

    class OrgSettings {
        var countryISO: String? = null
        var creditsExhausted: Boolean = false
        var loginType: Int = 0
        var toShowAlternateOption: Int = 0
        var guestLoginEnabled: Int = 0
        var parentLoginAvailable: Int = 0
        var mobileVerificationRequired: Int = 0
        var retryViaCallEnabled: Int = 0
        var deviceCountry: String? = null
        /**
         * isManualOTP starts at 1 while every other Int flag starts at 0; Java sees its getter as
         * isManualOTP().
         */
        var isManualOTP: Int = 1
        var isSingleImageEnabled: Int = 0
        var isTruecallerEnabled: Int = 0
        var renderUIForOTPLess: Int = 0
        var mobileRegex: String? = null
        var retryOtpCount: Int = 0
        var loginText: String? = null
        var otpDescriptionForMobile: String? = null
        var otpDescriptionForEmail: String? = null
        var otpHeading: String? = null

        /**
         * Read-only aliases that return the same stored Int as the var they name; they hold no
         * state of their own.
         */
        val isParentLoginAvailable: Int get() = parentLoginAvailable
        val isRetryViaCallEnabled: Int get() = retryViaCallEnabled
        val isMobileVerificationRequired: Int get() = mobileVerificationRequired
    }
}
