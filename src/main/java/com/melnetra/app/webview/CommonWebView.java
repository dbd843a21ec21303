/*
 * A WebView that applies its default settings once inflated from layout, calls page JavaScript
 * functions by name with JSON-encoded arguments, and resolves back presses. Both callJavascript
 * and goBackIfPossible work through WebEventManager. The first registers an optional
 * ResultCallback there and passes its id to the page. The second asks the registered back handler
 * first and only then falls back to the WebView's history.
 */
package com.melnetra.app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melnetra.app.utils.JsonUtils;

public class CommonWebView extends WebView {
    private static final String TAG = "CommonWebView";

    private static final String ABOUT_BLANK = "about:blank";

    public CommonWebView(Context context) {
        super(context, null);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void applyDefaultSettings() {
        Context context = getContext();
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            // Because & binds tighter than |, this clears only the adjust bits of the current mode
            // and then sets resize, keeping any state bits already chosen.
            window.setSoftInputMode(window.getAttributes().softInputMode
                    & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Scripts that already start with javascript: run as given, with params and callback ignored;
     * any other script is taken as a function name and wrapped in a guarded call. The evaluation
     * result is discarded, so a callback fires only when the page later reports back through
     * WebEventManager.dispatchCallback with its id.
     */
    public void callJavascript(String script, Object params, ResultCallback callback) {
        if (TextUtils.isEmpty(script)) {
            return;
        }
        if (!script.startsWith("javascript:")) {
            String paramsStr = "";
            if (params != null) {
                paramsStr += JsonUtils.toJson(params.toString());
            }
            if (callback != null) {
                String callbackId = WebEventManager.registerCallback(this, callback);
                if (params != null) {
                    paramsStr += ",";
                }
                paramsStr += JsonUtils.toJson(callbackId);
            }
            // For script onBack, params x and a callback, the arguments are the JSON of x, a comma
            // and the JSON of an id such as js_func_callback_prefix_0; an undefined function is
            // skipped and a thrown error is passed to that same function.
            script = String.format("javascript: try {%1$s && %1$s(%2$s);} catch (error) { %1$s(error);}",
                    script, paramsStr);
        }
        evaluateJavascript(script, null);
    }

    /**
     * Returns true when the page's back handler consumed the press or the history stepped back,
     * and false when the caller should handle back itself.
     */
    public boolean goBackIfPossible() {
        boolean handled = WebEventManager.callBooleanHandler(this,
                WebEventManager.EVENT_BACK, null);
        if (handled) {
            return true;
        }
        while (canGoBack() && ABOUT_BLANK.equals(super.getUrl())) {
            // skip pages like about:blank
            Log.v(TAG, "consumed about:blank webview history");
            goBack();
        }
        if (canGoBack()) {
            Log.v(TAG, "back consumed by webview history");
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Settings, including the host window's soft input mode, are applied here after inflation
        // rather than in a constructor.
        applyDefaultSettings();
    }
}
