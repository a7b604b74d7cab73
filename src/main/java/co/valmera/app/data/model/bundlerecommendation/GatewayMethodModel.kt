package co.valmera.app.data.model.bundlerecommendation

/** A payment method the user can pick, with the gateway that serves it. */
class GatewayMethodModel {
    var name: String? = null
    var gatewayCode: String? = null
    var methodCode: String? = null
}
