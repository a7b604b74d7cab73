package co.valmera.app.data.model.common

/** {"data": [...]}: full-screen announcements (roadblocks) to show once per category. */
class InAppRoadblockResponseModel {
    var data: ArrayList<Roadblock>? = null

    class Roadblock {
        var roadblockCategoryId: Int? = null
        var creative: String? = null
        var deeplink: co.valmera.app.data.model.common.deeplink.DeeplinkModel? = null
    }
}
