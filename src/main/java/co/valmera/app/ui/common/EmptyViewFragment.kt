package co.valmera.app.ui.common

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** The page of a home tab whose screen this app version doesn't know: it says there is nothing to show. */
class EmptyViewFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            setText(R.string.nothing_to_show)
        }
}
