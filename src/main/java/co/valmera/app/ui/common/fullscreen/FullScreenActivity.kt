/*
 * Shows a full-screen image described by a JSON deeplink extra and, when that model also names a
 * target, makes the image open the target on tap. onCreate parses the extra with Gson into a
 * DeeplinkModel and passes it to showDeeplink, which loads paramOne as the picture and splits
 * paramTwo into a second DeeplinkModel. The click listener captures that second model and hands it
 * to onDeeplinkClicked, which starts the Intent built by DeeplinkNavigator. Every failure path
 * leaves through onBackPressed, which first opens LoginLandingActivity when this screen is the
 * task root.
 */
package co.valmera.app.ui.common.fullscreen

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.utils.ImageUtils
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityFullScreenBinding
import co.valmera.app.utils.DeeplinkNavigator

class FullScreenActivity : BaseActivity() {

    private lateinit var binding: ActivityFullScreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra, JSON that Gson rejects, or any exception thrown inside showDeeplink all
        // end in onBackPressed, because the whole call sits inside the try.
        if (intent.hasExtra("PARAM_DEEP_LINK")) {
            try {
                val jsonObject: DeeplinkModel =
                    Gson().fromJson(
                        intent.getStringExtra("PARAM_DEEP_LINK"),
                        DeeplinkModel::class.java
                    )
                showDeeplink(jsonObject)
            } catch (e: Exception) {
                onBackPressed()
            }
        } else {
            onBackPressed()
        }
    }

    private fun showDeeplink(model: DeeplinkModel) {
        // A promo with no picture has nothing to show.
        if (TextUtils.isEmpty(model.paramOne)) return onBackPressed()
        ImageUtils.loadImage(binding.ivFullScreen, model.paramOne, R.drawable.splash_background)
        // With paramTwo blank the picture still shows, but no click listener is set, so tapping
        // does nothing.
        if (TextUtils.isEmpty(model.paramTwo)) return
        val deepLinkModel = DeeplinkModel()
        // paramTwo packs up to three comma-separated values into a fresh model. For example,
        // "quiz,12,abc" gives screen "quiz", paramOne "12" and paramTwo "abc". "quiz" alone sets
        // only screen. Four or more parts fall to the else branch, so the image is left without a
        // listener.
        val paramList = model.paramTwo?.split(",")
        when (paramList?.size) {
            1 -> {
                deepLinkModel.screen = paramList[0]
            }
            2 -> {
                deepLinkModel.screen = paramList[0]
                deepLinkModel.paramOne = paramList[1]
            }
            3 -> {
                deepLinkModel.screen = paramList[0]
                deepLinkModel.paramOne = paramList[1]
                deepLinkModel.paramTwo = paramList[2]
            }
            else -> return
        }
        binding.ivFullScreen.setOnClickListener {
            onDeeplinkClicked(deepLinkModel, this, it)
        }
    }

    private fun onDeeplinkClicked(model: DeeplinkModel, activity: FullScreenActivity, view: View) {
        // A model with a blank screen makes the tap a no-op, so no navigation Intent is built.
        if (!TextUtils.isEmpty(model.screen))
            activity.startActivity(DeeplinkNavigator.createIntent(activity, model))
    }


    override fun onBackPressed() {
        // Starting LoginLandingActivity before finishing means leaving the root screen lands on
        // login instead of emptying the task.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
        }
        super.onBackPressed()
    }

}
