/*
 * Opens the stored university home page in a WebView added directly to the main frame. The view is
 * titled as the homepage menu, and the screen name is passed to say on every resume.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.R;

/**
 * University home page (drawer menu_homepage), the home_url stored at university registration.
 */
public class SitinWebViewActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_homepage));
        setBlueTitleBarText(getString(R.string.menu_homepage));

        WebView webView = new WebView(getContext());
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is enabled so script-driven pages work inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        mMainFrameLayout.addView(webView);
        // Loaded once in onCreate, so coming back to the screen through onResume does not reload
        // the page.
        webView.loadUrl(UniversityInformation.getInstance(getContext()).getHomeUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_homepage)));
    }
}
