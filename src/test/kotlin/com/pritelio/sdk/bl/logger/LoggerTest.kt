/*
 * Checks the SDK logger and its files. After init, lines at or above the set level are written to
 * pritelio_log0.log in the logger's files dir with sensitive values masked, and this includes
 * lines from the separate client logger class. maskMessage replaces every occurrence of a
 * sensitive value. FileManager zips the log files into a file the app's FileProvider can share,
 * and joins their text from the higher-numbered file first.
 */
package com.pritelio.sdk.bl.logger

import android.content.Context
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.pritelio.sdk.bl.logger.filelogger.FileManager
import com.pritelio.sdk.logger.Level
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun initWritesMaskedLinesAtTheSetLevelIncludingClientLogger() {
        Logger.init(context)
        Logger.setLogLevel(Level.INFO)
        Logger.i("backup passphrase: s3cretWords ok")
        // A different Logger class; after Logger.init its lines land in the same file.
        com.pritelio.logger.Logger.w("native warning")
        Logger.setLogLevel(Level.ERROR)
        // Once the level is ERROR, a warning is dropped and an error is kept.
        Logger.w("dropped warning")
        Logger.e("kept error")

        val text = File(Logger.getFilesDir(context), "pritelio_log0.log").readText()
        // Only the value is replaced with [***]; the text around it stays.
        assertTrue(text.contains("passphrase: [***] ok"))
        assertFalse(text.contains("s3cretWords"))
        assertTrue(text.contains("native warning"))
        assertFalse(text.contains("dropped warning"))
        assertTrue(text.contains("kept error"))
    }

    @Test
    fun maskMessageMasksEverySensitiveValueWhereverItsTextAppears() {
        val handler = Logger.DefaultLogHandler()
        assertEquals(
            "passphrase: [***] then passphrase: [***]",
            handler.maskMessage("passphrase: first then passphrase: second")
        )
        // The value found after "password=" is masked where it appears earlier in the message too,
        // not only after the keyword.
        assertEquals("[***] is the password=[***]", handler.maskMessage("hunter2 is the password=hunter2"))
    }

    @Test
    fun zipLogsPacksTheLogFilesWhereTheFileProviderSharesThem() {
        // Written directly: log1 holds the older line and log0 the newer one.
        File(Logger.getFilesDir(context), "pritelio_log1.log").writeText("old line\n")
        File(Logger.getFilesDir(context), "pritelio_log0.log").writeText("new line\n")

        val zip = FileManager().zipLogs(context)!!
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() }
        assertEquals(listOf("pritelio_log0.log", "pritelio_log1.log"), names)
        // Text is joined from log1 before log0, which gives the older line first.
        assertEquals("old line\nnew line\n", FileManager().getLogText(context))
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths set
        // up for that provider authority, so this checks where the zip is written.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", zip)
        assertEquals("content", uri.scheme)
    }
}
