package co.valmera.app.data.model.videostore.overview

/** The answer to applying a coupon: its redemption, or the errors that refused it. */
class CourseCouponApplyModel {
    var data: Data? = null
    var errors: ArrayList<Error>? = null

    class Data {
        var redemptionId: String? = null
    }

    class Error {
        var message: String? = null
    }
}
