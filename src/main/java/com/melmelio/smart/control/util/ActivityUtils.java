package com.melmelio.smart.control.util;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmelio.smart.control.R;

public class ActivityUtils {

    /**
     * Shows a help page in a full screen dialog with an embedded browser, as
     * DeviceScannerActivity.showHelp does. Tapping outside closes it.
     */
    public static void showHelpURLDialog(Activity activity, String url) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_help_wifi_discovery);
        WebView webview = (WebView) dialog.findViewById(R.id.webview_help);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Linked pages stay in this WebView.
                return false;
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
