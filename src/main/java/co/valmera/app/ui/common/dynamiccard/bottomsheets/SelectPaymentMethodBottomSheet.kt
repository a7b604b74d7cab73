/*
 * Builds a plain vertical list of tappable text rows, one per gateway method, and hands the tapped
 * method back to the HomeNavigator given to the constructor.
 */
package co.valmera.app.ui.common.dynamiccard.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.ui.base.HomeNavigator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The payment methods of a checkout; the one tapped goes back to the home that started it. */
class SelectPaymentMethodBottomSheet(
    private val navigator: HomeNavigator,
    private val methods: ArrayList<GatewayMethodModel>?
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            // A null list leaves the sheet empty, with no rows.
            methods?.forEach { method ->
                addView(TextView(context).apply {
                    // Falls back to the method code when the method's name is null.
                    text = method.name ?: method.methodCode
                    setPadding(40, 40, 40, 40)
                    setOnClickListener {
                        // The sheet starts closing before the navigator handles the chosen method.
                        dismiss()
                        navigator.onPaymentMethodSelected(method)
                    }
                })
            }
        }
}
