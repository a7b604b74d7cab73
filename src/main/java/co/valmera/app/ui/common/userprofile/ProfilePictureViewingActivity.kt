/*
 * Shows a user's profile picture on a full screen. The image URL comes from the USER_PROFILE_IMAGE
 * extra and is loaded into profileImage by ImageUtils.loadImage, together with the USER_NAME
 * extra. If the image extra is missing or empty, nothing is loaded and the layout's default
 * content stays.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import co.valmera.app.utils.ImageUtils

import co.valmera.app.databinding.ActivityProfilePictureViewingBinding

class ProfilePictureViewingActivity : AppCompatActivity() {

    lateinit var binding: ActivityProfilePictureViewingBinding

    companion object {
        const val USER_PROFILE_IMAGE = "USER_PROFILE_IMAGE"
        const val USER_NAME = "USER_NAME"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfilePictureViewingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The load is skipped both when the extra is absent and when it is an empty string.
        // USER_NAME is not checked and may be null.
        if (intent.hasExtra(USER_PROFILE_IMAGE) && !TextUtils.isEmpty(
                intent.getStringExtra(
                    USER_PROFILE_IMAGE
                )
            )
        ) {
            val imgUrl = intent.getStringExtra(USER_PROFILE_IMAGE)
            val userName = intent.getStringExtra(USER_NAME)
            ImageUtils.loadImage(binding.profileImage, imgUrl, userName)
        }

    }

}
