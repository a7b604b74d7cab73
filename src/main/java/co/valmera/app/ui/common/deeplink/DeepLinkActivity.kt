/*
 * Routes an incoming VIEW link to a screen according to its path segments and who is signed in,
 * then closes. Trial-class links go to the login landing. Batch links go to the tutor batch
 * details or the student/parent batch details. Anything unmatched, or any signed-out user, is
 * forwarded to the login landing with the original intent.
 */
package co.valmera.app.ui.common.deeplink

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity

import co.valmera.app.utils.ErrorLogger
import java.util.Locale
import javax.inject.Inject

class DeepLinkActivity : BaseActivity() {

    @Inject
    lateinit var presenter: DeepLinkPresenter<Any>

    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deep_link)
        injectDependencies()
        // Only ACTION_VIEW launches are routed; any other launch just closes the screen.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                val uri = intent.data
                val pathValues = uri?.pathSegments
                // A trial-class link (/x/lc/{course}/{session}) is no batch link: the landing opens the
                // user's home with the trial class (or the login, signed out).
                if (pathValues != null && pathValues.size > 3 && pathValues[1] == "lc") {
                    startActivity(Intent(this, LoginLandingActivity::class.java)
                        .putExtra("OPEN_TRIAL_CLASS_REQUEST", TrialLiveClassData(pathValues[3], pathValues[2])))
                    finish()
                } else if (presenter.isTutorLoggedIn()) {
                    // Segment 2 is the batch code and the optional segment 3 is the tab to open.
                    // For segments ["a", "b", "XY12", "chat"] the batch code is XY12 and the tab
                    // is CHAT, upper-cased with the device's default locale.
                    if (!pathValues.isNullOrEmpty() && pathValues.size > 2) {
                        val intent = Intent(this, BatchDetailsActivity::class.java)
                        intent.putExtra("PARAM_BATCH_CODE", pathValues[2])
                        if (pathValues.size > 3) intent.putExtra("param_open_tab", pathValues[3].uppercase(Locale.getDefault()))
                        startActivity(intent)
                        finish()
                    }

                } else if (presenter.isStudentLoggedIn()||presenter.isParentLoggedIn()) {
                    if (!pathValues.isNullOrEmpty() && pathValues.size > 2) {
                        val intent = Intent(this, StudentBatchDetailsActivity::class.java)
                        intent.putExtra("PARAM_BATCH_CODE", pathValues[2])
                        if (pathValues.size > 3) intent.putExtra("param_open_tab", pathValues[3].uppercase(Locale.getDefault()))
                        startActivity(intent)
                        finish()
                    }
                } else {
                    // Copying the intent keeps its action, data and extras, so the landing screen
                    // receives the same link.
                    startActivity(Intent(intent).setClass(this@DeepLinkActivity, LoginLandingActivity::class.java))
                    finish()
                    return
                }
                // Reached only by a signed-in user whose path has three segments or fewer, because
                // nothing was started above; that link is passed on to the login landing instead.
                if (!isFinishing) startActivity(Intent(intent).setClass(this, LoginLandingActivity::class.java)).also { finish() }

            } catch (e: Exception) {
                // Any failure while routing, such as a bad extra, is logged, shown as a toast and
                // ends the screen.
                ErrorLogger.logException(e)
                showToast(R.string.error_loading)
                finish()
            }

        } else {
            finish()
        }
    }
}
