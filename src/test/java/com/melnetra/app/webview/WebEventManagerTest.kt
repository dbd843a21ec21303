/*
 * Robolectric tests of the page-callback registry and the JavaScript bridge, run against a newly
 * launched MainActivity for each test. Scripts the native side sends are read back as the WebView
 * shadow's last evaluated JavaScript, and page replies are simulated by calling WebEvent.callFunc
 * with the callback id found in that script.
 */
package com.melnetra.app.webview

import com.melnetra.app.launchMainActivity
import com.melnetra.app.webEvent
import com.melnetra.app.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WebEventManagerTest {
    private val activity = launchMainActivity()
    private val webView = activity.webView
    private val webEvent = activity.webEvent
    /**
     * Matches the id the native side appends to a call so the page can reply to it, such as
     * js_func_callback_prefix_3.
     */
    private val callbackId = Regex("js_func_callback_prefix_\\d+")

    private fun lastScript(): String? = shadowOf(webView).lastEvaluatedJavascript

    @Test
    fun registeredCallbacksRunByPriorityAsEvaluatedScripts() {
        // A valid registration answers with the empty JSON object.
        assertEquals("{}", webEvent.registerEventCallback(
            "{\"eventName\":\"event_splash_close\",\"callBack\":\"onLow\",\"priority\":1}"))
        assertEquals("{}", webEvent.registerEventCallback(
            "{\"eventName\":\"event_splash_close\",\"callBack\":\"onHigh\",\"priority\":5}"))

        // With callbacks registered the call answers true; with none, as in the unregister test,
        // the given default comes back.
        assertEquals(true, WebEventManager.callHandler<Boolean>(webView, WebEventManager.EVENT_SPLASH_CLOSE, null))
        // The higher priority runs first, so the lower one is the last script evaluated.
        assertEquals("javascript: try {onLow && onLow();} catch (error) { onLow(error);}", lastScript())
    }

    @Test
    fun invalidRegistrationAnswersError() {
        // A registration missing either the callBack or the eventName is rejected with ERROR.
        assertEquals("ERROR", webEvent.registerEventCallback("{\"eventName\":\"event_back\"}"))
        assertEquals("ERROR", webEvent.registerEventCallback("{\"callBack\":\"onBack\"}"))
    }

    @Test
    fun unregisteredCallbackIsNoLongerCalled() {
        webEvent.registerEventCallback("{\"eventName\":\"event_splash_close\",\"callBack\":\"onSplash\"}")
        assertEquals("{}", webEvent.unregisterEventCallback("{\"eventName\":\"event_splash_close\",\"callBack\":\"onSplash\"}"))

        assertFalse(WebEventManager.callHandlerWithDefault(webView, WebEventManager.EVENT_SPLASH_CLOSE, null, false))
        // No script was evaluated at all, so the removed callback was not run.
        assertNull(lastScript())
    }

    @Test
    fun nativeCallGetsTheTypedReplyOnce() {
        val results = mutableListOf<Any?>()
        // The Boolean type argument of this anonymous callback is why the reply text true arrives
        // as the Boolean true.
        webView.callJavascript("game.isPaused", "level1", object : ResultCallback<Boolean> {
            override fun onResult(result: Boolean?) {
                results.add(result)
            }
        })
        val id = callbackId.find(lastScript()!!)!!.value
        // Arguments are sent as JSON strings followed by the callback id, and the catch passes the
        // error to the same function.
        assertEquals("javascript: try {game.isPaused && game.isPaused(\"level1\",\"$id\");} "
                + "catch (error) { game.isPaused(error);}", lastScript())

        assertEquals("{}", webEvent.callFunc(id, "true"))
        // A second reply with the same id is dropped, so only the first result is recorded.
        webEvent.callFunc(id, "false")
        assertEquals(listOf<Any?>(true), results)
    }

    @Test
    fun syncBackHandlerConsumesBackOnlyWhenItRepliesTrueInTimeAndOneshotOnce() {
        webEvent.registerEventCallback("{\"eventName\":\"event_back\",\"callBack\":\"onSlowBack\",\"sync\":true,\"timeout\":100}")
        // Nobody answers within the 100 ms timeout, so Back is not consumed, yet the page callback
        // was still called.
        assertFalse(webView.goBackIfPossible())
        assertTrue(lastScript()!!.contains("onSlowBack("))

        webEvent.unregisterEventCallback("{\"eventName\":\"event_back\",\"callBack\":\"onSlowBack\"}")
        webEvent.registerEventCallback("{\"eventName\":\"event_back\",\"callBack\":\"onBack\",\"sync\":true,\"oneshot\":true,\"timeout\":5000}")
        // The page answers on the bridge's own thread while the main thread waits.
        val page = thread {
            var script = lastScript()
            while (script == null || !script.contains("onBack(")) {
                Thread.sleep(5)
                script = lastScript()
            }
            webEvent.callFunc(callbackId.find(script)!!.value, "true")
        }
        // True because the reply arrived within the 5000 ms timeout.
        assertTrue(webView.goBackIfPossible())
        page.join()
        // The oneshot handler was used up, so the next Back does not call the page again.
        val consumedScript = lastScript()
        assertFalse(webView.goBackIfPossible())
        assertEquals(consumedScript, lastScript())
    }
}
