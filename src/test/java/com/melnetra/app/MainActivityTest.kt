/*
 * Robolectric tests that launch MainActivity through the package's launch intent and drive its
 * WebViewClient directly through the WebView shadow. They check the splash and start URL, asset
 * interception and MIME types, link handling by page callbacks and Custom Tabs, Back navigation,
 * and how the application and activity ViewModel stores share or separate instances. The top-level
 * helpers are reused by WebEventManagerTest.
 */
package com.melnetra.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import com.melnetra.app.utils.StatusBarUtils
import com.melnetra.app.webview.CommonWebView
import com.melnetra.app.webview.WebEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity from the launch intent that the manifest declares, as the launcher does. */
fun launchMainActivity(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    // setup() drives the activity through create, start and resume, so the WebView client, the
    // bridge and the start load all exist when it returns.
    return Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
}

val MainActivity.webView: CommonWebView
    get() = getBinding().webView

val MainActivity.webEvent: WebEvent
    get() = shadowOf(webView).getJavascriptInterface("WebEvent") as WebEvent

/**
 * A minimal main-frame GET request; only getUrl matters to the client methods under test.
 */
fun webRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val gameUrl = "https://appassets.androidplatform.net/apk-games"

    @Test
    fun startShowsSplashLoadsStartPageAndAddsBridge() {
        val activity = launchMainActivity()

        assertEquals(View.VISIBLE, activity.getBinding().splash.visibility)
        // No onPageFinished has run yet, so the splash is still visible and the bridge reports it
        // open.
        assertFalse(activity.webEvent.isSplashClose())
        assertEquals("$gameUrl/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("1.0", JSONObject(activity.webEvent.getBaseParams()).getString("version_name"))
        // The root's top padding must equal the status bar height, so the layout leaves room under
        // the bar.
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(activity)
        assertTrue(statusBarHeight > 0)
        assertEquals(statusBarHeight, activity.getBinding().root.paddingTop)
    }

    @Test
    fun firstPageFinishedHidesSplashAndNotifiesThePage() {
        val activity = launchMainActivity()
        // Registered before the page finishes, so the splash-close event has a page callback to
        // run.
        activity.webEvent.registerEventCallback("{\"eventName\":\"event_splash_close\",\"callBack\":\"onSplashClose\"}")

        // Called directly on the client, standing in for the WebView finishing its first page
        // load.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "$gameUrl/index.html")

        assertEquals(View.GONE, activity.getBinding().splash.visibility)
        assertTrue(activity.webEvent.isSplashClose())
        // The registered callback runs as evaluated script, with no arguments.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("onSplashClose()"))
    }

    @Test
    fun gameRequestsAreAnsweredFromAssets() {
        val activity = launchMainActivity()
        val client = shadowOf(activity.webView).webViewClient

        val page = client.shouldInterceptRequest(activity.webView, webRequest("$gameUrl/index.html"))!!
        assertEquals("text/html", page.mimeType)
        val expected = activity.assets.open("apk-games/index.html").readBytes()
        assertTrue(expected.contentEquals(page.data.readBytes()))
        // A URL outside the asset host and a game file the assets lack both answer null, so the
        // WebView handles them.
        assertNull(client.shouldInterceptRequest(activity.webView, webRequest("https://example.com/index.html")))
        assertNull(client.shouldInterceptRequest(activity.webView, webRequest("$gameUrl/missing.js")))
    }

    @Test
    fun assetTypeComesFromTheFileName() {
        val model = launchMainActivity().getApplicationViewModel(AssetWebViewModel::class.java)

        // The query and fragment must not affect the lookup; the type follows the .js ending.
        val script = model.loadAssetResponse(Uri.parse("$gameUrl/js/app.min.js?v=2#top"))!!
        assertTrue(script.mimeType, script.mimeType.endsWith("javascript"))
        // A name without an extension falls back to the wildcard type.
        assertEquals("*/*", model.loadAssetResponse(Uri.parse("$gameUrl/data/level1"))!!.mimeType)
    }

    @Test
    fun urlOverrideCallbackTakesMatchingLinks() {
        val activity = launchMainActivity()
        // A pattern that does not compile matches nothing and leaves the other callbacks working.
        activity.webEvent.registerEventCallback("{\"eventName\":\"event_urlOverride\",\"callBack\":\"onBroken\","
                + "\"extras\":{\"urlPattern\":\"(shop\"}}")
        // The four backslashes become two in the JSON text and one in the parsed pattern, so the
        // regex matches the dot in shop.html literally.
        activity.webEvent.registerEventCallback("{\"eventName\":\"event_urlOverride\",\"callBack\":\"onShop\","
                + "\"extras\":{\"urlPattern\":\".*/apk-games/shop\\\\.html\"}}")
        val client = shadowOf(activity.webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, webRequest("$gameUrl/shop.html")))
        // The matching callback gets the URL as a quoted JSON string argument.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("onShop(\"$gameUrl/shop.html\")"))
        // A game-path link that no pattern matches stays in the WebView, so the answer is false.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, webRequest("$gameUrl/level2.html")))
    }

    @Test
    fun outsideLinksOpenInCustomTabWhenABrowserSupportsIt() {
        val activity = launchMainActivity()
        val client = shadowOf(activity.webView).webViewClient
        val outside = webRequest("https://example.com/news")

        // With no browser installed, openCustomTab declines and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, outside))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registers a browser that both handles https VIEW intents and exports a Custom Tabs
        // service; after this the same link is taken.
        val packageManager = shadowOf(activity.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        packageManager.addActivityIfNotPresent(browser)
        packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        val tabsService = ComponentName("org.example.browser", "org.example.browser.Tabs")
        packageManager.addServiceIfNotPresent(tabsService)
        packageManager.addIntentFilterForService(tabsService,
            IntentFilter("android.support.customtabs.action.CustomTabsService"))

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, outside))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The tab intent is pinned to the browser's package.
        assertEquals("org.example.browser", started.`package`)
        assertEquals("https://example.com/news", started.dataString)
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        val activity = launchMainActivity()
        val webView = shadowOf(activity.webView)
        // Two history entries: the first Back returns to index.html, the second finds no earlier
        // entry and finishes the activity.
        webView.pushEntryToHistory("$gameUrl/index.html")
        webView.pushEntryToHistory("$gameUrl/level2.html")

        activity.onBackPressed()
        assertEquals("$gameUrl/index.html", activity.webView.url)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applicationViewModelIsSharedAndActivityViewModelIsNot() {
        val first = launchMainActivity()
        val second = launchMainActivity()

        // The application store hands one instance to both activities, while each activity's own
        // store keeps a separate one, reused on repeated calls.
        assertSame(first.getApplicationViewModel(AssetWebViewModel::class.java),
            second.getApplicationViewModel(AssetWebViewModel::class.java))
        assertNotSame(first.getActivityViewModel(AssetWebViewModel::class.java),
            second.getActivityViewModel(AssetWebViewModel::class.java))
        assertSame(first.getActivityViewModel(AssetWebViewModel::class.java),
            first.getActivityViewModel(AssetWebViewModel::class.java))
    }
}
