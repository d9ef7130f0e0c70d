package com.pritelio.lib.rootbeer

import android.content.Context

/**
 * The public RootBeer, with its native root check under the name [checkPackNative].
 */
open class RootBeer(context: Context) : com.scottyab.rootbeer.RootBeer(context) {

    open fun checkPackNative(): Boolean = super.checkForRootNative()

    override fun checkForRootNative(): Boolean = checkPackNative()
}
