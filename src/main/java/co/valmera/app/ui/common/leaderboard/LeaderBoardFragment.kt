/*
 * Displays one ranking list fetched by LeaderBoardPresenter and offers a snapshot of it for
 * sharing. A factory call stores the scope, ids and limit as arguments, and setUp forces the first
 * load. The presenter then calls showLeaderboard, which builds a fresh adapter and tells the host
 * activity whether there are entries. The binding exists only between onCreateView and
 * onDestroyView, and every path that uses it checks for null first.
 */
package co.valmera.app.ui.common.leaderboard

import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.databinding.FragmentLeaderboardBinding
import co.valmera.app.databinding.ItemLeaderboardBinding
import co.valmera.app.ui.base.BaseFragment
import javax.inject.Inject

/**
 * One leaderboard tab: the ranking of a test within a batch, the institute or a course. The host hears whether
 * there is anything to share.
 */
class LeaderBoardFragment : BaseFragment(), LeaderBoardView {

    interface ShareVisibilityListener {
        fun onShareVisibilityChanged(visible: Boolean, checkCurrentTab: Boolean)
    }

    /**
     * Injected and attached to this view in onCreateView. refreshData does nothing before then,
     * because binding is still null.
     */
    @Inject
    lateinit var presenter: LeaderBoardPresenter<LeaderBoardView>

    private var binding: FragmentLeaderboardBinding? = null
    private var data: LeaderboardResponse.Data? = null
    /**
     * Set by the first result and never cleared, so later refreshData(false) calls skip the
     * network.
     */
    private var loaded = false

    fun newBatchFragment(limit: Int, scope: String, testId: Int, batchTestId: Int) =
        withArgs(scope, testId, batchTestId, -1, -1, limit)

    fun newCourseFragment(limit: Int, contentId: Int, courseId: Int, scope: String) =
        withArgs(scope, -1, -1, contentId, courseId, limit)

    fun newBatchTestFragment(scope: String, testId: Int, batchTestId: Int) = withArgs(scope, testId, batchTestId, -1, -1, -1)

    fun newInstituteFragment(scope: String, testId: Int) = withArgs(scope, testId, -1, -1, -1, -1)

    /**
     * Called on a new instance, it stores the arguments on that same fragment and returns it. -1
     * marks an id or limit the tab does not use, which the presenter leaves out of the request.
     */
    private fun withArgs(scope: String, testId: Int, batchTestId: Int, contentId: Int, courseId: Int, limit: Int) = apply {
        arguments = Bundle().apply {
            putString("PARAM_SCOPE", scope)
            putInt("PARAM_TEST_ID", testId)
            putInt("PARAM_BATCH_TEST_ID", batchTestId)
            putInt("PARAM_CONTENT_ID", contentId)
            putInt("PARAM_COURSE_ID", courseId)
            putInt("PARAM_LIMIT", limit)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        getActivityComponent().inject(this)
        presenter.attachView(this)
        return FragmentLeaderboardBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun setUp(view: View) {
        binding?.rvLeaderboard?.layoutManager = LinearLayoutManager(context)
        refreshData(true)
    }

    /** Loads the ranking when forced or not loaded yet. */
    fun refreshData(force: Boolean) {
        // binding is null before onCreateView and after onDestroyView, so no fetch starts without
        // a view to show it.
        if (binding == null || (loaded && !force)) return
        val args = requireArguments()
        presenter.fetchLeaderboard(args.getString("PARAM_SCOPE", ""), args.getInt("PARAM_TEST_ID"),
            args.getInt("PARAM_BATCH_TEST_ID"), args.getInt("PARAM_CONTENT_ID"), args.getInt("PARAM_COURSE_ID"),
            args.getInt("PARAM_LIMIT"))
    }

    override fun showLeaderboard(data: LeaderboardResponse.Data?) {
        val binding = binding ?: return
        loaded = true
        this.data = data
        // A null data or list shows the empty text and tells the host there is nothing to share.
        val list = data?.list.orEmpty()
        binding.rvLeaderboard.adapter = EntriesAdapter(list)
        binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        (activity as? ShareVisibilityListener)?.onShareVisibilityChanged(list.isNotEmpty(), true)
    }

    /** A picture of the list as shown, with the server's share text. */
    fun getShareContent(): WhatsAppSharingContent {
        val view = binding?.rvLeaderboard
        val bitmap = if (view != null && view.width > 0 && view.height > 0) {
            // Only a laid-out list with a non-zero size is drawn, since createBitmap rejects a
            // zero width or height; otherwise the bitmap is null. The bitmap holds just the rows
            // currently visible.
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        } else null
        return WhatsAppSharingContent(bitmap, data?.shareText)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets showLeaderboard and getShareContent see that the view is gone.
        binding = null
    }

    private class EntriesAdapter(private val entries: List<LeaderboardResponse.Entry>) :
        RecyclerView.Adapter<EntriesAdapter.Holder>() {

        class Holder(val binding: ItemLeaderboardBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemLeaderboardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val entry = entries[position]
            holder.binding.tvRank.text = entry.rank.toString()
            holder.binding.tvName.text = entry.name
            holder.binding.tvScore.text = holder.itemView.context.getString(R.string.leaderboard_score, entry.score)
        }
    }
}
