/*
 * Builds on Base_Activity, so the title and bottom bars stay; the content area gets a layout whose
 * WebView loads the "url" extra.
 */
package com.ixrelor.activity.main;

import android.os.Bundle;
import android.webkit.WebView;

import com.selnovo.totokan.R;

/**
 * Shows the page of the "url" extra.
 */
public class Web_Activity extends Base_Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_web);
        // contentView exists only after setContentLayout, so this lookup must follow it.
        WebView webView = contentView.findViewById(R.id.webView1);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
