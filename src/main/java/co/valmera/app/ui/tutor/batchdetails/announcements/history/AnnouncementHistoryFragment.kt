/*
 * Loads a batch's notices straight from the application's data manager and shows each one as a
 * two-line row: the description, then time and tutor. A load starts each time onScreenOpened runs
 * and again after an edit or delete. setUp reads the batch code from the arguments, and
 * updateBatch can replace it later. The loaded list is kept so a tapped row maps back to its item.
 * When the view is destroyed, subscriptions are cleared and the binding is dropped, so a late
 * result changes nothing.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** A batch's announcements, newest last; a tap opens one, the button writes a new one. */
class AnnouncementHistoryFragment : BaseFragment() {

    interface AnnouncementHistoryListener {
        fun onAnnouncementClicked(item: NoticeHistoryItem)
        fun setFabVisible(visible: Boolean)
        fun canEditBatch(): Boolean
    }

    private var binding: FragmentBatchPageBinding? = null
    private var listener: AnnouncementHistoryListener? = null
    /**
     * Cleared rather than disposed in onDestroyView, so it can still take new subscriptions when
     * the view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Same order as the adapter rows, so a row position indexes it directly.
     */
    private var notices = ArrayList<NoticeHistoryItem>()
    private var batchCode: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host does not implement the listener. Taps are then ignored, and the
        // canEditBatch check in onFabClick does not block.
        listener = context as? AnnouncementHistoryListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun setUp(view: View) {
        batchCode = arguments?.getString("PARAM_BATCH_CODE")
        binding?.lvItems?.setOnItemClickListener { _, _, position, _ -> listener?.onAnnouncementClicked(notices[position]) }
    }

    override fun onScreenOpened() {
        refreshAnnouncements()
    }

    fun refreshAnnouncements() {
        // The application object is cast to ValmeraApplication to reach its data manager; the
        // current batchCode is used and may be null.
        val dataManager = (requireContext().applicationContext as ValmeraApplication).dataManager
        disposables.add(dataManager.getBatchNotices(batchCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showNotices(it) }, { onError(it.message) }))
    }

    private fun showNotices(list: ArrayList<NoticeHistoryItem>) {
        // Results that arrive after the view is gone are dropped.
        val b = binding ?: return
        notices = list
        setDataLoaded(true)
        // An empty list shows the no-announcements text; otherwise the text is cleared.
        b.tvPageText.text = if (list.isEmpty()) getString(R.string.no_announcements_yet) else ""
        // The keys text and sub fill the two text views of simple_list_item_2.
        b.lvItems.adapter = SimpleAdapter(requireContext(), list.map { mapOf("text" to it.description, "sub" to "${it.time} \u2022 ${it.tutorName}") },
            android.R.layout.simple_list_item_2, arrayOf("text", "sub"), intArrayOf(android.R.id.text1, android.R.id.text2))
    }

    fun onFabClick() {
        // Only an explicit false blocks; with no listener the composer still opens.
        if (listener?.canEditBatch() == false) return
        startActivity(Intent(requireContext(), CreateMessageActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", batchCode)
            .putExtra("PARAM_BATCH_ID", arguments?.getInt("PARAM_BATCH_ID"))
            .putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_BATCH_NAME")))
    }

    /**
     * Deleting and editing both just reload the whole list.
     */
    fun onAnnouncementDeleted() = refreshAnnouncements()

    fun onAnnouncementEdited() = refreshAnnouncements()

    fun updateBatch(batchCode: String?, ownerId: Int) {
        this.batchCode = batchCode
        // Writes into the existing arguments, so the value survives recreation; nothing happens
        // when there are no arguments.
        arguments?.putInt("PARAM_BATCH_OWNER_ID", ownerId)
    }

    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        arguments?.putParcelable("param_coowner_settings", settings)
    }

    override fun onDestroyView() {
        // Pending loads are dropped before the binding is released.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int, settings: BatchCoownerSettings?, batchName: String?) =
            AnnouncementHistoryFragment().apply {
                arguments = Bundle().apply {
                    putString("PARAM_BATCH_CODE", batchCode)
                    // A null batch id is stored as -1.
                    putInt("PARAM_BATCH_ID", batchId ?: -1)
                    putInt("PARAM_BATCH_OWNER_ID", ownerId)
                    putParcelable("param_coowner_settings", settings)
                    putString("PARAM_BATCH_NAME", batchName)
                }
            }
    }
}
