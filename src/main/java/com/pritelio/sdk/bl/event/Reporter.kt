package com.pritelio.sdk.bl.event

import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.annotation.VisibleForTesting
import androidx.collection.CircularArray

import com.pritelio.client.preferences.base.json.SerializablePreference
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.ReportingOptions
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.LogEntry
import com.pritelio.sdk.bl.core.server.models.LogEntryWrapper
import com.pritelio.sdk.bl.core.server.models.ReportEventBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.utils.DateUtils
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.SettingsRepo
import com.pritelio.sdk.events.Event

import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class is responsible for reporting logs and errors to the API.
 */
internal object Reporter : CoroutineScope {
    const val MAX_LOG_ENTRIES = 60
    const val MAX_LOG_LENGTH = 4000
    private const val MAX_STACKTRACE_ENTRIES = 20
    private val logEntries = CircularArray<LogEntryWrapper>()
    private val reportTimestamps: HashMap<String, MutableList<String>> =
        HashMap() // Key is the report key, value is a list of timestamps
    private val stacktraceLines = CircularArray<String>()
    private var reportingOptions: ReportingOptions? = null
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + coroutineJob
    private var coroutineJob: Job = Job()

    private fun splitMessage(message: String?): List<String> {
        val messageParts: MutableList<String> = mutableListOf()
        if (message != null) {
            // Split the message into chunks of maximum length MAX_LOG_LENGTH
            if (message.length > MAX_LOG_LENGTH) {
                // Fixed-size chunks, for example 9,000 characters give 4,000, 4,000 and 1,000. A
                // null message gives an empty list, so nothing is stored. An empty string gives
                // one empty chunk.
                var startIndex = 0
                while (startIndex < message.length) {
                    val first = startIndex
                    startIndex += MAX_LOG_LENGTH
                    val last = minOf(startIndex, message.length)
                    messageParts.add(message.substring(first, last))
                }
            } else {
                messageParts.add(message)
            }
        }
        return messageParts
    }

    internal fun addLogEntry(localDateTime: LocalDateTime, level: String?, message: String?) {
        // Any failure while buffering is swallowed so logging can never throw to the caller.
        runCatching {
            // Nothing is buffered while reporting is off or no options have been set.
            if (isReportingEnabled()) {
                synchronized(this) {
                    val longStringMessageList = splitMessage(message)
                    longStringMessageList.forEach { messagePart ->
                        val logEntryWrapper = LogEntryWrapper(localDateTime, level, messagePart)
                        // The cap counts chunks, not calls. One 9,000-character message uses three
                        // of the 60 slots, and when full the oldest chunk is dropped from the
                        // back.
                        if (logEntries.size() >= MAX_LOG_ENTRIES) {
                            logEntries.popLast()
                        }
                        logEntries.addFirst(logEntryWrapper)
                    }
                }
            }
        }
    }

    internal fun addStacktrace(error: Throwable?) {
        runCatching {
            if (isReportingEnabled()) {
                synchronized(this) {
                    val longStringMessageList = splitMessage(error?.stackTraceToString())
                    longStringMessageList.forEach { messagePart ->
                        if (stacktraceLines.size() >= MAX_STACKTRACE_ENTRIES) {
                            stacktraceLines.popLast()
                        }
                        stacktraceLines.addFirst(messagePart)
                    }
                }
            }
        }
    }

    internal fun clear(reportKey: String? = null) {
        synchronized(this) {
            if (reportKey != null) {
                reportTimestamps.remove(reportKey)
            } else {
                reportTimestamps.clear()
                // Both buffers are emptied only when all keys are cleared. A report has already
                // drained what it sends, and what came in since waits for the next report.
                stacktraceLines.clear()
                logEntries.clear()
            }
        }
    }

    /**
     * Creates a ReportEventBody object.
     *
     * @param context Logic method context
     * @param deviceId Device id
     * @param type Error/Event type
     * @param message Error description
     * @param code Error code
     * @param internalErrorCode Internal error code
     * @param method Function name where the error occurred
     * @param metadata Additional metadata
     * @return [ReportEventBody]
     */
    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun createReportEventBody(
        context: Context,
        reportKey: String,
        deviceId: String? = null,
        metadata: Map<String, String?>? = null,
        type: String? = null,
        method: String? = null,
        message: String? = null,
        code: Int? = null,
        internalErrorCode: Int? = null
    ): ReportEventBody {
        val previousEvents = getPreviousEventsTimestamps(reportKey)
        val metadataMap = SettingsRepo.getMetadata(context, deviceId)
        if (metadata != null) {
            // Caller metadata overrides matching keys from SettingsRepo. The "previousEvents" and
            // "internalErrorCode" entries below are set afterwards, so they override caller
            // entries with those names. internalErrorCode is stored even when null.
            metadataMap.putAll(metadata)
        }
        if (previousEvents != null) {
            // The timestamps are joined with ", ". They are removed only when trackReport calls
            // clear for this key.
            metadataMap["previousEvents"] = previousEvents.joinToString()
        }
        metadataMap["internalErrorCode"] = internalErrorCode
        // Both calls drain their buffers. A body built here takes all buffered stack traces and
        // logs, even if it is never sent.
        val stackTrace = getStacktrace()
        val logEntries = getLogsEntries()
        return ReportEventBody(
            type = type,
            message = message,
            code = code,
            level = "ERROR",
            method = method,
            stacktraces = stackTrace,
            logs = logEntries,
            metadata = metadataMap.filterValues { it != null }.mapValues { it.value!! }
        )
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getPreviousEventsTimestamps(reportKey: String): List<String>? =
        synchronized(this) { reportTimestamps[reportKey]?.toList() }

    internal fun getLogsEntries(): List<LogEntry> {
        synchronized(this) {
            val logEntriesList = mutableListOf<LogEntry>()
            while (logEntries.isEmpty.not()) {
                // Entries are added at the front and taken from the back, so the returned list
                // runs oldest to newest and the buffer is empty afterwards.
                logEntries.popLast().toLogEntry().let { log ->
                    logEntriesList.add(log)
                }
            }
            return logEntriesList
        }
    }

    /**
     * Get the report key for the error event.
     * This is used to determine if the error event should be reported or reflect a previous event.
     *
     * @param method Function name where the error occurred
     * @param type Error event type
     * @return Report key as a string
     */
    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun getReportKey(method: String?, type: String?): String {
        // A null method or type is written as the text "null", so for example a null method with
        // type "X" gives "null_X". All calls with the same pair share one throttle slot and one
        // list of timestamps.
        return "${method}_$type"
    }

    internal fun getStacktrace(): List<String> {
        synchronized(this) {
            val stacktraceLinesList = mutableListOf<String>()
            while (stacktraceLines.isEmpty.not()) {
                // This reads from the back (oldest first) and empties the buffer, like
                // getLogsEntries.
                val stacktraceLine = stacktraceLines.popLast()
                stacktraceLinesList.add(stacktraceLine)
            }
            return stacktraceLinesList
        }
    }

    /**
     * Check if the report is allowed to be sent.
     * If the report was sent in the last hour, it is not allowed to be sent again until the next hour.
     *
     * @param context Logic method context
     * @param reportTracker Map of report keys and the last report time
     * @param reportKey Report key as a string
     * @return Boolean
     */
    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun isReportAllowed(context: Context, reportTracker: HashMap<String, Long>, reportKey: String): Boolean {
        // A key with no recorded report is always allowed.
        val lastReportTime = reportTracker[reportKey] ?: return true
        val currentTime = System.currentTimeMillis()
        val isAllowed = isTimePassed(currentTime, lastReportTime)
        val lastReportDate = DateUtils.toFormattedTimestamp(context, lastReportTime)
        val nextReportAllowedDate = DateUtils.toFormattedTimestamp(context, lastReportTime + TimeUnit.HOURS.toMillis(1))
        if (!isAllowed) {
            Logger.i("Report for $reportKey is not allowed. Last report was sent at $lastReportDate and next report will be allowed at $nextReportAllowedDate")
        }
        return isAllowed
    }

    internal fun isReportAllowed(storageManager: StorageManager, reportKey: String): Boolean {
        // This reads from persistent storage, so the throttle uses the times saved by trackReport.
        val reportTracker = storageManager.reportTracker.valueOrDefault()
        return isReportAllowed(storageManager.context, reportTracker, reportKey)
    }

    /**
     * Check if reporting is enabled.
     *
     * @return true if reporting is enabled, false otherwise
     */
    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun isReportingEnabled(): Boolean = reportingOptions?.enabled == true

    /**
     * Check if the time has passed since the last report.
     *
     * @param currentTime Current time
     * @param lastReportTime Last report time
     * @return true if the time has passed since the last report, false otherwise
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun isTimePassed(currentTime: Long, lastReportTime: Long): Boolean {
        // toHours truncates, so 59 minutes gives 0 and the report stays blocked. Exactly 3,600,000
        // ms gives 1 and is allowed. If the clock has moved back, the difference is negative and
        // the report stays blocked.
        val hoursDiff = TimeUnit.MILLISECONDS.toHours(currentTime - lastReportTime)
        return hoursDiff >= 1
    }

    /**
     * Record the timestamp of an event for later reporting or grouping.
     *
     * @param reportKey The key for grouping similar events or sessions.
     */
    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun recordEventForLater(reportKey: String) {
        val timestamp = DateUtils.getCurrentIsoTimestamp()
        synchronized(this) {
            reportTimestamps
                .getOrPut(reportKey) { mutableListOf() }
                .add(timestamp)
        }
    }

    /**
     * Report the error event to the API.
     *
     * @param context Logic method context
     * @param deviceId Device id
     * @param storageManager Storage manager
     * @param type Error/Event type
     * @param message Error message
     * @param code Error code
     * @param internalErrorCode Internal error code
     * @param method Function name where the error occurred
     * @param metadata Additional metadata
     */
    internal suspend fun report(
        context: Context,
        deviceId: String,
        storageManager: StorageManager,
        type: String? = null,
        message: String? = null,
        code: Int? = null,
        internalErrorCode: Int? = null,
        method: String? = null,
        metadata: Map<String, String?>? = null
    ) {
        runCatching {
            // Generating the report key to track the event
            val reportKey = getReportKey(method = method, type = type)
            // A blocked report is not sent. Its time is saved so the next allowed report for the
            // same key can list it under "previousEvents".
            if (isReportAllowed(storageManager, reportKey).not()) {
                recordEventForLater(reportKey)
                // runCatching is inline, so this return exits report itself.
                return
            }

            val reportEventBody = createReportEventBody(
                context = context,
                reportKey = reportKey,
                deviceId = deviceId,
                metadata = metadata,
                type = type,
                method = method,
                message = message,
                code = code,
                internalErrorCode = internalErrorCode
            )
            val response = Api.with(storageManager).reportEvent(body = reportEventBody).execute()
            // This runs after any response, successful or not, so a failed HTTP call still starts
            // the one-hour window and drops the key's timestamps. If execute throws, this line is
            // skipped and no window is recorded.
            trackReport(storageManager, reportKey)

            if (!response.isSuccessful) {
                Logger.e("$deviceId - Failed to call reportEvent Api")
            }
        }.onFailure {
            Logger.e(it, "$deviceId - Failed to reportEvent")
        }
    }

    internal fun reportAsync(
        context: Context,
        deviceId: String,
        storageManager: StorageManager,
        type: String? = null,
        message: String? = null,
        code: Int? = null,
        internalErrorCode: Int? = null,
        method: String? = null,
        metadata: Map<String, String?>? = null
    ) {
        launch {
            withContext(coroutineContext) {
                report(
                    context = context,
                    deviceId = deviceId,
                    storageManager = storageManager,
                    type = type,
                    message = message,
                    code = code,
                    internalErrorCode = internalErrorCode,
                    method = method,
                    metadata = metadata
                )
            }
        }
    }

    /**
     * Report the error event if it's applicable.
     *
     *  @param event [Event] object to be reported
     */
    internal fun reportEvent(context: Context, deviceId: String, event: Event) {
        runCatching {
            // We check if error report is enabled first to avoid any unnecessary operations.
            if (isReportingEnabled() && event.isErrorEvent()) {
                // Event fields and the running method are read now, on the calling thread, before
                // the coroutine starts. The report therefore reflects the method running when the
                // event arrived.
                val type = event.error?.javaClass?.simpleName
                val runningMethod = Pritelio.getInstance(deviceId).runningMethod
                val method = runningMethod?.name
                val message = event.error?.errorString
                val code = event.error?.errorCode
                val internalErrorCode = event.error?.internalErrorCode
                val metadata = event.metadata
                // StorageManager is resolved here, so the coroutine below only uses values
                // captured in this call.
                val storageManager = StorageManager.get(context, deviceId)
                // Report the error, but not on the main (application UI) thread to allow the application to continue uninterrupted
                launch {
                    withContext(coroutineContext) {
                        report(
                            context = context,
                            deviceId = deviceId,
                            storageManager = storageManager,
                            type = type,
                            message = message,
                            code = code,
                            internalErrorCode = internalErrorCode,
                            method = method,
                            metadata = metadata
                        )
                    }
                }
            }
        }.onFailure {
            Logger.e(it, "$deviceId - Failed to call reportEvent")
        }
    }

    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun setReportingOptions(reportingOptions: ReportingOptions?) {
        this.reportingOptions = reportingOptions
    }

    /**
     * Track the report key and the time it was sent.
     * This is used to check if the report is allowed to be sent.
     *
     * @param reportTrackerPref Preference object with the report tracker
     * @param reportKey Report key as a string
     */
    @Keep
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun trackReport(reportTrackerPref: SerializablePreference<HashMap<String, Long>>, reportKey: String) {
        synchronized(this) {
            // This is a read-modify-write of the whole stored map, under the lock so that reports
            // finishing together keep each key's time. Only this key's time is replaced and the
            // rest are written back unchanged.
            val reportTracker = reportTrackerPref.valueOrDefault()
            reportTracker[reportKey] = System.currentTimeMillis()
            reportTrackerPref.set(reportTracker)
            // Clearing drops the key's pending timestamps, since they have now been sent.
            clear(reportKey)
        }
    }

    internal fun trackReport(storageManager: StorageManager, reportKey: String) {
        trackReport(storageManager.reportTracker, reportKey)
    }
}
