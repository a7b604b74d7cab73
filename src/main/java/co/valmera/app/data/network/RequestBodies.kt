/*
 * Builds Gson JsonObject request bodies from form fields, one function per form, each putting its
 * arguments under fixed JSON keys; the functions keep no state, so they can be called in any
 * order.
 */
package co.valmera.app.data.network

import com.google.gson.JsonObject

/** JSON bodies of the lead and KYC forms. */
object RequestBodies {

    /**
     * Every key is always written: a null argument becomes a JSON null rather than a missing key,
     * because Gson's addProperty stores JsonNull for null values.
     */
    fun leadFormBody(courseId: Int?, name: String?, mobile: String?, email: String?, city: String?) = JsonObject().apply {
        addProperty("courseId", courseId)
        addProperty("name", name)
        addProperty("mobile", mobile)
        addProperty("email", email)
        addProperty("city", city)
    }

    fun leadDetailsBody(caretakerOrTutorId: Int?, totalLearners: String?, mobile: String?, name: String?, packageName: String?) =
        JsonObject().apply {
            // The caretakerOrTutorId argument goes out under the key tutorId; every other key
            // matches its parameter name.
            addProperty("tutorId", caretakerOrTutorId)
            addProperty("totalLearners", totalLearners)
            addProperty("mobile", mobile)
            addProperty("name", name)
            addProperty("packageName", packageName)
        }

    fun detailsFormBody(kycType: Int?, idProof: Int?, addressProof: Int?, bankProof: Int?, gstProof: Int?, panProof: Int?,
                        accountNumber: String?, ifsc: String?) = JsonObject().apply {
        addProperty("kycType", kycType)
        addProperty("idProof", idProof)
        addProperty("addressProof", addressProof)
        addProperty("bankProof", bankProof)
        addProperty("gstProof", gstProof)
        addProperty("panProof", panProof)
        addProperty("accountNumber", accountNumber)
        addProperty("ifsc", ifsc)
    }
}
