/*
 * Bridge object exposed to page JavaScript; the @JavascriptInterface methods return strings or
 * booleans that the page reads synchronously. Event registration and callback calls are forwarded
 * to WebEventManager together with the attached CommonWebView. Methods that need the web view
 * return "ERROR" when it is null, while the others still answer. Native code pushes the
 * splash-close event to the page through notifySplashClose.
 */
package com.melnetra.app.webview

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import com.melnetra.app.R
import com.melnetra.app.utils.JsonUtils
import org.json.JSONException

/**
 *实现与页面交互
 */
class WebEvent(private val activity: Activity, private val webView: CommonWebView?) {
    /**
     * Fixed base parameters, filled once in init and serialized to JSON on every getBaseParams
     * call.
     */
    private val params = HashMap<String, String>()

    init {
        params.put("version_name", "1.0")
        params.put("version_code", "1")
    }

    fun getActivity(): Activity {
        return activity
    }

    fun notifySplashClose() {
        // Sends the splash-close event to the page with no payload.
        WebEventManager.callHandlerWithDefault(webView, WebEventManager.EVENT_SPLASH_CLOSE, null, false)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun callFunc(funcName: String?, argument: String?): String {
        if (webView == null) {
            return "ERROR"
        }
        WebEventManager.dispatchCallback(webView, funcName, argument)
        return JsonUtils.EMPTY_JSON_STRING
    }

    @JavascriptInterface
    fun getBaseParams(): String {
        Log.d(TAG, "getBaseParams")
        return JsonUtils.mapToJson(params).toString()
    }

    @JavascriptInterface
    fun isSplashClose(): Boolean {
        val splash = activity.findViewById<View?>(R.id.splash)
        // True unless a splash view exists and is VISIBLE, so a missing, INVISIBLE or GONE splash
        // all count as closed.
        return !(splash != null && splash.getVisibility() == View.VISIBLE)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun loadAd(type: String, placementId: String): String {
        //参数一：广告类型 参数二：广告位唯一标识
        return JsonUtils.EMPTY_JSON_STRING
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun registerEventCallback(specJson: String?): String {
        if (webView == null) {
            return "ERROR"
        }
        // Maps the registration result to an empty JSON string on success and "ERROR" otherwise.
        return if (WebEventManager.registerEventCallback(webView, specJson)) JsonUtils.EMPTY_JSON_STRING else "ERROR"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun showAd(type: String, scenarioId: String): String {
        return JsonUtils.EMPTY_JSON_STRING
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun unregisterEventCallback(specJson: String?): String {
        val json = JsonUtils.newTypeSafeJson(specJson)
        val callBack = json.getString("callBack")
        val eventName = json.getString("eventName")

        // An empty callBack name or a null web view skips unregistration, but the empty JSON
        // string is still returned.
        if (!TextUtils.isEmpty(callBack) && webView != null) {
            WebEventManager.unregisterEventCallback(webView, eventName, callBack)
        }
        return JsonUtils.EMPTY_JSON_STRING
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun isAdAlready(type: String): Boolean {
        return false
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun isAdInCooling(type: String): Boolean {
        return false
    }

    @JavascriptInterface
    fun isFeatureSupported(key: String): Boolean {
        return false
    }

    companion object {
        private const val TAG = "WebEvent"
    }
}
