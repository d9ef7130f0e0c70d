/*
 * Wraps a collection's iterator together with its size, and splits an array into items that match
 * a condition and the rest. The matching items are replaced by the output of a caller-supplied
 * merge.
 */
package com.pritelio.client.extensions

fun <E> Collection<E>.countableIterator(): CountableIterator<E> {
    val iter = iterator()
    // The size is read once here, so it does not follow later changes to the collection.
    val size = size
    return object : CountableIterator<E> {
        override val size = size

        override fun next() = iter.next()

        override fun hasNext() = iter.hasNext()
    }
}


inline fun <reified T> Array<T>.groupRequests(conditionToFilter: (T) -> Boolean, howToMerge: (ArrayList<T>) -> ArrayList<T>, additionalSetupPerItem: (T) -> Unit = {}): ArrayList<T> {
    val newSet: ArrayList<T> = ArrayList(filter { conditionToFilter(it) })
    // Because this uses contains, an item equal to any matching one is also left out of the rest,
    // even if it fails the condition.
    val restOfSet: ArrayList<T> = ArrayList(filter { !newSet.contains(it) })
    if (newSet.isNotEmpty()) {
        val newResponses = howToMerge(newSet)
        newSet.forEach {
            additionalSetupPerItem(it)
        }
        // Merged results are placed after the non-matching items, while the per-item setup runs on
        // the original matches.
        restOfSet.addAll(newResponses)
    }

    return restOfSet
}
