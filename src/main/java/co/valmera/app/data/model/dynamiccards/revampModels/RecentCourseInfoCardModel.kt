package co.valmera.app.data.model.dynamiccards.revampModels

/** The course a checkout card sells: its ids, price and coupon, as the card's deeplink carries them. */
class RecentCourseInfoCardModel {
    var courseName: String? = null
    var courseList: ArrayList<Int>? = null
    var courseStringArray: String? = null
    var currentAmount: Double? = null
    var couponCode: String? = null
    var isCouponApplied: Int? = null
    var installmentId: Int? = null
    var deliveryAddressId: Int? = null
    var returnUrl: String? = null
}
