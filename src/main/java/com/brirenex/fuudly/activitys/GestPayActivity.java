/*
 * Asks the server for the GestPay page of an order and loads it in a WebView with JavaScript
 * enabled. Along with the page, the server sends success and failure addresses, which are stored
 * without their query parts. Every URL the WebView starts or is about to load passes through
 * checkEnd, and the first match with either address sets the result and closes the screen. The
 * result is set to RESULT_CANCELED at the start, so any other exit counts as unpaid.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;

import org.json.JSONObject;

/**
 * Pays an order on the GestPay page, shown in a WebView. The server gives the page's address and
 * the addresses the page goes to once the order is paid or refused; only reaching the first gives
 * RESULT_OK. Going back leaves the order unpaid (RESULT_CANCELED).
 */
public class GestPayActivity extends SuperActivity {

    /**
     * Intent extra key for the order id, which is sent unchanged to getGestPayUrl.
     */
    public static final String ORDER_ID = "order_id";

    WebView webView;
    ProgressBar progress;
    /**
     * Both stay null until the server answers, and also when it sends no address; checkEnd skips a
     * null address.
     */
    String successUrl, failureUrl;

    public static void startActivity(Fragment fragment, int requestCode, String orderId) {
        Intent intent = new Intent(fragment.getContext(), GestPayActivity.class);
        intent.putExtra(ORDER_ID, orderId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gest_pay);
        setTitle(R.string.screens_gestpay);
        setResult(Activity.RESULT_CANCELED);

        progress = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the matched address, because the
                // screen is already closing.
                return checkEnd(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
                // loadUrl does not pass through shouldOverrideUrlLoading, so this check also
                // catches pages started that way.
                checkEnd(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }
        });

        String orderId = getIntent().getStringExtra(ORDER_ID);
        progress.setVisibility(View.VISIBLE);
        API.getGestPayUrl(orderId).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<JSONObject>() {
            @Override
            public void onComplete(JSONObject pay) {
                // The user may have left before the answer arrives, so a closing screen neither
                // loads the page nor shows a toast.
                if (isFinishing()) {
                    return;
                }
                // optString with a null fallback gives null when the key is missing, and that
                // counts as an error just like a failed request.
                String url = pay != null ? pay.optString("url", null) : null;
                if (url == null) {
                    Toast.makeText(Base.getContext(), R.string.screens_payment_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                successUrl = withoutQuery(pay.optString("success_url", null));
                failureUrl = withoutQuery(pay.optString("failure_url", null));
                webView.loadUrl(url);
            }
        });
    }

    /**
     * The page may add its own parameters, so only the address before "?" is compared.
     */
    private static String withoutQuery(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int query = url.indexOf('?');
        // For example, an address ending in /done?order=7 becomes one ending in /done; one without
        // '?' is returned unchanged.
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * Ends the screen when the page reaches the success or failure address; true when it did.
     */
    private boolean checkEnd(String url) {
        // The isFinishing check means a second matching URL, after the screen has already ended,
        // neither changes the result nor shows the toast again.
        if (url == null || isFinishing()) {
            return false;
        }
        // startsWith accepts the stored address followed by any query the page adds.
        if (successUrl != null && url.startsWith(successUrl)) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        if (failureUrl != null && url.startsWith(failureUrl)) {
            Toast.makeText(Base.getContext(), R.string.screens_payment_failed, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first goes through the WebView's history; only when there is none does the screen
        // close with the RESULT_CANCELED set in onCreate.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
