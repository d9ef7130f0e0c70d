package com.pritelio.sdk.bl.core.storage

import androidx.annotation.RestrictTo

/**
 * Restricted to libraries in the same group prefix.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
const val GROUP_PREFIX = "pritelio_ncw_internal_"
