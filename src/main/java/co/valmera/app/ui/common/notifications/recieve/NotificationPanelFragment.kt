/*
 * Each instance shows one tab's notifications, and the tab's type comes from its arguments. On
 * resume it asks the presenter for the first page again, and scrolling to the last row asks for
 * the next page while the presenter is idle and has more. Each page comes back through
 * onNotificationsLoaded, which fills the adapter, toggles the empty text and passes the scheduled
 * count to a host activity that implements NotificationPanelListener. A details screen that
 * returns RESULT_OK triggers a fresh first page.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.databinding.FragmentNotificationPanelBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.notifications.landing.LandingModel
import co.valmera.app.utils.DeeplinkNavigator
import com.google.gson.Gson
import javax.inject.Inject

/**
 * One tab of the notification panel (RECEIVED, SENT or SCHEDULED). A received one is marked read and opens its
 * landing screen; a sent or scheduled one opens its details, and a change there reloads the tab.
 */
class NotificationPanelFragment : BaseFragment(), NotificationPanelContract {

    /** The panel hears how many notifications wait to be sent. */
    interface NotificationPanelListener : NotificationPanelContract {
        fun onScheduledCountChanged(scheduledCount: Int?)
    }

    @Inject
    lateinit var presenter: NotificationPanelPresenter<NotificationPanelContract>

    private lateinit var binding: FragmentNotificationPanelBinding
    private val adapter = NotificationsAdapter { item, position -> onNotificationClick(item, position) }
    /**
     * Read on each use; without arguments, as when withType wasn't called, the tab counts as
     * RECEIVED.
     */
    private val type: String
        get() = arguments?.getString("PARAM_TYPE") ?: "RECEIVED"

    fun withType(type: String): NotificationPanelFragment {
        arguments = Bundle().apply { putString("PARAM_TYPE", type) }
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentNotificationPanelBinding.inflate(inflater, container, false)
        // Injection happens here, so presenter is initialised only once a view has been created,
        // which is why onDestroy checks isInitialized.
        getActivityComponent().inject(this)
        presenter.attachView(this)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Fires when the last row is on screen: with 20 items, a last visible position of
                // 19 gives 19 + 1 == 20. isLoading keeps repeated scroll events from starting
                // overlapping requests, and hasMore stops paging after a short page.
                if (last + 1 == adapter.itemCount && !presenter.isLoading && presenter.hasMore) presenter.fetchNotifications(type, false)
            }
        })
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // A refresh resets the presenter to page 1, so returning to the tab reloads the list from
        // the top.
        presenter.fetchNotifications(type, true)
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onNotificationsLoaded(refresh: Boolean, response: NotificationData.ListResponse) {
        adapter.setItems(refresh, response.notifications)
        // The empty text follows the adapter's total, so an empty later page doesn't show it once
        // earlier rows exist.
        binding.tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        (activity as? NotificationPanelListener)?.onScheduledCountChanged(response.scheduledCount)
    }

    private fun onNotificationClick(item: NotificationData, position: Int) {
        // Sent and scheduled notifications open the details screen by class name, expecting a
        // result; received ones fall through to be marked read and followed.
        if (type != "RECEIVED") {
            val intent = Intent().setClassName(requireContext(), DETAIL_SCREEN)
                .putExtra("PARAM_NOTIFICATION_DATA", item).putExtra("PARAM_TYPE", type)
            startActivityForResult(intent, REQUEST_DETAILS)
            return
        }
        // Marks the item read on the server and on the item object the adapter holds, then redraws
        // that row so its bold title turns normal.
        if (item.isRead == 0) {
            presenter.markRead(item._id)
            item.isRead = 1
            adapter.markRead(position)
        }
        // A received notification with no stored landing JSON is only marked read; otherwise its
        // screen and the ids of its two params go to DeeplinkNavigator.
        val landing = item.deeplinkForEdit?.let { Gson().fromJson(it, LandingModel::class.java) } ?: return
        DeeplinkNavigator.openDeeplink(requireContext(), DeeplinkModel().apply {
            screen = landing.value
            paramOne = landing.paramOne?.id?.toString()
            paramTwo = landing.paramTwo?.id?.toString()
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the details screen reloads the tab from page 1.
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK) presenter.fetchNotifications(type, true)
    }

    companion object {
        const val REQUEST_DETAILS = 31
        /** Named, as the deeplink navigator names screens, since the details screen joins the build with the panel. */
        const val DETAIL_SCREEN = "co.valmera.app.ui.common.notifications.details.NotificationDetailActivity"
    }
}
