package co.valmera.app.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject

/** Actions of the developer screen. UPDATE reports success, on which the screen saves its config; DELETE deletes the saved copy. */
class BuildInfoViewModel @Inject constructor(private val environment: EnvironmentConfig) : ViewModel() {

    private val configEventData = MutableLiveData<Resource>()

    val configEvent: LiveData<Resource>
        get() = configEventData

    fun performAction(action: String) {
        val success = when (action) {
            "UPDATE" -> true
            "DELETE" -> environment.deleteSavedConfig()
            else -> false
        }
        configEventData.value = Resource(success, action)
    }
}
