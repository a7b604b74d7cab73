package co.valmera.app.data.model.bundlerecommendation

/** The gateways of a checkout: the user picks a method when [Response.showModal] is set, else the default gateway is used. */
class GatewaysPayloadData {
    var response: Response? = null

    class Response {
        var showModal: Int? = null
        var defaultGatewayCode: String? = null
        var methods: ArrayList<GatewayMethodModel>? = null
    }
}
