package co.valmera.app.ui.common.splash.updateUtm

import android.app.Service
import android.content.Context
import android.provider.Settings

import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.utm.UtmModel

import com.google.gson.JsonObject
import java.net.URLDecoder

import javax.inject.Inject

/**
 * Posts the stored install-referrer utm values once. It runs on the service's worker thread and waits for the
 * answer, because the service stops (and detaches) as soon as its intent is handled.
 */
class UtmPresenter @Inject constructor(private val context: Context, private val dataManager: DataManager) {

    private var service: Service? = null

    fun attachView(service: Service) {
        this.service = service
    }

    fun onDetach() {
        service = null
    }

    /** Keeps an install referrer ("utm_source=google&utm_medium=cpc") as the splash reads one; an empty one is not kept. */
    fun saveUtm(referrer: String?) {
        val text = URLDecoder.decode(referrer.orEmpty(), "UTF-8")
        if (text.isEmpty()) return
        val keyMap = text.split("&").map { it.split("=") }.filter { it.size >= 2 }.associate { it[0] to it[1] }
        dataManager.saveUtm(UtmModel(keyMap["utm_source"].toString(), keyMap["utm_medium"].toString(), keyMap["utm_campaign"].toString(),
            keyMap["utm_term"].toString(), keyMap["utm_content"].toString(), keyMap["anid"].toString()), text)
    }

    /** Does nothing when detached, already sent or nothing stored; a failed post leaves it unsent and throws. */
    fun postUtm() {
        if (service == null || dataManager.isReferrerSent()) return
        val utm = dataManager.getUtm() ?: return
        val body = JsonObject().apply {
            addProperty("source", utm.source)
            addProperty("medium", utm.medium)
            addProperty("campaign", utm.campaign)
            addProperty("term", utm.term)
            addProperty("content", utm.content)
            addProperty("anid", utm.anid)
            addProperty("referrer", dataManager.getUtmReferrer())
            addProperty("orgId", ConfigProvider.orgId.toInt())
            addProperty("deviceId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        }
        dataManager.postUtm(body).blockingGet()
        dataManager.setReferrerSent(true)
    }
}
