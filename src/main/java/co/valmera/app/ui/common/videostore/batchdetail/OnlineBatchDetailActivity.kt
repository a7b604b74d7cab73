/*
 * Hosts a store web page for either a bought batch or a deeplinked page, and adds tutor actions
 * around it. onCreate picks the page address and sets batchCode, which both the options menu and
 * the settings launch read. Back presses go to the web fragment first. A settings result of 70
 * closes the screen.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.databinding.ActivityOnlineBatchDetailBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.config.ConfigProvider
import co.valmera.app.ui.common.videostore.webview.StoreCommonWebViewFragment

/**
 * A bought store course's batch (PARAM_BATCH_CODE, PARAM_BATCH_NAME, PARAM_COURSE_ID); a tutor opens its settings or
 * recommends its course from the menu. A store page of a deeplink (COURSE_OVERVIEW_WEBVIEW, its address in
 * EXTRA_PARAM_ONE) opens in the same web screen.
 */
class OnlineBatchDetailActivity : BaseActivity() {

    private lateinit var batchCode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val page = intent.getStringExtra("EXTRA_PARAM_ONE")
        // A batch code takes priority. With only a deeplink page, batchCode is empty, which later
        // hides the tutor menu. With neither, the screen closes.
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE") ?: page?.let { "" } ?: return finish()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_BATCH_NAME")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A deeplink address is used as given; otherwise the batch page is built from the base
        // URL. The page is added only on a fresh start, so a restored fragment keeps its own page.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.fragment_container,
            StoreCommonWebViewFragment.newInstance(page ?: "${ConfigProvider.getBaseUrl()}pages/store/batches/$batchCode", 1)).commit()
    }

    override fun onBackPressed() {
        // Back is offered to the web page first, then to the fragment's own back stack, and only
        // then to the activity.
        val page = supportFragmentManager.findFragmentById(R.id.fragment_container) as? StoreCommonWebViewFragment
        // When canGoBackInWebView returns true, the press is consumed here and nothing further
        // happens in this method.
        if (page?.canGoBackInWebView() == true) return
        if (page?.canGoBack() == true) page.onMobileBackPressed() else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Both items need a tutor account and a non-empty batch code, so a page opened from a
        // deeplink alone never shows them.
        if (getBaseApplication().dataManager.getUserType() == AppConstants.UserRole.TUTOR.value && batchCode.isNotEmpty()) {
            menu.add(0, MENU_SETTINGS, 0, R.string.settings)
            menu.add(0, MENU_RECOMMEND, 1, R.string.recommend)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            MENU_SETTINGS -> startActivityForResult(Intent(this, OnlineBatchSettingsActivity::class.java)
                .putExtra(OnlineBatchSettingsActivity.PARAM_BATCH_CODE, batchCode), REQUEST_SETTINGS)
            // The course is recommended under the toolbar title, which was set from
            // PARAM_BATCH_NAME. A missing course id is passed as -1.
            MENU_RECOMMEND -> startActivity(RecommendCourseActivity.createIntent(this,
                intent.getIntExtra("PARAM_COURSE_ID", -1), supportActionBar?.title.toString(), null, null))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The settings screen answers 70 once the batch is deleted: there is nothing left to show. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETTINGS && resultCode == 70) finish()
    }

    companion object {
        private const val REQUEST_SETTINGS = 71
        private const val MENU_SETTINGS = Menu.FIRST
        private const val MENU_RECOMMEND = Menu.FIRST + 1
    }
}
