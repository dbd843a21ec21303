/*
 * Empty final class with no members or behaviour.
 */
package com.melnetra.app.webview;

public final class Placeholder {}
