/*
 * Shows a preview of a topic's test file in a WebView and lets the tutor pick that test from the
 * toolbar. onCreate needs a Topic extra under "param_test"; without it, a message is shown and the
 * activity finishes. The WebView loads the preview link inside an embedded document viewer, and a
 * progress view stays visible from page start to page finish. Choosing the menu option returns
 * RESULT_OK, which SelectTopicFragment treats as a request to submit its current selection. The
 * WebView is paused and resumed along with the activity and torn down in onDestroy.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.valmera.app.R;
import co.valmera.app.data.model.tests.Topic;
import co.valmera.app.ui.base.BaseActivity;

import co.valmera.app.databinding.ActivityPreviewTestBinding;

public class PreviewTestActivity extends BaseActivity {

    public ActivityPreviewTestBinding binding;
    public Topic topic;

    public final void releaseWebView() {
        // Clears state, swaps in a blank page and pauses before destroy; destroy comes last
        // because the WebView can't be used after it.
        binding.webView.clearHistory();
        binding.webView.clearCache(false);
        binding.webView.loadUrl("about:blank");
        binding.webView.onPause();
        binding.webView.removeAllViews();
        binding.webView.destroyDrawingCache();
        binding.webView.destroy();
    }

    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // Needs topic, so it runs only from setupWebView, after topic has been assigned.
        getSupportActionBar().setTitle(topic.getItemName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPreviewTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A missing intent and a missing extra both end the activity before any WebView setup.
        if (getIntent() == null || getIntent().getParcelableExtra("param_test") == null) {
            showMessage(getString(R.string.error_viewing_test));
            finish();
        } else {
            topic = getIntent().getParcelableExtra("param_test");

            setupExtras();
            setupWebView();
        }
    }

    public final void setupWebView() {
        setupToolbar();
        binding.webView.setWebViewClient(new PreviewWebViewClient());

        // JavaScript and DOM storage are turned on for the viewer page loaded below.
        binding.webView.getSettings().setLoadsImagesAutomatically(true);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.webView.getSettings().setMixedContentMode(0);
        }


        binding.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The preview file is shown through the embedded Google Docs viewer
        String url = "http://docs.google.com/gview?embedded=true&url=".concat(Uri.encode(topic.getPreviewUrl()));
        // If getPreviewUrl() returns null, String.concat throws NullPointerException. The URL is
        // encoded before it is appended after url=.
        binding.webView.loadUrl(url);
    }

    public final void setupExtras() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);

        MenuItem selectTestItem = menu.findItem(R.id.option_1);
        // Reuses a generic one-item menu and gives its only item a new title.
        selectTestItem.setTitle(R.string.select_test);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        binding.webView.onPause();
        // pauseTimers acts on every WebView in the process, not just this one; onResume restores
        // the timers and the view in reverse order.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.option_1) {
            Intent returnIntent = new Intent();
            // The result intent carries no data; the caller reads only the result code.
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
        // This line is also reached after finish for option_1, so the superclass still sees that
        // item.
        return super.onOptionsItemSelected(item);
    }

    public class PreviewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows loads in this same WebView and not in an outside app;
            // returning true marks the load as handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The url and favicon are not passed on to the superclass.
            super.onPageStarted(view, null, null);
            // Shown at each page start and hidden again in onPageFinished.
            binding.progressLayout.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            binding.progressLayout.progressView.setVisibility(View.GONE);
        }
    }
}
