package com.melnetra.app.utils

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A value that another thread sets once; readers wait for it up to a timeout.
 */
class FutureValue<T> {
    private val latch = CountDownLatch(1)

    @Volatile
    private var value: T? = null

    /**
     * A second set() overwrites the value, but the latch is already open.
     */
    fun set(value: T?) {
        // Written before countDown, so a reader released by await sees it.
        this.value = value
        latch.countDown()
    }

    /**
     * Waits up to timeoutMillis for set(); the default is returned when nothing (or null) came.
     */
    fun getOrDefault(timeoutMillis: Long, def: T): T {
        if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            return def
        }
        return value ?: def
    }
}
