package com.pritelio.sdk.bl.logger.filelogger

import android.content.Context
import com.pritelio.sdk.bl.logger.Logger
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Reads the SDK's log files (pritelio_log0.log is the newest) from [Logger.getFilesDir].
 */
class FileManager {

    private fun logFiles(context: Context): List<File> =
        Logger.getFilesDir(context).listFiles { f -> LOG_FILE.matches(f.name) }.orEmpty()
            .sortedByDescending { it.name }

    /**
     * Zips the log files into pritelio_logs.zip beside them; null when there are none or on error.
     */
    fun zipLogs(context: Context): File? = try {
        val files = logFiles(context)
        if (files.isEmpty()) null else File(Logger.getFilesDir(context), ZIP_NAME).also { zip ->
            ZipOutputStream(zip.outputStream()).use { out ->
                files.forEach { f ->
                    out.putNextEntry(ZipEntry(f.name))
                    f.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    } catch (e: Exception) {
        Logger.e(e, "Unable to zip logs")
        null
    }

    /**
     * The text of all log files, oldest first; null when there are none or on error.
     */
    fun getLogText(context: Context): String? = try {
        logFiles(context).takeIf { it.isNotEmpty() }?.joinToString("") { it.readText() }
    } catch (e: Exception) {
        Logger.e(e, "Unable to read logs")
        null
    }

    companion object {
        private const val ZIP_NAME = "pritelio_logs.zip"
        private val LOG_FILE = Regex("pritelio_log\\d+\\.log")
    }
}
