/*
 * Counter contract; the decrement operations default to doing nothing and returning null.
 */
package com.pritelio.client.preferences.base

interface Incrementable<T> {
    fun increment()
    fun decrement() = Unit
    fun incrementAndGet(): T?
    fun decrementAndGet(): T? = null
    fun getAndIncrement(): T?
    fun getAndDecrement(): T? = null
}
