package co.valmera.app.ui.common.dynamiccard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.data.model.grow.videos.VideoTemplate
import com.google.gson.JsonObject
import com.google.gson.Gson

/**
 * The home screen's cards (the organisation's cards for the user's role, as the start fetched them), under the
 * subscription the tabs response names; a grow card holding a video template plays it. A card that starts a flow
 * and waits for its result leaves a callback tag here.
 */
class DynamicCardsFragment : BaseFragment() {

    private var cardsView: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            cardsView = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    /** One line per card: its title (the subscription's title first, when there is one). */
    override fun onRetry() {
        val layout = cardsView ?: return
        layout.removeAllViews()
        arguments?.getString(ARG_SUBSCRIPTION)?.let { addLine(layout, it) }
        val cards = (requireActivity().application as ValmeraApplication).dataManager.getCardsResponse()?.data?.cards
        if (cards.isNullOrEmpty()) addLine(layout, getString(R.string.nothing_to_show))
        cards?.forEach { card -> card.get("title")?.takeIf { it.isJsonPrimitive }?.let {
            addLine(layout, it.asString)
            if (card.get("template")?.isJsonObject == true) layout.getChildAt(layout.childCount - 1).setOnClickListener { playTemplate(card) }
        } }
    }

    /** A grow card's video template plays in the grow player, which offers its form. */
    private fun playTemplate(card: JsonObject) = startActivity(GrowVideoPlayActivity.createTemplateIntent(requireContext(),
        Gson().fromJson(card.get("template"), VideoTemplate::class.java), "SOURCE_SCREEN_TEMPLATE", card.get("categoryType")?.asString))

    private fun addLine(layout: LinearLayout, text: String) {
        layout.addView(TextView(layout.context).apply { this.text = text })
    }

    /** The grow tab's call button: dials the help line. */
    fun onCallHelpClicked(callHelp: CallHelpModel) {
        callHelp.mobile?.let { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) }
    }

    companion object {
        private const val ARG_QUERY = "ARG_QUERY"
        private const val ARG_SUBSCRIPTION = "ARG_SUBSCRIPTION"
        private const val ARG_SCREEN = "ARG_SCREEN"
        private var callbackTag: String? = null

        fun getCallbackTag(): String? = callbackTag

        fun setCallbackTag(tag: String?) {
            callbackTag = tag
        }

        fun newInstance(query: String?, subscription: FixedModel?, isFromDynamicScreen: Boolean, screen: String? = null) =
            DynamicCardsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_QUERY, query)
                    putString(ARG_SUBSCRIPTION, subscription?.title)
                    putString(ARG_SCREEN, screen)
                }
            }
    }
}
