package com.vallezo.util

/**
 * Minor helper class for thread local with a factory
 */
class ThreadLocalWithFactory<T>(val factory: () -> T): ThreadLocal<T>() {
    /**
     * Runs once per thread on its first get, and again after remove.
     */
    override fun initialValue(): T {
        return factory()
    }
}
