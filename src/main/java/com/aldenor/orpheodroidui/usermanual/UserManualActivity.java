/*
 * Shows a web page by loading a URL string resource into a WebView at creation, with no WebView
 * settings changed.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidui.R;

/**
 * The user manual page (R.string.user_manual_url) in a web view.
 */
public class UserManualActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_manual);
        WebView webView = findViewById(R.id.user_manual_webview);
        // Loaded again on every creation, since no saved web view state is restored.
        webView.loadUrl(getString(R.string.user_manual_url));
    }
}
