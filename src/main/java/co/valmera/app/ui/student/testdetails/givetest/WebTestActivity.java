/*
 * Runs an online test in a WebView that loads the URL passed in the launching intent, under a
 * toolbar titled with the test name. The string extra "PARAM_URL" and the parcelable extra
 * "PARAM_TEST" are both required; if either is missing, an error toast is shown and the activity
 * closes. TestWebViewClient keeps every navigation inside the WebView and sets testCompleted once
 * the quiz report page is reached. Until then, back and the toolbar's up arrow open a quit
 * confirmation; after it, they finish the activity with RESULT_OK.
 */
package co.valmera.app.ui.student.testdetails.givetest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;

import co.valmera.app.databinding.ActivityWebTestBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener;

public class WebTestActivity extends BaseActivity {

    public ActivityWebTestBinding binding;
    public String url;
    public TestBaseModel testModel;
    public CommonMessageDialog quitDialog;
    public boolean testCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording, and hides the window's content from
        // non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
        binding = ActivityWebTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if (getIntent() != null && getIntent().getStringExtra("PARAM_URL") != null && getIntent().getParcelableExtra("PARAM_TEST") != null) {
            url = getIntent().getStringExtra("PARAM_URL");
            testModel = getIntent().getParcelableExtra("PARAM_TEST");
            initTestData();
            setupWebView();
        } else {
            showToast(R.string.label_error_opening_test_try_again);
            this.finish();
        }
    }

    public final void setupWebView() {

        setupToolbar();
        // Only builds the dialog and its listener. onBackPressed shows it later, so this must run
        // before back can be pressed.
        showQuitDialog();
        binding.webView.setWebViewClient(new TestWebViewClient());
        binding.webView.getSettings().setLoadsImagesAutomatically(true);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load some HTTP sub-resources. The setter only exists from
            // Lollipop on, hence the version check.
            binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        binding.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        binding.webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (testCompleted) {
            // The caller gets RESULT_OK only from here. Leaving through the quit dialog keeps the
            // default RESULT_CANCELED.
            setResult(RESULT_OK, new Intent());
            this.finish();
        } else {
            quitDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
        }
    }

    public final void initTestData() {

    }

    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(testModel.getTestName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        // The WebView is paused before super.onPause. pauseTimers stops JavaScript timers for
        // every WebView in the process, and onResume undoes both calls.
        binding.webView.onPause();
        binding.webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.webView.resumeTimers();
        binding.webView.onResume();
    }

    @Override
    public void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    public final void releaseWebView() {
        // Loading about:blank stops the running page before the WebView is torn down. destroy
        // comes last, and the WebView cannot be used after it.
        binding.webView.clearHistory();
        binding.webView.clearCache(false);
        binding.webView.loadUrl("about:blank");
        binding.webView.onPause();
        binding.webView.removeAllViews();
        binding.webView.destroyDrawingCache();
        binding.webView.destroy();
    }

    public final void showQuitDialog() {
        quitDialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.label_quit_only),
                getString(R.string.label_test_incomplete), getString(R.string.label_msg_quit_the_test));
        quitDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // Finishes without calling setResult, so the caller sees the test as cancelled.
                WebTestActivity.this.finish();
            }

            @Override
            public void onCancel() {
                quitDialog.dismiss();
            }
        });
    }

    public class TestWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the URL in this same WebView and returns true, so links open inside the
            // activity and not in an external browser.
            view.loadUrl(url);
            // Reaching the quiz report page means the test has been submitted
            if (url.contains("https://www.proprofs.com/quiz-school/quizreport.php?")) {
                testCompleted = true;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            binding.progressLayout.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, null, null);
            binding.progressLayout.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow reuses the back logic, so the quit check also applies to it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
