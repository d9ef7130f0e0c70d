/*
 * An iterator that also reports how many elements it covers.
 */
package com.pritelio.client.extensions

interface CountableIterator<out E> : Iterator<E> {
    val size: Int
}
