package co.valmera.app.data.model.dynamiccards.revampModels

/** {"data": {...}}: one card of the home, such as the sticky card of the course last looked at. */
class DynamicCardCommonResponseModel {
    var data: DynamicCardCommonDataModel? = null
}
