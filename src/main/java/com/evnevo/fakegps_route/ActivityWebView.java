package com.evnevo.fakegps_route;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.HM.fakegps.R;

/**
 * Shows a web page inside the app. onCreate reads a URL and a title from the launching intent's
 * extras, closes at once if there are no extras, and otherwise passes the URL to loadUrl, which
 * sets up JavaScript, installs the clients and starts loading. The url field is shared state: it
 * starts as the intent's URL and is replaced on every in-page navigation, so the toolbar's browser
 * action opens the page last navigated to. The back key steps back through the WebView history
 * before closing the activity.
 */
public class ActivityWebView extends AppCompatActivity {
    WebView webView;
    Toolbar toolbar;
    ProgressBar progressBar;
    /**
     * Holds the page URL last navigated to and is read by the open-in-browser action. It stays
     * null if the intent carried no URL extra.
     */
    String url;

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String pageUrl) {
        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // enable javascript to open popup
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // disable multiple windows popup
        webView.getSettings().setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("My Webview", "shouldOverrideUrl" + url);

                // Recording the URL keeps the browser action in step with links followed inside
                // the page. Returning false lets the WebView load the link itself instead of
                // handing it to another app.
                ActivityWebView.this.url = url;
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, matching setMax(100) in onCreate. The bar hides
                // only at exactly 100, so a new load that drops progress back to, say, 10 shows it
                // again.
                progressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });

        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds the content.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_webview);

        toolbar =  findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.toolbar_progress_bar);
        webView = findViewById(R.id.webView);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar.setProgress(0);
        progressBar.setMax(100);
        setSupportProgressBarIndeterminateVisibility(true);

        Bundle extras = getIntent().getExtras();

        // Without extras there is no URL to load, so the activity closes instead of showing a
        // blank page.
        if (extras != null) {
            this.url = extras.getString("ActivityWebView:objurlwebview");

            String title = extras.getString("ActivityWebView:objurltitle");
            toolbar.setTitle(title);

            this.loadUrl(this.url);
        } else {
            this.finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_webview_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down action is handled, so each press goes back one page. Returning true
        // stops the default back handling from closing the activity while history remains.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_menu_browser:
                // ensureHttpPrefix is applied to the latest url so that an address without a
                // scheme still parses into a URI that a browser can open.
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.ensureHttpPrefix(url)));
                startActivity(browseIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
