/*
 * Controls page loading for the offer wall. Links containing the SDK host keep loading in the same
 * WebView, and every other link opens through an ACTION_VIEW intent. When useDisplayAd is set, the
 * activity finishes after handing off an outside link. While a page loads, the activity's progress
 * bar is shown. A load error replaces the whole content view with a centred failure message.
 */
package com.misaza.qumi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class OfferWebViewClient extends WebViewClient {
    final gameActivity activity;

    OfferWebViewClient(gameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        DebugLog.log("ZWOffers", "URL = [" + url + "]");
        DebugLog.log("alexzwofferswebview", "shouldoverrideurlloading");

        // This is a substring match anywhere in the URL, not a comparison of the host part alone.
        if (url.contains(SdkConfig.host)) {
            DebugLog.debug("alexzwofferswebview", "shouldoverrideurlloading123456789aaaaaaaaaaaaaaaaaaaaaaa");
            DebugLog.log("ZWOffers", "Open redirecting URL = [" + url + "]");
            view.loadUrl(url);
        } else {
            DebugLog.debug("alexzwofferswebview", "shouldoverrideurlloading222222222222aaaaaaaaaaaaaaaaaaaaaaaa");
            DebugLog.log("ZWOffers", "Opening URL in new browser = [" + url + "]");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activity.startActivity(intent);
            DebugLog.log("ZWOffers", "skipOfferWall: " + this.activity.useDisplayAd);
            if (this.activity.useDisplayAd) {
                this.activity.finish();
            }
        }
        // Returning true in both branches means the WebView never loads the URL by itself; the
        // same-host branch loads it explicitly instead.
        return true;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.i("error", "error occured loading url");
        RelativeLayout rl = new RelativeLayout(this.activity);
        TextView tv = new TextView(this.activity);
        tv.setText("***连接失败,请检查网络或返回重试***");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(tv, params);
        rl.setBackgroundColor(Color.WHITE);
        // This swaps out the whole layout, WebView included, so the offer wall stays hidden until
        // the activity sets its view again.
        this.activity.setContentView(rl);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.activity.progressBar.setVisibility(View.VISIBLE);
        this.activity.progressBar.bringToFront();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Every finished load sets currentPage to 2, whatever the URL was.
        this.activity.currentPage = 2;
        this.activity.progressBar.setVisibility(View.GONE);
    }
}
