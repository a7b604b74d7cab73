/*
 * A base activity that inflates the layout from getLayoutId before calling setupViews with the
 * saved state, so subclasses can already find their views in setupViews.
 */
package co.valmera.app.ui.mvvmbase

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        setupViews(savedInstanceState)
    }

    abstract fun getLayoutId() : Int
    abstract fun setupViews(savedInstanceState: Bundle?)
}
