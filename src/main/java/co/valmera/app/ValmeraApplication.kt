package co.valmera.app

import android.app.Application
import android.content.Context

class ValmeraApplication : Application() {

    companion object {
        /** Application context; AppConstants reads its labels through it when its enums initialise. */
        lateinit var B: Context

        lateinit var context: Context
    }

    override fun onCreate() {
        B = this
        context = this
        super.onCreate()
    }
}
