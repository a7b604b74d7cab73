/*
 * Shows one notification handed over in the launching Intent: a status badge, type, message, date,
 * image, an author line and a horizontal list of recipient IDs. onCreate inflates the binding,
 * injects and attaches the presenter, then reads the Intent and fills the views, or backs out when
 * no notification came with it. The editable flag, cleared for "SENT" items, picks the badge
 * colours and hides the edit action. Edit opens the create screen for the same data, and delete
 * goes through the presenter, whose callbacks report back here; both success paths return
 * RESULT_OK to the caller and close.
 */
package co.valmera.app.ui.common.notifications.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.utils.ImageUtils
import co.valmera.app.databinding.ActivityNotificationDetailBinding as Resource
import co.valmera.app.ui.common.notifications.details.NotificationRecipientsAdapter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.ui.common.notifications.details.NotificationDetailPresenter as BasePresenter
import co.valmera.app.ui.common.notifications.details.NotificationDetailView
import java.util.ArrayList
import javax.inject.Inject

class NotificationDetailActivity : BaseActivity(), NotificationRecipientsAdapter.Listener,
    NotificationDetailView {

    private lateinit var binding: Resource

    @Inject
    lateinit var presenter: BasePresenter<NotificationDetailView>

    private var adapter: NotificationRecipientsAdapter? = null
    private var notificationData: NotificationData? = null
    /**
     * Starts true and is only cleared in handleIntent, so an absent or any non-"SENT" PARAM_TYPE
     * is treated as a scheduled, editable notification.
     */
    private var editable = true

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the Activity Result API requires.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onEditResult(this, result) }

    companion object {
        /**
         * Only RESULT_OK from the edit screen is passed on to this screen's caller, closing it; a
         * cancelled edit leaves this screen open and unchanged.
         */
        private fun onEditResult(activity: NotificationDetailActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
    }

    override fun showDeleteError() {
        showToast(getString(R.string.cant_delete_this_notification))
    }

    /**
     * errorCode is ignored, so every edit failure shows the same message.
     */
    override fun showEditError(errorCode: Int) {
        showError(R.string.you_cant_edit_this)
    }

    /**
     * Sets RESULT_OK before finishing, the same signal a successful edit sends through
     * onEditResult.
     */
    override fun onNotificationDeleted() {
        showToast(getString(R.string.notification_deleted))
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Resource.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection and attachView run before the menu can exist, so presenter is set by the time
        // option_delete calls it.
        setupPresenter()
        handleIntent(intent)
    }

    private fun setupPresenter() {
        getActivityComponent()?.inject(this)
        presenter.attachView(this)
    }

    private fun handleIntent(intent: Intent) {
        notificationData =
            intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")

        // Example: PARAM_TYPE "SENT" gives editable false; "SCHEDULED" or no extra keeps it true.
        if (intent.hasExtra("PARAM_TYPE")) {
            if (intent.getStringExtra("PARAM_TYPE") == "SENT") {
                editable = false
            }
        }

        // With no parcelable under PARAM_NOTIFICATION_DATA the screen closes at once and no view
        // is filled.
        if (notificationData != null)
            populateViews()
        else
            onBackPressed()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @SuppressLint("SetTextI18n")
    private fun populateViews() {
        setupToolbar()
        if (editable) {
            binding.layoutNotification.tvStatus.text = getString(R.string.scheduled_notifications)
            binding.layoutNotification.tvStatus.setTextColor(ContextCompat.getColor(this@NotificationDetailActivity, R.color.absent_red))
            binding.layoutNotification.tvStatus.setBackgroundColor(ContextCompat.getColor(this@NotificationDetailActivity, R.color.lightred))
            binding.layoutNotification.tvStatus.visibility = View.VISIBLE
        }
        else {
            binding.layoutNotification.tvStatus.text = getString(R.string.sent_notifications)
            binding.layoutNotification.tvStatus.setTextColor(ContextCompat.getColor(this@NotificationDetailActivity, R.color.present_green))
            binding.layoutNotification.tvStatus.setBackgroundColor(ContextCompat.getColor(this@NotificationDetailActivity, R.color.lightgreen))
            binding.layoutNotification.tvStatus.visibility = View.VISIBLE
        }
        // Starts with an empty list; recipients are pushed in with updateList at the end of
        // populateViews.
        adapter = NotificationRecipientsAdapter(
            this,
            arrayListOf(),
            false,
            this
        )

        binding.rvRecipients.layoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )

        binding.rvRecipients.adapter = adapter

        // TextUtils.isEmpty is true for both null and "", so a missing type and a blank one both
        // hide the view.
        if (!TextUtils.isEmpty(notificationData?.type))
            binding.layoutNotification.tvType.text = notificationData?.type
        else
            binding.layoutNotification.tvType.visibility = View.GONE

        if (!TextUtils.isEmpty(notificationData?.message)) {
            binding.layoutNotification.tvMessage.text = notificationData?.message
        } else
            binding.layoutNotification.tvMessage.visibility = View.GONE

        if (!TextUtils.isEmpty(notificationData?.notificationDate)) {
            binding.layoutNotification.tvDate.text =
                notificationData?.notificationDate?.let {
                    // The stored date is parsed with an ISO-8601 UTC pattern such as
                    // 2024-01-05T09:30:00.000Z; the display format comes from DateUtils2.
                    DateUtils2.convertDateFormat(
                        it,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                    )
                }

            binding.layoutNotification.tvDate.visibility = View.VISIBLE
            binding.layoutNotification.dateSeparator.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the space of the date and its separator in the
            // layout.
            binding.layoutNotification.tvDate.visibility = View.INVISIBLE
            binding.layoutNotification.dateSeparator.visibility = View.INVISIBLE
        }

        // The icon is always loaded, falling back to the read-notification drawable when iconUrl
        // gives nothing.
        ImageUtils.loadImage(binding.layoutNotification.ivIcon, notificationData?.iconUrl, R.drawable.ic_notification_read)
        if (!TextUtils.isEmpty(notificationData?.imageUrl)) {
            binding.layoutNotification.ivImage.visibility = View.VISIBLE
            notificationData?.imageUrl?.let {
                ImageUtils.loadImage(binding.layoutNotification.ivImage, it, R.drawable.course_placeholder)
            }
        } else
            binding.layoutNotification.ivImage.visibility = View.GONE

        // The author line needs both the tutor name and createdAt; if either is empty the whole
        // line is hidden.
        if (!TextUtils.isEmpty(notificationData?.tutorName) &&
            !TextUtils.isEmpty(notificationData?.createdAt)
        ) {
            binding.tvCreatedBy.text = notificationData?.createdAt?.let {
                String.format(
                    getString(R.string.created_by_at),
                    notificationData?.tutorName,
                    DateUtils2.convertDateFormat(
                        it,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                    )
                )
            }

            binding.tvCreatedBy.visibility = View.VISIBLE
        } else {
            binding.tvCreatedBy.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(notificationData?.recipients)) {
            // recipients is a comma-separated string: "s1,s2,s3" becomes three entries. split does
            // not trim, so "s1, s2" yields " s2" with a leading space.
            val studentIds = notificationData?.recipients?.split(",")
            // The isEmpty check above guarantees recipients is non-null here, which is what keeps
            // the !! from throwing.
            adapter?.updateList(ArrayList(studentIds!!))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_delete, menu)
        // Only edit depends on editable; delete stays available for sent notifications too.
        if (!editable) {
            menu.findItem(R.id.option_edit).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.option_edit -> {
                if (notificationData != null) {
                    // Passes the notification back under the same PARAM_NOTIFICATION_DATA key, so
                    // the create screen receives the existing item to edit.
                    val intent = Intent(this, CreateNotificationsActivity::class.java)
                    intent.putExtra("PARAM_NOTIFICATION_DATA", notificationData)
                    editLauncher.launch(intent)
                }
            }

            R.id.option_delete -> {
                // Deletion runs at once with no confirmation, and only when the notification has
                // an _id.
                notificationData?._id?.let {
                    presenter.deleteNotification(it)
                }
            }
        }

        // Edit and delete do not return early, so they also reach the superclass handler, whose
        // return value is used for them.
        return super.onOptionsItemSelected(item)
    }

}
