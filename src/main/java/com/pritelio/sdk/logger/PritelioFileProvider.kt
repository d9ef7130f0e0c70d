/*
 * Inherits all AndroidX FileProvider behaviour unchanged and adds no members.
 */
package com.pritelio.sdk.logger

import androidx.core.content.FileProvider

class PritelioFileProvider : FileProvider()
