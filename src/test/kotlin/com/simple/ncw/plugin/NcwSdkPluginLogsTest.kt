/*
 * Initializes a device through the channel so that a line with its device id and env is logged. It
 * then gets a content Uri for the zipped logs, reads the zip bytes back through
 * readBytesFromContentUri and searches the text of all entries for that line. It also checks the
 * two error codes: INVALID_URI when the uri argument is missing, and READ_ERROR for a uri that
 * cannot be read.
 */
package com.simple.ncw.plugin

import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.zip.ZipInputStream

/** The SDK's log files, zipped and read back through their content Uri (a class of its own: the log folder is the first app's). */
@RunWith(RobolectricTestRunner::class)
class NcwSdkPluginLogsTest {
    private val flutter = FlutterSide(RuntimeEnvironment.getApplication())
    private val deviceId = UUID.randomUUID().toString()

    @Test
    fun logFilesAreReadBackThroughTheirUri() {
        flutter.call("flutter_ncw", "initialize", mapOf("deviceId" to deviceId, "pritelioOptions" to mapOf("env" to "SANDBOX")))
        val uri = flutter.call("flutter_ncw", "getUriForLogFiles").value as String
        // The uri is the assertion message, so a failure shows the actual value.
        assertTrue(uri, uri.startsWith("content://com.pritelio.sdk.provider/"))
        val zip = flutter.call("flutter_ncw", "readBytesFromContentUri", mapOf("uri" to uri)).value as ByteArray
        // The sequence ends when nextEntry returns null; readBytes reads only the current entry,
        // and the entries' texts are joined with ", ".
        val text = ZipInputStream(zip.inputStream()).run { generateSequence { nextEntry }.joinToString { readBytes().decodeToString() } }
        assertTrue(text.contains("$deviceId - pritelioOptions env: SANDBOX"))
        assertEquals("INVALID_URI", flutter.call("flutter_ncw", "readBytesFromContentUri").errorCode)
        // Appending ".missing" names a file that does not exist, so the read fails.
        assertEquals("READ_ERROR", flutter.call("flutter_ncw", "readBytesFromContentUri", mapOf("uri" to "$uri.missing")).errorCode)
    }
}
