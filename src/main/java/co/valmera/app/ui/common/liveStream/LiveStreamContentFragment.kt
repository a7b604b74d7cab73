/*
 * Lists the live sessions of one entity, reloaded when the view is created and whenever a
 * session-ended event arrives on the app's event bus. A user allowed to manage sees a go-live
 * button and, on tapping a session, a menu to edit or duplicate it; other users can only open a
 * session whose status is LIVE. Entity id, type, name and the manage flag are read from the
 * arguments on each use. Every screen opened from here is told whether the new live services are
 * on.
 */
package co.valmera.app.ui.common.liveStream

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.liveClasses.LiveSessionItem
import co.valmera.app.databinding.FragmentLiveStreamContentBinding
import co.valmera.app.databinding.ItemLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.antmedia.ui.session.events.SessionEndedEvent
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The live tab of a batch or course: its scheduled and running classes; a tutor who manages it goes live from here and
 * opens a class to reschedule, cancel or duplicate it; the others join a running class.
 */
class LiveStreamContentFragment : BaseFragment() {

    /** The screen that hosts the tab. */
    interface LiveStreamListener

    /**
     * Null outside the view's lifetime; the load callbacks use safe calls, so a reply after
     * onDestroyView changes nothing.
     */
    private var binding: FragmentLiveStreamContentBinding? = null
    private val disposables = CompositeDisposable()

    /**
     * Computed getters: each use reads the activity or arguments again, so they throw if used
     * while the fragment is detached.
     */
    private val app get() = requireActivity().application as ValmeraApplication
    private val entityId get() = requireArguments().getInt(ARG_ENTITY_ID)
    private val type get() = requireArguments().getInt(ARG_TYPE)
    private val canManage get() = requireArguments().getBoolean(ARG_CAN_MANAGE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveStreamContentBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.rvSessions.layoutManager = LinearLayoutManager(requireContext())
        binding.btnGoLive.visibility = if (canManage) View.VISIBLE else View.GONE
        binding.btnGoLive.setOnClickListener { openLiveClass() }
        // Subscribed in onCreateView and cleared in onDestroyView, so events refresh the list only
        // while a view exists.
        disposables.add(app.getEventBus().toObservable().filter { it is SessionEndedEvent }
            .observeOn(AndroidSchedulers.mainThread()).subscribe { refreshContent() })
        // The first load; the event subscription above only covers later endings.
        refreshContent()
        return binding.root
    }

    override fun onDestroyView() {
        // Cancels any session load and the event subscription.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    /**
     * Searches the raw organisation JSON text for that exact key and value; missing details give
     * false.
     */
    private fun isNewServicesEnabled() =
        app.dataManager.getOrganizationDetailsJson()?.contains("\"newLiveServiceEnabled\":1") == true

    private fun openLiveClass() {
        // Opens the class screen for this entity, with the entity name added as an extra.
        startActivity(AgoraLiveClassesActivity.createEntityIntent(requireContext(), type.toString(), entityId.toString(),
            null, null, false, isNewServicesEnabled()).putExtra("PARAM_BATCH_NAME", requireArguments().getString(ARG_NAME)))
    }

    /** Edit opens the class to reschedule or cancel it; duplicate opens a copy of it to schedule. */
    private fun showSessionOptions(anchor: View, session: LiveSessionItem) {
        val menu = PopupMenu(requireContext(), anchor)
        menu.menuInflater.inflate(R.menu.menu_two_options, menu.menu)
        // The shared two-option menu is reused; only the second title is replaced, and option 1
        // keeps its title from the menu resource.
        menu.menu.findItem(R.id.option_2).setTitle(R.string.duplicate)
        // Any item other than option_1 takes the duplicate path, which passes the session id where
        // openLiveClass passes the entity id.
        menu.setOnMenuItemClickListener { item ->
            startActivity(if (item.itemId == R.id.option_1) AgoraLiveClassesActivity.createAgoraIntent(requireContext(),
                session.id.toString(), null, null, isNewServicesEnabled())
            else AgoraLiveClassesActivity.createEntityIntent(requireContext(), type.toString(),
                session.id.toString(), null, null, true, isNewServicesEnabled()))
            // Returning true marks the click as handled, whichever item it was.
            true
        }
        menu.show()
    }

    /**
     * Public so the host can reload; each call adds a new request, and its reply replaces the
     * adapter as a whole.
     */
    fun refreshContent() {
        disposables.add(app.dataManager.getLiveSessions(entityId, type)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val sessions = response.data.orEmpty()
                // A failure shows the no-sessions text but keeps whatever list was shown before.
                binding?.tvNoSessions?.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
                binding?.rvSessions?.adapter = SessionAdapter(sessions)
            }, { binding?.tvNoSessions?.visibility = View.VISIBLE }))
    }

    private inner class SessionAdapter(private val sessions: List<LiveSessionItem>) :
        RecyclerView.Adapter<SessionAdapter.Holder>() {

        inner class Holder(val item: ItemLiveSessionBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemLiveSessionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = sessions.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val session = sessions[position]
            holder.item.tvSessionTitle.text = session.title
            // A LIVE session shows the live label instead of its scheduled time.
            holder.item.tvSessionTime.text = if (session.status == "LIVE") getString(R.string.live_now)
            else DateUtils2.formatDateTime(session.scheduleTime)
            holder.item.root.setOnClickListener {
                // Managers always get the menu, even for a live session; for other users, taps on
                // sessions that are not LIVE do nothing.
                if (canManage) showSessionOptions(it, session)
                else if (session.status == "LIVE") startActivity(SessionPreviewActivity.createIntent(requireContext(), false,
                    session.id.toString(), false, "0", "", null, -1, session.title, type, isNewServicesEnabled()))
            }
        }
    }

    companion object {
        private const val ARG_ENTITY_ID = "ARG_ENTITY_ID"
        private const val ARG_TYPE = "ARG_TYPE"
        private const val ARG_NAME = "ARG_NAME"
        private const val ARG_CAN_MANAGE = "ARG_CAN_MANAGE"

        /**
         * canManage defaults to false, so the go-live button and the session menu stay hidden
         * unless a caller passes true.
         */
        fun newInstance(entityId: Int, type: Int, name: String? = null, canManage: Boolean = false, studentsCount: Int? = null) =
            LiveStreamContentFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ENTITY_ID, entityId)
                    putInt(ARG_TYPE, type)
                    putString(ARG_NAME, name)
                    putBoolean(ARG_CAN_MANAGE, canManage)
                }
            }
    }
}
