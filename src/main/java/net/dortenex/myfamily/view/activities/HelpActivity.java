/*
 * Shows the app's help page in a WebView inside the shared drawer layout. A progress bar is shown
 * by the nested HelpWebViewClient when a page starts and hidden when it finishes. The client also
 * turns links followed inside the page into reloads of the help address, and on a main-frame load
 * error it shows a dialog and blanks the view. Most lifecycle overrides only log and defer to
 * BaseActivity, while onStart refreshes the toolbar title and theme colours each time the screen
 * becomes visible.
 */
package net.dortenex.myfamily.view.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.log.Logger;

public class HelpActivity extends BaseActivity{

    String url;
    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        url = getString(R.string.url_help);

        setupToolbar();
        setupNavigationView();
        // Marks the fifth drawer menu item as checked, so this depends on the menu's item order.
        navigationView.getMenu().getItem(4).setChecked(true);

        progressBar = (ProgressBar)findViewById(R.id.progress_load_page);
        webView = (WebView) findViewById(R.id.web_page);
        // The client is attached before loadUrl so that the very first load already drives the
        // progress bar.
        webView.setWebViewClient(new HelpWebViewClient(this));
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        // This later setCacheMode call replaces the LOAD_DEFAULT set above. Cached copies are used
        // whenever present, and the network only when they are missing.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("HelpActivity", "onStart");
        setActionBarTitle();
        applyThemeColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.msg("HelpActivity", "onResume");
        onUpdateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.msg("HelpActivity", "onStop ОЧИСТКА ПАМЯТИ");
    }

    @Override
    public void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onDestroy() {
        Logger.msg("HelpActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setActionBarTitle(){
        super.setActionBarTitle();
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.help_action_title));
    }

    @Override
    public void applyThemeColors(){
        super.applyThemeColors();
    }

    public class HelpWebViewClient extends WebViewClient {

        /**
         * Holds the activity passed to the constructor, which the callbacks cast back to
         * HelpActivity to reach progressBar and webView. In the page start and finish callbacks, a
         * failed cast or a missing view is only logged.
         */
        Context context;

        HelpWebViewClient(Context activity){
            this.context = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                ((HelpActivity)context).progressBar.setVisibility(View.VISIBLE);
            }catch (Exception e) {
                e.printStackTrace();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                ((HelpActivity)context).progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the requested navigation, and the help address is loaded in
            // its place, so a followed link reloads the help page.
            view.loadUrl(HelpActivity.this.url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // When the page itself fails, a dialog is shown and the view is cleared to
            // about:blank. A failed image or script leaves the page as it is.
            if (!request.isForMainFrame())
                return;
            // Runs once for each main-frame error. Loading about:blank afterwards replaces the
            // failed page in the view.
            Navigator.showDialog(context, context.getString(R.string.internet_error_web_page), getString(R.string.ok),  null, null);
            ((HelpActivity)context).webView.loadUrl("about:blank");
        }
    }


}
