package co.valmera.app.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import javax.inject.Inject

/** Phone numbers as the backend takes them. */
class NumberUtils @Inject constructor() {

    /**
     * (true, national digits) when [number] is a valid number of the organisation's country (its ISO region
     * [countryCode], e.g. "IN", else the region of its dial code [countryISO], e.g. "91"; a number written with +code
     * is read as such), else (false, number).
     */
    fun formatNumber(number: String, countryCode: String?, countryISO: String?): Pair<Boolean, String> {
        val util = PhoneNumberUtil.getInstance()
        return try {
            val parsed = util.parse(number, countryCode?.uppercase() ?: util.getRegionCodeForCountryCode(countryISO?.trim('+')?.toIntOrNull() ?: 0))
            if (util.isValidNumber(parsed)) Pair(true, parsed.nationalNumber.toString()) else Pair(false, number)
        } catch (e: NumberParseException) {
            Pair(false, number)
        }
    }
}
