/*
 * Shows a tour stop as web content, either a URL taken from the stop's properties or its HTML text
 * wrapped for display, over an optional background image. onViewCreated sets up the WebView, then
 * starts a worker thread. That thread resolves the background image, reads the stop's html,
 * poi_bg_color and url/url_android properties into fields, and posts loadWebView back to the UI
 * thread. loadWebView prefers the URL over the HTML. The action bar's back button reloads the
 * start page; the next onPageFinished clears the history flagged by clearHistory, so canGoBack
 * turns false and updateActionBar falls through to finishing the activity or hiding back.
 */
package com.aldenor.orpheodroidui.stop.news;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;

import java.io.File;

public class StopNewsFragment extends StopFragment {

    ImageView mBackground;
    private WebView mWebview;
    private RelativeLayout mLayout;
    /**
     * Built by loadWebView and reused by the back listener in updateActionBar to reload the same
     * page when there is no url.
     */
    private String HTML;
    private String url;
    /**
     * Set by the back listener and consumed by the next onPageFinished; without it the reloaded
     * start page would still have history and the back button would keep showing.
     */
    private boolean clearHistory = false;


    /**
     * Filled on the worker thread in onViewCreated and read by loadWebView, which is posted only
     * after the property loop ends; null means the stop had no such property.
     */
    private String content = null, bgColor = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.stop_news, container, false);
        mLayout = view.findViewById(R.id.stop_html_layout);
        mBackground = (ImageView)view.findViewById(R.id.stop_html_background_imageview);
        mWebview = (WebView)view.findViewById(R.id.stop_html_webview);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long time=System.currentTimeMillis();
        mWebview.setWebViewClient(new BrowserWebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        // DOM storage and its database path are set before any page loads, so pages can keep local
        // storage in the app's private databases directory.
        File dir = getContext().getApplicationContext().getDir("databases", Context.MODE_PRIVATE);
        String databasePath = dir.getPath();

        mWebview.getSettings().setDatabasePath(databasePath);
        mWebview.getSettings().setDomStorageEnabled(true);

        (new Thread(() -> {
            //Setting bg
            Source source = TourMLManager.getInstance().getSource(mTour, mStop, "background_image");
            // The stop's own background_image source wins and the theme's theme_html_bg_image
            // asset is the fallback; with neither, the image view keeps what the layout gives it.
            String uri = null;
            if(source != null)
                uri = source.getUri();

            if(uri == null)
                uri = ThemeManager.getInstance().getAssetUri("theme_html_bg_image");

            if(uri != null)
                dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        if (source != null) {
                            Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath());
                            if (bitmap != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> mBackground.setImageBitmap(bitmap));
                            }
                        }
                    }
                });

            // Only while the fragment still has an activity: it may detach while this runs.
            if (getActivity() != null)
                getActivity().runOnUiThread(StopNewsFragment.this::updateActionBar);

            // Later properties overwrite earlier ones, so the last html or poi_bg_color entry
            // wins; url and url_android share one field, so whichever comes last is used, but a
            // null value never clears an earlier url.
            if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

                for(Property prop : mStop.getPropertySet().getList()) {
                    if(prop.getName().equals("html"))
                        content = prop.getProperty();

                    if(prop.getName().equals("poi_bg_color"))
                        bgColor = prop.getProperty();

                    if((prop.getName().equalsIgnoreCase("url") || (prop.getName().equalsIgnoreCase("url_android"))) && prop.getProperty() != null)
                        url = prop.getProperty();

                }
            }
            // If the activity is gone by now, nothing is loaded.
            if (getActivity() != null)
                getActivity().runOnUiThread(StopNewsFragment.this::loadWebView);
        })).start();

        Log.d(getClass().getSimpleName(), "LOAD HTML TIME = " +  (System.currentTimeMillis()-time) + " ms");
    }

    private void loadWebView() {

        // Wraps content with the body1 text size and the webviewPadding dimension in pixels; this
        // runs even when a url will be loaded instead.
        HTML= StringFormat.embbedHTMLString(content, (int) FontSize.body1.getSize(),mWebview.getContext().getResources().getDimensionPixelSize(R.dimen.webviewPadding),getContext());

        if(OrpheoApplication.isDebugModeEnabled)
            HTML = FontSize.body1.toString();

        // A URL replaces the HTML entirely; the HTML is loaded with the app's external files
        // directory as its base, so relative paths in it resolve to files stored there.
        if(url != null)
            mWebview.loadUrl(url);
        else
            mWebview.loadDataWithBaseURL("file://" + getContext().getExternalFilesDir(null), HTML , "text/html", "utf-8", null);

        // The property is parsed as a decimal ARGB int, and "0" counts as unset: "-1" gives
        // 0xFFFFFFFF, opaque white, while "0" or no property falls back to the html_bg color
        // resource; a non-numeric value makes parseInt throw NumberFormatException.
        if(bgColor != null && !bgColor.equalsIgnoreCase("0"))
            mWebview.setBackgroundColor(Integer.parseInt(bgColor));
        else
            mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));

    }



    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();

        if(getActivity() != null)
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),
                    getResources().getString(R.string.analytics_screen_news),
                    getResources().getString(R.string.analytics_screen_news));
    }

    @Override
    public void refresh() {
        updateActionBar();
        // isAdded guards getResources, which needs an attached fragment; the zero-delay post
        // defers requestLayout until the current message has finished.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (mLayout != null) {
                mLayout.postDelayed(()-> mLayout.requestLayout(), 0);
            }
        }
    }

    /*
           Private Class BrowserWebViewClient
            Define the onPageFinished event
     */
    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Runs after every load, including link navigation inside the page, so the action bar's
         * back button follows canGoBack.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(clearHistory){
                clearHistory = false;
                view.clearHistory();
            }

            updateActionBar();
        }

    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();

        // Only the fragment that the menu activity reports as current may change the shared action
        // bar.
        if (getMenuActivityCallback() == null ||! getMenuActivityCallback().isCurrentFragment(this))
            return;
        IOrpheoActionBar actionBar = getMenuActivityCallback().getOrpheoActionBar();

        // There are three cases. With web history, back reloads the start page and flags its
        // history for clearing. Otherwise a non-root activity gets a back button that finishes it.
        // Otherwise back is hidden.
        if (mWebview.canGoBack()) {
            actionBar.displayBack(true);
            actionBar.setOnClickBackListener((view)->{
                clearHistory = true;
                if(url != null)
                    mWebview.loadUrl(url);
                else
                    mWebview.loadDataWithBaseURL("file://" + getContext().getExternalFilesDir(null), HTML , "text/html", "utf-8", null);
            });

        } else if (getActivity()!=null && !getActivity().isTaskRoot()) {
            // finish activity to return in previous one
            actionBar.displayBack(true);
            actionBar.setOnClickBackListener((view) -> getActivity().finish());

        } else {
            actionBar.displayBack(false);

        }
    }
}
