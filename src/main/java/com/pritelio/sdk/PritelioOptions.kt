package com.pritelio.sdk

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.logger.Level

/**
 * The constructor is private, so instances come only from Builder.
 */
@Keep
class PritelioOptions private constructor(
    val env: Environment, // Environment for selecting between Sandbox, US, EU, or EU2 environments
    val logLevel: Level, // Set the minimum wanted log level output (debug, info, error)
    val eventHandler: PritelioEventHandler?, // A PritelioEventHandler implementation to be notified on events
    val logToConsole: Boolean = false, // Whether to print logs to console
    val reporting: ReportingOptions = ReportingOptions(), // Whether sharing reports are enabled
    val bridge: Bridge? = null
) {

    @Keep
    class Builder {
        /**
         * With no setters called, build gives DEFAULT env, DEBUG logging, console logging off and
         * reporting enabled.
         */
        private var env: Environment = Environment.DEFAULT
        private var bridge: Bridge? = null
        private var logLevel: Level = Level.DEBUG
        private var eventHandler: PritelioEventHandler? = null
        private var logToConsole: Boolean = false
        private var reporting: ReportingOptions = ReportingOptions()
        /**
         * Each call copies the builder's current fields into a new instance, so later setter calls
         * do not change options already built.
         */
        fun build(): PritelioOptions {
            // Positional arguments must follow the constructor order, with bridge last after
            // reporting.
            return PritelioOptions(
                env,
                logLevel,
                eventHandler,
                logToConsole,
                reporting,
                bridge
            )
        }

        fun setEnv(env: Environment) = apply { this.env = env }
        fun setLogLevel(logLevel: Level) = apply { this.logLevel = logLevel }
        /**
         * eventHandler and bridge take non-null values, so once set they cannot be reset to null.
         */
        fun setEventHandler(eventHandler: PritelioEventHandler) =
            apply { this.eventHandler = eventHandler }

        fun setLogToConsole(logToConsole: Boolean) = apply { this.logToConsole = logToConsole }
        fun setReportingOptions(reportingOptions: ReportingOptions) =
            apply { this.reporting = reportingOptions }
        fun setBridge(bridge: Bridge) = apply { this.bridge = bridge }
    }

}
