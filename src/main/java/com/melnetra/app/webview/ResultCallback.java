/*
 * Receives a page's reply to callJavascript, decoded into T when possible.
 */
package com.melnetra.app.webview;

public interface ResultCallback<T> {
    void onResult(T result);
}
