/*
 * Shows a roadblock's bitmap as a full-screen ImageView; a tap opens the roadblock's deeplink, if
 * it has one, and closes the dialog. newInstance records the category as shown through DataManager
 * when the dialog is built, before it is displayed. The roadblock and bitmap live only in fields,
 * so an instance the framework recreates has no bitmap and closes itself.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.utils.DeeplinkNavigator

/** A roadblock: its picture over the whole screen; a tap opens its link. Once shown, its category is not shown again. */
class FullScreenDialog : DialogFragment() {

    private var roadblock: InAppRoadblockResponseModel.Roadblock? = null
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A null bitmap means the fields were not filled by newInstance, as after recreation, so
        // there is nothing to show.
        if (bitmap == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            setImageBitmap(bitmap)
            setOnClickListener {
                roadblock?.deeplink?.let { DeeplinkNavigator.openDeeplink(requireContext(), it) }
                dismiss()
            }
        }

    companion object {
        fun newInstance(roadblock: InAppRoadblockResponseModel.Roadblock, bitmap: Bitmap, dataManager: DataManager) =
            FullScreenDialog().apply {
                this.roadblock = roadblock
                this.bitmap = bitmap
                roadblock.roadblockCategoryId?.let { dataManager.addShownRoadblock(it) }
            }
    }
}
