package co.valmera.app.config

import android.view.View
import android.widget.RadioButton

/**
 * Click on an environment radio (id = idBase + its index): selects that environment in the config, checks only its
 * radio and shows only its vertical list. Each radio's own checked listener enables or disables its URL buttons.
 */
class EnvClickListener(
    private val env: EnvironmentConfig,
    private val idBase: Int,
    private val radios: List<RadioButton>,
    private val views: List<View>
) : View.OnClickListener {

    override fun onClick(v: View) {
        val index = v.id - idBase
        env.config.selectedIndex = index
        radios.forEachIndexed { i, radio -> radio.isChecked = i == index }
        views.forEachIndexed { i, view -> view.visibility = if (i == index) View.VISIBLE else View.GONE }
    }
}
