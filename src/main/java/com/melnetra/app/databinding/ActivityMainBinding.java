/*
 * Holds direct references to the root FrameLayout, the splash view and the CommonWebView of
 * activity_main, so callers reach these views without repeating lookups.
 */
package com.melnetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.melnetra.app.R;
import com.melnetra.app.webview.CommonWebView;

/**
 * The binding of res/layout/activity_main.xml, written as the viewBinding generator would make it.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final View splash;

    @NonNull
    public final CommonWebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull View splash,
                                @NonNull CommonWebView webView) {
        this.rootView = rootView;
        this.splash = splash;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the inflated root itself, which must be a
        // FrameLayout for the cast to succeed; the caller attaches it to a window or parent later.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding(root, root.findViewById(R.id.splash), root.findViewById(R.id.web_view));
    }
}
