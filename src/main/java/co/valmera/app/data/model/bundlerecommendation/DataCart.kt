package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** An order created for a checkout: the gateway that takes the payment and what it needs. */
class DataCart {
    var orderId: String? = null
    var gatewayCode: String? = null
    var gatewayOrderId: String? = null
    var gatewayKey: String? = null
    var gatewayNotes: String? = null
    var prefillData: String? = null
    var gatewayConfig: String? = null
    var gatewayTimeout: Int? = null
    var completeUrl: String? = null
    var errorUrl: String? = null
    var deepLink: DeeplinkModel? = null
}
