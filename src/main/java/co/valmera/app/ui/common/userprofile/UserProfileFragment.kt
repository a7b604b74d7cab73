package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import co.valmera.app.ui.base.ListPageFragment

/** A home's profile tab: the user's name, which opens their full profile. */
class UserProfileFragment : ListPageFragment() {

    /** The home hosting the tab, told when the profile changed. */
    interface Listener {
        fun onProfileUpdated() {}
        fun onReviewerModeChanged(enable: Boolean) {}
        fun onProfileImageUpdated(isNewImage: Boolean) {}
        fun onInfoAction() {}
    }

    private var name: String? = null

    override fun onRetry() {
        val userId = arguments?.getInt(ARG_USER_ID) ?: return
        showRows(listOf((name ?: dataManager.getCurrentUser().name).orEmpty() to {
            startActivity(UserProfileActivity.createIntent(requireContext(), userId.toString()))
        }))
    }

    fun updateName(name: String) {
        this.name = name
        if (view != null) onRetry()
    }

    fun updateReviewerStatus(enable: Boolean) = updateState(enable)

    fun updateProfileImage(isNewImage: Boolean) {
        if (isNewImage && view != null) onRetry()
    }

    /** Shows the tab's content, or hides it while the profile is being changed. */
    fun updateState(show: Boolean) {
        view?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    }

    companion object {
        private const val ARG_USER_ID = "ARG_USER_ID"

        fun newInstance(userId: Int, source: String?) = UserProfileFragment().apply {
            arguments = Bundle().apply { putInt(ARG_USER_ID, userId) }
        }
    }
}
