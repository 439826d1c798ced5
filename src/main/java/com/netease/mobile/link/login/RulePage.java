/*
 * Shows a protocol's text, loaded into a WebView from the URL given at construction, with a close
 * button. The navigator sets this page's fields before calling bindView, so navigator is already
 * set when the close action runs.
 */
package com.netease.mobile.link.login;

import android.view.View;
import android.webkit.WebView;

import com.netease.mobile.link.R;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.widget.DebouncedClickListener;

/**
 * A protocol's text, from its URL; closing it goes back to the page that opened it.
 */
public class RulePage extends BasePage {
    private final String url;

    public RulePage(String url) {
        this.url = url;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.mobile_link__rule;
    }

    @Override
    public final void bindView(View view) {
        ((WebView) view.findViewById(R.id.wv_mobile_link__rule)).loadUrl(url);
        view.findViewById(R.id.btn_mobile_link__close).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick() {
                // Shows the step before this one again; taps within half a second of the last are
                // dropped.
                navigator.back();
            }
        }.toListener());
    }

    @Override
    public final String getPageName() {
        return "service_rule";
    }
}
