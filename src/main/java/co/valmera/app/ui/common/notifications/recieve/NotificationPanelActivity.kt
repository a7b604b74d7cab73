/*
 * Shows the notification panel: a toolbar, a tabbed pager of NotificationPanelFragment lists, a
 * create button and an optional help-video button. onCreate inflates the binding, then injects and
 * attaches the presenter, and only after that builds the views, because every setup step asks the
 * presenter whether the user is a tutor with notification access. Only in that case does the
 * screen get the Sent and Scheduled tabs, a visible tab bar and a working create button. The
 * fragments report the scheduled count back through the listener interface.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.ActivityNotificationPanelBinding
import co.valmera.app.ui.common.utils.dialogs.DeeplinkDialog
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelPresenter as BasePresenter2
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelContract
import java.util.Locale
import javax.inject.Inject

class NotificationPanelActivity : BaseActivity(), NotificationPanelFragment.NotificationPanelListener {

    lateinit var binding: ActivityNotificationPanelBinding

    @Inject
    lateinit var presenter: BasePresenter2<NotificationPanelContract>

    /**
     * Set by setupBottomHelpButton to the first help video whose type matches the
     * notification-bottom constant, and read again on click. It stays null when no video matches.
     */
    var bottomHelpVideo: HelpVideoData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before setupViews, because the view setup reads the lateinit presenter, which
        // would throw if accessed before injection.
        setupDependencies()
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onScheduledCountChanged(scheduledCount: Int?) {
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            // Index 2 is the Scheduled tab, which exists only under the same tutor-with-access
            // check used in setupViewPager. A count of 3 appends "(3)" to the title, while a null
            // or zero count leaves the bare title.
            binding.tabLayout.getTabAt(2)?.text = getString(R.string.scheduled_notifications) + if ((scheduledCount ?: 0) > 0) String.format(Locale.getDefault(), "(%d)", scheduledCount) else ""
        }
    }

    private fun canCreateNotifications(): Boolean {
        // Permission is compared as a tri-state value, so anything other than YES counts as not
        // allowed.
        return presenter.getCreateNotificationPermission() == AppConstants.TriState.YES.value
    }

    private fun setupDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupBottomHelpButton() {
        // Without a help-video list the button keeps its layout visibility and gets no click
        // listener.
        val helpVideos = presenter.helpVideos ?: return
        // The first matching video wins, and null entries never match because of the safe call.
        for (helpVideo in helpVideos) {
            if (helpVideo?.type == AppConstants.TutorPermission.NOTIFICATION_BOTTOM.value) {
                bottomHelpVideo = helpVideo
                break
            }
        }

        if (bottomHelpVideo != null && presenter.isTutor()) {
            binding.fabHelpVideo.root.visibility = View.VISIBLE
            binding.fabHelpVideo.buttonText.text = bottomHelpVideo?.buttonText
        } else {
            binding.fabHelpVideo.root.visibility = View.GONE
        }

        binding.fabHelpVideo.root.setOnClickListener { openHelpVideo() }
    }

    private fun setupCreateButton() {
        if (!presenter.isTutor() || !presenter.hasNotificationAccess()) {
            binding.fabCreateNotification.hide()
            binding.tabLayout.visibility = View.GONE
        } else {
            binding.fabCreateNotification.show()
            binding.tabLayout.visibility = View.VISIBLE
            binding.fabCreateNotification.setOnClickListener { onCreateNotificationClick() }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setTitle(R.string.notification_text)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        setupViewPager(binding.viewPagerNotifications)
        setupCreateButton()
        setupBottomHelpButton()
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // Received is always added first, so the tutor-only Sent and Scheduled tabs land at
        // indexes 1 and 2, which onScheduledCountChanged relies on.
        adapter.addFragment(NotificationPanelFragment().withType("RECEIVED"), getString(R.string.received_notifications))

        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            adapter.addFragment(NotificationPanelFragment().withType("SENT"), getString(R.string.sent_notifications))
            adapter.addFragment(NotificationPanelFragment().withType("SCHEDULED"), getString(R.string.scheduled_notifications))
        }
        viewPager.adapter = adapter
        binding.tabLayout.setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(PageChangeListener())
    }

    private fun openHelpVideo() {
        if (this.bottomHelpVideo != null) {
            DeeplinkNavigator.openHelpVideo(this, bottomHelpVideo!!)
        }
    }

    private fun onCreateNotificationClick() {
        Analytics.trackEvent("create_notification_click", HashMap<String, Any>().apply {
            put("screen_name", "notification")
            put("tutor_id", presenter.getDataManager().getTutorId())
        }, this)

        // Users without create permission get a dialog pointing to the help chat instead of the
        // create screen. The analytics event above is logged in both cases.
        if (!canCreateNotifications()) {
            DeeplinkDialog(this, DeeplinkModel().apply {
                this.screen = "SCREEN_HELP_CHAT"
                this.paramOne = presenter.getDataManager().getHelpChatId()
                this.paramTwo = ""
            }).show()
            return
        }

        startActivity(Intent(this, CreateNotificationsActivity::class.java))
    }

    companion object
}
