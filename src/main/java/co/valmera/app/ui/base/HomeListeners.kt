package co.valmera.app.ui.base

import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.databinding.HomeBinding

/** A home as its pages see it: its tabs and its views. */
interface HomeTabListener {
    fun getBottomTabsList(): ArrayList<BottomTabs>?
    fun homeBinding(): HomeBinding
}

/** A home whose pages ask it to load its data again (pull to refresh, a change made on a page). */
interface HomeRefreshListener {
    fun onRefresh()
    fun onRefreshHomeData()
}

/** A home that carries out what its pages start: a checkout, the payment method picked, the profile's state, joining a batch. */
interface HomeNavigator {
    fun onCheckoutDeeplink(pendingDeeplinkModel: DeeplinkModel?, checkoutDeeplinkModel: DeeplinkModel?)
    fun onPaymentMethodSelected(methodModel: GatewayMethodModel)
    fun updateProfileState(show: Boolean)
    /** Asks for the code of a batch to join ([message] says why it is asked again). */
    fun showBatchCodeDialog(message: String?)
}
