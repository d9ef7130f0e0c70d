/*
 * TimerTask base that stamps its creation time, so subclasses can report whole elapsed seconds:
 * for example, 2999 ms truncates to 2.
 */
package com.pritelio.sdk.bl.core.mpc

import java.util.Date
import java.util.TimerTask
import java.util.concurrent.TimeUnit

abstract class TimedTimerTask : TimerTask() {
    private val startTime = Date().time
    val elapsedTimeSeconds : Long get(){
        val elapsedTimeMillis =  Date().time - startTime
        return TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMillis)
    }
}
