/*
 * Turns a tapped push notification into the next screen and finishes itself afterwards in every
 * case. The raw JSON string from the extras goes to the presenter first and is then parsed.
 * New-style pushes are read into GenericPushModel and sent to an in-app deeplink, an external app,
 * an in-app web view or home. Other pushes follow their deeplink field or open home with the
 * payload attached. resolveHomeIntent picks home from the presenter's login checks.
 */
package co.valmera.app.ui.common.deeplink

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.pushNotification.GenericPushModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import co.valmera.app.utils.DeeplinkNavigator
import org.json.JSONObject
import javax.inject.Inject

class NotificationLandingActivity : BaseActivity() {

    @Inject
    lateinit var presenter: NotificationLandingPresenter<Any>

    /**
     * The checks run in order and the first that holds wins, so a passing tutor check hides the
     * later ones; when none holds, the login landing opens.
     */
    private fun resolveHomeIntent(): Intent {
        return when {
            presenter.shouldOpenTutorHome() -> Intent(this, HomeActivity::class.java)
            presenter.shouldOpenLogin() -> Intent(this, LoginLandingActivity::class.java)
            presenter.shouldOpenStudentHome() -> Intent(this, StudentHomeActivity::class.java)
            presenter.isParentLoggedIn() -> Intent(this, ParentHomeActivity::class.java)
            else -> Intent(this, LoginLandingActivity::class.java)
        }
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()

        // A missing extra becomes an empty string, which fails to parse as JSON, so payloadJson is
        // null and home opens.
        val pushJson = intent.extras?.getString("param_json_object") ?: ""
        val payloadJson = runCatching { JSONObject(pushJson) }.getOrNull()

        // The presenter receives the raw string even when it did not parse.
        presenter.handleNotificationPayload(pushJson)

        if (payloadJson != null) {
            val isNewPush = payloadJson.optString("type") ==
                AppConstants.NotificationType.NEW_PUSH.value

            if (isNewPush) {
                val model = Gson().fromJson<GenericPushModel>(
                    payloadJson.toString(), GenericPushTypeToken().type
                )

                when {
                    // A deeplink is followed only when external opening is INVALID. An INVALID
                    // push with an empty deeplink falls through to the openUrl check below.
                    model.openLinkExternally == AppConstants.TriState.INVALID.value &&
                    !model.deeplink.isNullOrEmpty() -> {
                        DeeplinkNavigator.openDeeplink(
                            this,
                            Gson().fromJson(model.deeplink, DeeplinkModel::class.java),
                            presenter.getCurrentUser().type
                        )
                    }

                    model.openLinkExternally == AppConstants.TriState.YES.value -> {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.openUrl)))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }

                    // An empty openUrl at this point leads to the home screen.
                    model.openUrl.isNotEmpty() -> {
                        startActivity(Intent(this, CommonWebViewActivity::class.java).apply {
                            putExtra("PARAM_URL", model.openUrl)
                            putExtra("PARAM_SHOW_SHARE", true)
                        })
                    }

                    else -> startActivity(resolveHomeIntent())
                }

            } else {
                val deepLinkString = payloadJson.optString("deeplink")
                if (deepLinkString.isNotEmpty()) {
                    DeeplinkNavigator.openDeeplink(
                        this,
                        Gson().fromJson(payloadJson.getString("deeplink"), DeeplinkModel::class.java),
                        presenter.getCurrentUser().type
                    )
                } else {
                    // Without a deeplink, home opens with the push type and the raw JSON forwarded
                    // as extras.
                    startActivity(resolveHomeIntent().apply {
                        putExtra("type", payloadJson.optString("type"))
                        putExtra("param_json_object", pushJson)
                    })
                }
            }

        } else {
            startActivity(resolveHomeIntent())
        }

        finish()
    }

    /**
     * Subclassing TypeToken lets Gson read the full GenericPushModel type.
     */
    private class GenericPushTypeToken : TypeToken<GenericPushModel>()
}
