/*
 * Keeps per-view registries that link native code and page JavaScript in both directions. Reply
 * callbacks are stored under generated ids by registerCallback and passed to the page.
 * dispatchCallback then fires each one once, with the page's result decoded from JSON. Event
 * handlers are created per view and event from JSON specs passed to registerEventCallback. Native
 * code fires them through callHandler, callHandlerWithDefault or callBooleanHandler, which call
 * the page's named functions in priority order. Both registries are WeakHashMaps keyed by view and
 * guarded by locking on the map, so entries drop once a view is no longer reachable.
 */
package com.melnetra.app.webview;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.melnetra.app.reflect.ReflectUtils;
import com.melnetra.app.utils.FutureValue;
import com.melnetra.app.utils.JsonParser;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WebEventManager {
    private static final String TAG = "WebEventManager";

    public static final String EVENT_BACK = "event_back";
    public static final String EVENT_URL_OVERRIDE = "event_urlOverride";
    public static final String EVENT_AD_INTERSTITIAL = "event_ad_interstitial";
    public static final String EVENT_AD_REWARD = "event_ad_reward";
    public static final String EVENT_SPLASH_CLOSE = "event_splash_close";

    private static final String CALLBACK_PREFIX = "js_func_callback_prefix_";

    /**
     * Pending reply callbacks per view, keyed by id; an entry lives until its reply arrives.
     */
    private static final Map<CommonWebView, Map<String, ResultCallback>> viewCallbacks = new WeakHashMap<>();

    private static final Map<CommonWebView, Map<String, EventHandler>> viewHandlers = new WeakHashMap<>();

    /**
     * Shared by all views, so ids are unique across the process: js_func_callback_prefix_0, then
     * _1, and so on.
     */
    private static final AtomicInteger callbackIdCounter = new AtomicInteger();

    /**
     * Names without the callback prefix are ignored, so only ids produced by registerCallback can
     * reach runCallback.
     */
    public static void dispatchCallback(CommonWebView view, String method, String callbackParams) {
        if (method.startsWith(CALLBACK_PREFIX)) {
            runCallback(view, method, callbackParams);
        }
    }

    public static <T> T callHandler(CommonWebView view, String event, Object param) {
        return callHandlerWithDefault(view, event, param, null);
    }

    /**
     * Returns def when the view has no handler for the event or the handler returns null; a
     * non-null result is cast unchecked to T.
     */
    public static <T> T callHandlerWithDefault(CommonWebView view, String event, Object param, T def) {
        EventHandler<Boolean, Object> eventHandler = getHandler(view, event);
        if (eventHandler == null) {
            return def;
        }
        Object result = eventHandler.dispatch(view, param);
        if (result != null) {
            return (T) result;
        }
        return def;
    }

    /**
     * Returns false when no handler is registered; otherwise returns the dispatch result, which
     * goBackIfPossible uses for EVENT_BACK.
     */
    public static boolean callBooleanHandler(CommonWebView view, String event, Object param) {
        FunctionEventHandler<Object> eventHandler = getHandler(view, event);
        if (eventHandler == null) {
            return false;
        }
        return eventHandler.dispatch(view, param);
    }

    /**
     * Returns null when the view has never registered a handler or has none for this event; the
     * cast to T is unchecked.
     */
    public static <T extends EventHandler> T getHandler(CommonWebView view, String event) {
        synchronized (viewHandlers) {
            Map<String, EventHandler> handlersMap = viewHandlers.get(view);
            if (handlersMap != null) {
                return (T) handlersMap.get(event);
            }
        }
        return null;
    }

    /**
     * Parses the spec, finds or creates this view's handler for its event, then adds the spec to
     * it. Returns false for a spec lacking eventName or callBack, or when the handler cannot be
     * built; an unknown event name throws from createHandler instead.
     */
    public static boolean registerEventCallback(CommonWebView view, String specStr) throws Exception {
        EventPayload spec = JsonParser.getInstance().fromJson(specStr, EventPayload.class);
        if (spec == null || !spec.isValid()) {
            // invalid format
            Log.e(TAG, "invalid call json: " + specStr);
            return false;
        }
        EventHandler handler;
        synchronized (viewHandlers) {
            Map<String, EventHandler> handlersMap = viewHandlers.get(view);
            if (handlersMap == null) {
                handlersMap = new HashMap<>();
                viewHandlers.put(view, handlersMap);
            }
            handler = handlersMap.get(EventPayload.getEventName(spec));
            if (handler == null) {
                handler = createHandler(EventPayload.getEventName(spec));
                if (handler == null) {
                    // handler could not be instantiated
                    return false;
                }
                handlersMap.put(EventPayload.getEventName(spec), handler);
            }
        }
        // Registration happens outside the lock; dispatch reads the handler's own copy-on-write
        // list.
        handler.register(spec);
        return true;
    }

    /**
     * Each call stores a fresh id, so registering the same callback twice yields two independent
     * entries.
     */
    public static String registerCallback(@NonNull CommonWebView view, @NonNull ResultCallback callback) {
        synchronized (viewCallbacks) {
            Map<String, ResultCallback> callbackMap = viewCallbacks.get(view);
            if (callbackMap == null) {
                callbackMap = new HashMap<>();
                viewCallbacks.put(view, callbackMap);
            }
            String id = nextCallbackId();
            callbackMap.put(id, callback);
            return id;
        }
    }

    public static void unregisterEventCallback(CommonWebView view, String eventName, String callbackMethod) {
        EventHandler eventHandler;
        synchronized (viewHandlers) {
            Map<String, EventHandler> handlersMap = viewHandlers.get(view);
            if (handlersMap == null) {
                return;
            }
            eventHandler = handlersMap.get(eventName);
            if (eventHandler == null) {
                return;
            }
        }
        eventHandler.unregister(callbackMethod);
    }

    /**
     * The entry is removed under the lock before invoking, so a repeated reply with the same id
     * finds nothing and is dropped.
     */
    private static void runCallback(CommonWebView view, String callbackId, String paramsStr) {
        ResultCallback callback;
        synchronized (viewCallbacks) {
            Map<String, ResultCallback> callbackMap = viewCallbacks.get(view);
            if (callbackMap == null) {
                return;
            }
            callback = callbackMap.remove(callbackId);
            if (callback == null) {
                return;
            }
        }

        // dispatch
        invokeCallback(callback, paramsStr);
    }

    private static void invokeCallback(ResultCallback callback, String resultStr) {
        // When the callback's class names a concrete ResultCallback type argument, such as the
        // ResultCallback<Boolean> in FunctionEventHandler, the reply JSON is decoded into it;
        // otherwise the raw string is delivered.
        Class resultType = ReflectUtils.getInterfaceTypeArgument(callback.getClass(), ResultCallback.class);
        if (resultType != null) {
            Object value = JsonParser.getInstance().fromJson(resultStr, resultType);
            callback.onResult(value);
            return;
        }
        callback.onResult(resultStr);
    }

    private static String nextCallbackId() {
        return CALLBACK_PREFIX + callbackIdCounter.getAndIncrement();
    }

    /**
     * Maps event names to handler classes; three events share NotifyEventHandler, but each view
     * still gets its own instance per event.
     */
    private static final Map<String, Class<? extends EventHandler>> handlerClasses = new HashMap<>();

    static {
        handlerClasses.put(EVENT_BACK, BackEventHandler.class);
        handlerClasses.put(EVENT_URL_OVERRIDE, UrlOverrideEventHandler.class);
        handlerClasses.put(EVENT_AD_INTERSTITIAL, NotifyEventHandler.class);
        handlerClasses.put(EVENT_AD_REWARD, NotifyEventHandler.class);
        handlerClasses.put(EVENT_SPLASH_CLOSE, NotifyEventHandler.class);
    }

    private static EventHandler createHandler(String event) {
        Class<? extends EventHandler> clz = handlerClasses.get(event);
        if (clz == null) {
            // Unknown events throw rather than return null, so registerEventCallback's null check
            // only covers construction failures.
            throw new UnsupportedOperationException("unsupported event: " + event);
        }
        try {
            Constructor constructor = clz.getDeclaredConstructor();
            // Handler classes are private nested classes, so their constructors are made
            // accessible before reflection calls them.
            constructor.setAccessible(true);
            return (EventHandler) constructor.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * JSON spec for one page function. eventName picks the handler and callBack is the page
     * function to call. The other fields keep their initializer defaults when absent, for example
     * a timeout of 500 and priority 0.
     */
    public static class EventPayload {
        @SerializedName("eventName")
        private String eventName;
        @SerializedName("callBack")
        private String callBack;

        @SerializedName("extras")
        private Map<String, Object> extras;

        @SerializedName("oneshot")
        private boolean oneshot = false;
        @SerializedName("sync")
        private boolean sync = false;
        @SerializedName("timeout")
        private long timeout = 500;

        @SerializedName("priority")
        private int priority;

        /**
         * Both eventName and callBack must be non-empty; the other fields are optional.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(callBack);
        }

        static String getEventName(EventPayload spec) {
            return spec.eventName;
        }

        static String getCallBack(EventPayload spec) {
            return spec.callBack;
        }

        static Map getExtras(EventPayload spec) {
            return spec.extras;
        }

        static boolean isOneshot(EventPayload spec) {
            return spec.oneshot;
        }

        static boolean isSync(EventPayload spec) {
            return spec.sync;
        }

        static long getTimeout(EventPayload spec) {
            return spec.timeout;
        }

        static int getPriority(EventPayload spec) {
            return spec.priority;
        }
    }

    /**
     * Holds one event's specs for a view, sorted by descending priority, plus the filters a spec
     * must pass to be called. T is the dispatch result and K the parameter passed to the page.
     */
    abstract static class EventHandler<T, K> {
        protected List<EventPayload> handlers = new CopyOnWriteArrayList<>();
        private List<EventFilter> filters = new CopyOnWriteArrayList<>();

        protected abstract T defaultResult();

        protected final void addFilter(EventFilter filter) {
            filters.add(filter);
        }

        protected boolean passesFilters(EventPayload spec, K param) {
            for (EventFilter filter : filters) {
                if (!filter.accept(spec, param)) {
                    return false;
                }
            }
            return true;
        }

        public abstract T dispatch(CommonWebView view, K param);

        /**
         * Rebuilds the list from a copy. A spec with the same callBack replaces the old entry in
         * place; otherwise it is appended. The list is then sorted and swapped in whole. With
         * priorities 0 and 5 registered in that order, the 5 entry is called first, and equal
         * priorities keep registration order because the sort is stable.
         */
        public void register(EventPayload spec) {
            boolean hasCallback = false;
            List<EventPayload> tmpEvents = new ArrayList<>(handlers);
            for (int i = 0; i < tmpEvents.size(); i++) {
                if (TextUtils.equals(EventPayload.getCallBack(tmpEvents.get(i)), EventPayload.getCallBack(spec))) {
                    tmpEvents.set(i, spec);
                    hasCallback = true;
                }
            }
            if (!hasCallback) {
                tmpEvents.add(spec);
            }
            Collections.sort(tmpEvents, new Comparator<EventPayload>() {
                @Override
                public int compare(EventPayload left, EventPayload right) {
                    return EventPayload.getPriority(right) - EventPayload.getPriority(left);
                }
            });
            // Swapping in a new list leaves any dispatch already iterating the old one
            // undisturbed.
            handlers = new CopyOnWriteArrayList<>(tmpEvents);
        }

        /**
         * Because register replaces entries by callBack, at most one entry matches, so stopping at
         * the first is enough.
         */
        public void unregister(String callbackMethod) {
            for (EventPayload wrapper : handlers) {
                if (TextUtils.equals(callbackMethod, EventPayload.getCallBack(wrapper))) {
                    handlers.remove(wrapper);
                    break;
                }
            }
        }
    }

    // false -> continue
    private static class FunctionEventHandler<K> extends EventHandler<Boolean, K> {
        @Override
        protected Boolean defaultResult() {
            return false;
        }

        /**
         * Walks specs in priority order. An async spec is called without waiting and the loop
         * moves on. For a sync spec, the page gets a reply callback and the handler waits up to
         * the spec's timeout, returning true as soon as the page replies true. Returns false when
         * no sync spec claims the event.
         */
        @Override
        public Boolean dispatch(CommonWebView view, K param) {
            Iterator<EventPayload> iterator = handlers.iterator();
            Boolean handled = defaultResult();
            while (iterator.hasNext()) {
                EventPayload spec = iterator.next();
                if (!passesFilters(spec, param)) {
                    continue;
                }
                // A oneshot entry is used up by this call, whether or not it consumes the event.
                if (EventPayload.isOneshot(spec)) {
                    // Removal goes to the live list while the iterator reads a snapshot, so this
                    // loop still visits every entry.
                    handlers.remove(spec);
                }
                if (EventPayload.isSync(spec)) {
                    final FutureValue<Boolean> future = new FutureValue<>();
                    view.callJavascript(
                            EventPayload.getCallBack(spec), param,
                            new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    future.set(result);
                                }
                            }
                    );
                    // A missing or late reply yields defaultResult(), which is false, so the next
                    // spec gets its turn.
                    boolean used = future.getOrDefault(EventPayload.getTimeout(spec),
                            defaultResult());
                    if (used) {
                        return Boolean.TRUE;
                    }
                } else {
                    view.callJavascript(EventPayload.getCallBack(spec), param, null);
                }
            }
            return handled;
        }
    }

    // back nav
    private static class BackEventHandler extends FunctionEventHandler<Object> {
    }

    private static class NotifyEventHandler<T> extends EventHandler<Boolean, T> {
        @Override
        protected Boolean defaultResult() {
            return false;
        }

        /**
         * Calls every passing spec without waiting for a reply and returns true if at least one
         * was called; an empty list gives false.
         */
        @Override
        public Boolean dispatch(CommonWebView view, T param) {
            Iterator<EventPayload> iterator = handlers.iterator();
            Boolean handled = defaultResult();
            while (iterator.hasNext()) {
                EventPayload spec = iterator.next();
                if (!passesFilters(spec, param)) {
                    continue;
                }
                view.callJavascript(EventPayload.getCallBack(spec), param, null);
                if (EventPayload.isOneshot(spec)) {
                    handlers.remove(spec);
                }
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Used for EVENT_URL_OVERRIDE; the URL is the parameter passed to each matching page function.
     */
    private static class UrlOverrideEventHandler extends NotifyEventHandler<String> {
        public UrlOverrideEventHandler() {
            addFilter(new EventFilter<String>() {
                @Override
                public boolean accept(EventPayload spec, String url) {
                    // Sync specs are rejected, so only async entries are called here, and the
                    // dispatch result only says whether some pattern matched.
                    if (EventPayload.isSync(spec)) {
                        return false;
                    }
                    // The pattern comes from extras.urlPattern; a spec without extras or with an
                    // empty pattern never matches.
                    if (EventPayload.getExtras(spec) == null) {
                        return false;
                    }
                    String urlPattern = (String) EventPayload.getExtras(spec).get("urlPattern");
                    if (TextUtils.isEmpty(urlPattern)) {
                        return false;
                    }
                    // The pattern must match the whole URL, and it is recompiled on each dispatch;
                    // a pattern that does not compile matches nothing.
                    try {
                        return Pattern.compile(urlPattern).matcher(url).matches();
                    } catch (PatternSyntaxException e) {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * A spec is called only when every filter added to its handler accepts it along with the
     * dispatch parameter.
     */
    private interface EventFilter<T> {
        boolean accept(EventPayload spec, T param);
    }
}
