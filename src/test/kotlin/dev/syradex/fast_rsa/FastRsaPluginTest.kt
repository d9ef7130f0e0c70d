/*
 * Checks that the fast_rsa channel answers getPlatformVersion with the Android release and reports
 * encrypt as not implemented.
 */
package dev.syradex.fast_rsa

import android.os.Build
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FastRsaPluginTest {
    @Test
    fun answersPlatformVersionAndNothingElse() {
        val flutter = FlutterSide(RuntimeEnvironment.getApplication())
        assertEquals("Android ${Build.VERSION.RELEASE}", flutter.call("fast_rsa", "getPlatformVersion").value)
        assertTrue(flutter.call("fast_rsa", "encrypt").notImplemented)
    }
}
