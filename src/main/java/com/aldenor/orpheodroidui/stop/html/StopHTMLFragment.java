/*
 * Shows a stop's HTML content or a URL in a WebView, or hands the URL to an external browser when
 * the stop asks for that. onCreate reads the arguments and zoom limits; onCreateView either
 * finishes the activity and launches the browser, returning no view, or inflates the layout and
 * wires the accessibility buttons. onViewCreated then configures the WebView, fills html, keycode
 * and url from the stop's properties, resolves a background color and loads the content. Links
 * clicked in the page are sent to external apps by scheme. Optional accessibility controls toggle
 * a dark mode through a page script and step the WebView text zoom between resource-defined
 * limits.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.StringFormat;
import com.squareup.picasso.Picasso;

import java.io.File;

public class StopHTMLFragment extends StopFragment {

    /**
     * Argument keys read in onCreate; ARG_HTML wins over the stop's html-like properties, while a
     * non-null url or url_android property overrides ARG_URL.
     */
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_URL = "ARG_URL";
    public static final String ARG_HTML = "ARG_HTML";
    public static final String ARG_ENABLE_ACCESSIBILITY = "ARG_ENABLE_ACCESSIBILITY";

    public static final int COLOR_DARK_TXT = Color.WHITE;
    public static final int COLOR_DARK_BG = Color.BLACK;
    /**
     * Theme color for the increase and decrease buttons, falling back to black.
     */
    public static final String THEME_KEY_ACCESSIBILITY_BG_COLOR = "theme_player_transcription_accessibility_bg_color";

    protected String title;
    protected String url;
    protected String html;
    protected String keycode;
    protected WebView mWebview;
    protected ImageView mBackground;
    /**
     * Taken from the stop's poi_bg_color, else the theme, else R.color.html_bg; turning dark mode
     * off restores the background to this value.
     */
    protected Integer bgColor;
    /**
     * Starts off, matching the black dark-mode button background set in onCreateView.
     */
    private boolean darkModeEnabled = false;

    protected Button btnAccessibilityDarkMode;
    protected Button btnAccessibilityIncreaseTxt;
    protected Button btnAccessibilityDecreaseTxt;
    private boolean enableAccessibilityControls = false;
    /**
     * Percentages for WebView text zoom, read from integer resources in onCreate.
     */
    protected int maxTextZoom;
    protected int minTextZoom;
    protected int textZoomStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            title = getArguments().getString(ARG_TITLE);
            html = getArguments().getString(ARG_HTML);
            enableAccessibilityControls = getArguments().getBoolean(ARG_ENABLE_ACCESSIBILITY);
        }

        maxTextZoom = getResources().getInteger(R.integer.stop_html_max_text_zoom);
        minTextZoom = getResources().getInteger(R.integer.stop_html_min_text_zoom);
        textZoomStep = getResources().getInteger(R.integer.stop_html_text_zoom_step);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Open the html url in the external browser
        if (TourMLManager.getInstance().isProperty(mStop, "url_open_external_browser")) {
            String urlTmp;
            urlTmp = TourMLManager.getInstance().getProperty(mStop, "url_android");
            // url_android wins over url; if both are missing no browser is opened.
            if (null == urlTmp) {
                urlTmp = TourMLManager.getInstance().getProperty(mStop, "url");
            }
            // The activity is finished before the browser is launched; with neither url_android
            // nor url, the stop just closes.
            finishActivity();
            if (urlTmp != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlTmp)));
            }
            // With no view returned, onViewCreated does not run and the WebView fields stay null,
            // which onDestroy tolerates.
            return null;
        }
        // Open the html inside OrpheoDroid
        else {
            View v = inflater.inflate(R.layout.stop_html, container, false);

            mWebview = v.findViewById(R.id.stop_html_webview);
            mBackground = v.findViewById(R.id.stop_html_background_imageview);

            // Accessibility controls
            btnAccessibilityDarkMode = v.findViewById(R.id.stop_html_btn_switch_color);
            btnAccessibilityDarkMode.setOnClickListener(view -> onSwitchColorClicked());
            // Initial colors match darkModeEnabled being false, so the button background is black.
            setAccessibilityBtnBackgroundColor(btnAccessibilityDarkMode, darkModeEnabled ? COLOR_DARK_TXT : COLOR_DARK_BG);

            final int color = ThemeManager.getInstance().getColor(THEME_KEY_ACCESSIBILITY_BG_COLOR, COLOR_DARK_BG);

            btnAccessibilityIncreaseTxt = v.findViewById(R.id.stop_html_btn_increase_text);
            btnAccessibilityIncreaseTxt.setOnClickListener(view -> onIncreaseTextClicked());
            setAccessibilityBtnBackgroundColor(btnAccessibilityIncreaseTxt, color);

            btnAccessibilityDecreaseTxt = v.findViewById(R.id.stop_html_btn_decrease_text);
            btnAccessibilityDecreaseTxt.setOnClickListener(view -> onDecreaseTextClicked());
            setAccessibilityBtnBackgroundColor(btnAccessibilityDecreaseTxt, color);

            // The accessibility row is hidden unless the argument turned it on.
            v.findViewById(R.id.stop_html_layout_accessibility)
                    .setVisibility(enableAccessibilityControls ? View.VISIBLE : View.GONE);

            return v;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back navigates inside the webview history before leaving the stop
        if (stopActivityListener != null) {
            // Replaces the action bar's back handler so that back steps through pages visited
            // inside the WebView first.
            stopActivityListener.getOrpheoActionBar().setOnClickBackListener(v -> {
                if (mWebview != null && mWebview.canGoBack()) {
                    mWebview.goBack();
                } else {
                    finishActivity();
                }
            });
        }

        // Open links in external apps, enable JavaScript, disable built-in zoom controls and make the webview scrollbars float over the layout.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String link) {
                // open links inside the browser
                if (link.startsWith("http:") || link.startsWith("https:")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startNextActivity(browserIntent);
                    return true;
                } else if (link.startsWith("tel:")) {
                    // ACTION_DIAL only prefills the number in the dialer without placing a call.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
                    startNextActivity(phoneIntent);
                    return true;
                } else if (link.startsWith("mailto:")) {
                    // MailTo splits the link into recipient, cc, subject and body for the send
                    // intent.
                    MailTo mt = MailTo.parse(link);

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) {
                        i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    }
                    // The rfc822 type limits the chooser to mail apps.
                    i.setType("message/rfc822");

                    startNextActivity(i);
                }
                // Every link, including unmatched schemes, is consumed, so the WebView never
                // navigates itself and other links do nothing.
                return true;
            }
        });
        // evaluateJavascript in onSwitchColorClicked needs JavaScript enabled.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        IDataPersistence dataPersistence = new DataFilesPersistence(view.getContext());
        // The theme background image is loaded only without accessibility controls, asynchronously
        // from local persistence into mBackground.
        if (!enableAccessibilityControls && ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    // No stored source for the URI leaves the plain background.
                    if (source == null)
                        return;
                    Picasso.get().load(new File(source.getFilePath())).into(mBackground);
                }
            });
        }

        //Retrieve the url, keycode and the html from the TourML file
        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            // Names are matched case-insensitively in list order: html takes the first non-null
            // value from the description-like properties unless ARG_HTML set it, keycode the last
            // match, url the last non-null url or url_android.
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("html")
                        || property.getName().equalsIgnoreCase("description")
                        || property.getName().equalsIgnoreCase("poi_description")
                        || property.getName().equalsIgnoreCase("audio_description")
                        || property.getName().equalsIgnoreCase("video_description")
                        || property.getName().equalsIgnoreCase("html_description")) {
                    if (html == null) {
                        html = property.getProperty();
                    }
                } else if (property.getName().equalsIgnoreCase("keycode")
                        || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                } else if ((property.getName().equalsIgnoreCase("url")
                        || property.getName().equalsIgnoreCase("url_android"))
                        && property.getProperty() != null) {
                    url = property.getProperty();
                }
            }
        }

        //Retrieve the background color setting from the stop properties or the theme
        bgColor = TourMLManager.getInstance().getColorProperty(mStop, "poi_bg_color");
        // A missing stop color falls back to the theme color, whose own fallback is the app's
        // html_bg resource.
        if (bgColor == null) {
            bgColor = ThemeManager.getInstance().getColor("theme_html_bg_color", getResources().getColor(R.color.html_bg));
        }

        // With neither a url nor html the WebView is left empty.
        if (url != null || html != null) {
            loadWebView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebview != null) {
            // Releases the WebView after the fragment is destroyed; the null check covers the
            // external-browser path.
            mWebview.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The same screen name is reported for both the screen and its class.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_poi_html), getResources().getString(R.string.analytics_screen_poi_html));
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The title comes only from ARG_TITLE; when it is empty the base class's action bar title
        // is kept.
        if (stopActivityListener != null && stopActivityListener.getOrpheoActionBar() != null && !TextUtils.isEmpty(title)) {
            stopActivityListener.getOrpheoActionBar().setTitle(title);
        }
    }

    /**
     * Apply the html formating
     *
     * @return an html styled string
     */
    protected String getHtml() {
        // In debug mode the page shows the body1 font size's string form instead of the stop
        // content.
        if (OrpheoApplication.isDebugModeEnabled) {
            return FontSize.body1.toString();
        }
        // Wraps the raw HTML using the body1 text size, the webview padding in pixels and the dark
        // background and text colors.
        return StringFormat.embbedHTMLString(html, (int) FontSize.body1.getSize(), getResources().getDimensionPixelSize(R.dimen.webviewPadding), getContext(), COLOR_DARK_BG, COLOR_DARK_TXT);
    }

    /**
     * Load the HTML or redirect to the url in a webview
     */
    private void loadWebView() {
        // A url takes precedence when both url and html are set.
        if (this.url != null) {
            mWebview.loadUrl(this.url);
        } else {
            String html = getHtml();
            // The base URL is the app's external files directory, so relative paths in the HTML
            // resolve against files stored there.
            mWebview.loadDataWithBaseURL("file://" + getContext().getExternalFilesDir(null), html, "text/html", "utf-8", null);
        }

        if (bgColor != null) {
            mBackground.setBackgroundColor(bgColor);
            mWebview.setBackgroundColor(bgColor);
        }

        mWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Start an intent only if the package manager can handle it.
     */
    private void startNextActivity(Intent nextIntent) {
        // resolveActivity returns null when no installed app accepts the intent, and the link is
        // then ignored.
        if (nextIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(nextIntent);
        }
    }

    protected void onSwitchColorClicked() {
        darkModeEnabled = !darkModeEnabled;
        btnAccessibilityDarkMode.setTextColor(darkModeEnabled ? COLOR_DARK_BG : COLOR_DARK_TXT);
        // The page itself switches through a toggleDarkMode() function in the loaded page; its
        // result is ignored.
        mBackground.setBackgroundColor(darkModeEnabled ? COLOR_DARK_BG : bgColor);
        setAccessibilityBtnBackgroundColor(btnAccessibilityDarkMode, darkModeEnabled ? COLOR_DARK_TXT : COLOR_DARK_BG);

        mWebview.evaluateJavascript("toggleDarkMode()", null);
    }

    protected void onIncreaseTextClicked() {
        // Any increase leaves room to decrease, so the decrease button is re-enabled first.
        btnAccessibilityDecreaseTxt.setEnabled(true);
        int currentSize = mWebview.getSettings().getTextZoom();

        currentSize += textZoomStep;

        // The zoom is clamped at the limit: with a step of 10 and a maximum of 150, a click at 145
        // gives 155, which is cut to 150 and disables the button.
        if (currentSize >= maxTextZoom) {
            btnAccessibilityIncreaseTxt.setEnabled(false);
            currentSize = maxTextZoom;
        }
        mWebview.getSettings().setTextZoom(currentSize);
    }

    protected void onDecreaseTextClicked() {
        // Any decrease leaves room to increase again.
        btnAccessibilityIncreaseTxt.setEnabled(true);

        int currentSize = mWebview.getSettings().getTextZoom();
        currentSize -= textZoomStep;

        // Mirrors the increase path: the value is clamped to the minimum and the decrease button
        // is disabled once it is reached.
        if (currentSize <= minTextZoom) {
            btnAccessibilityDecreaseTxt.setEnabled(false);
            currentSize = minTextZoom;
        }
        mWebview.getSettings().setTextZoom(currentSize);
    }

    private void setAccessibilityBtnBackgroundColor(Button accessibilityBtn, @ColorInt int color) {

        // Only a shape background can be recolored
        if (!(accessibilityBtn.getBackground() instanceof GradientDrawable))
            return;

        // mutate gives this button its own drawable, so recoloring does not change other views
        // sharing the same background resource.
        GradientDrawable accessibilityBtnBg = (GradientDrawable) accessibilityBtn.getBackground().mutate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // GradientDrawable accepts a ColorStateList only from API 21, so older versions get
            // the plain color.
            accessibilityBtnBg.setColor(ResourceUtils.getSelectableColorStateList(color));
        } else {
            accessibilityBtnBg.setColor(color);
        }
        accessibilityBtnBg.invalidateSelf();
    }

    @Override
    public int preferredScreenOrientation() {
        // Follows the sensor, and also the user's rotation lock.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    /**
     * The StopFragment hooks clear, pause, refresh and resume need no work here.
     */
    @Override
    public void clear() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void resume() {
    }
}
