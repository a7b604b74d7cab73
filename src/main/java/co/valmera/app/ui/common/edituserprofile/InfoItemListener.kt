package co.valmera.app.ui.common.edituserprofile

import co.valmera.app.data.model.studentprofile.info.InfoItemModel

/** Told by [InfoItemAdapter] when a field of the edited section changes or a file row is used. */
interface InfoItemListener {
    fun onInfoItemChanged(position: Int, item: InfoItemModel, isClearAdapter: Boolean)
    fun onPaymentGatewaySelected(selectedPaymentGatewayKey: String)
    fun onFileUploadClick(item: InfoItemModel)
    fun clearFileItem(position: Int)
}
