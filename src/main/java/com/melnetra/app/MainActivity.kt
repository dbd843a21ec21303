/*
 * Runs the game inside a WebView: page requests are answered from the app-wide AssetWebViewModel,
 * a WebEvent bridge is exposed to page scripts, and the first finished page hides the splash and
 * tells the page. Link clicks go first to registered page callbacks, then to a Custom Tab when
 * they leave the game path, and Back walks WebView history before leaving the activity.
 */
package com.melnetra.app

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.melnetra.app.databinding.ActivityMainBinding
import com.melnetra.app.webview.CommonWebView
import com.melnetra.app.webview.WebEvent
import com.melnetra.app.webview.WebEventManager
import java.io.IOException

class MainActivity : BaseBindingActivity<ActivityMainBinding>(R.layout.activity_main) {

    override fun createBindingInflater(): (LayoutInflater) -> ActivityMainBinding = ActivityMainBinding::inflate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = getBinding().webView
        val webEvent = WebEvent(this, webView)
        // Added before the loadUrl at the end, so the start page already sees this object under
        // the name WebEvent.
        webView.addJavascriptInterface(webEvent, "WebEvent")
        val assetViewModel = getApplicationViewModel(AssetWebViewModel::class.java)
        webView.webViewClient = object : WebViewClient() {
            // Only the first onPageFinished hides the splash and notifies the page; later page
            // loads leave it alone.
            private var splashClosed = false

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return try {
                    assetViewModel.loadAssetResponse(request.url)
                } catch (e: IOException) {
                    // A missing asset is left to the WebView, which answers it as a failed load.
                    null
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return overrideUrlLoading(view as CommonWebView, request.url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!splashClosed) {
                    splashClosed = true
                    getBinding().splash.visibility = View.GONE
                    webEvent.notifySplashClose()
                }
            }
        }
        webView.loadUrl(START_URL)
    }

    /**
     * True when the link is taken: by a page callback whose urlPattern matches, or, for a link
     * leaving the game, by a Custom Tab. Otherwise the WebView loads it.
     */
    private fun overrideUrlLoading(view: CommonWebView, uri: Uri): Boolean {
        if (WebEventManager.callHandlerWithDefault(view, WebEventManager.EVENT_URL_OVERRIDE, uri.toString(), false)) {
            return true
        }
        val leavesGame = uri.path?.startsWith(GAME_PATH) != true
        // When openCustomTab returns false, as when no browser offers Custom Tabs, the WebView
        // loads the link itself.
        return leavesGame && CustomTabsHelper.openCustomTab(this, CustomTabsIntent.Builder().build(), uri)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // goBackIfPossible returns false when nothing took the Back press, and only then does the
        // activity run its default Back action and finish.
        if (!getBinding().webView.goBackIfPossible()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val GAME_PATH = "/apk-games"
        private const val START_URL = "https://appassets.androidplatform.net$GAME_PATH/index.html"
    }
}
