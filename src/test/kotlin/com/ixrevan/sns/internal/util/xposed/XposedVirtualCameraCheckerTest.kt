/*
 * Runs the virtual camera checker on a Robolectric app context after planting one control file,
 * then reads its report as a map of string flags.
 */
package com.ixrevan.sns.internal.util.xposed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XposedVirtualCameraCheckerTest {
    @Test
    fun reportsEachControlFileOfBothDirectories() {
        val context = RuntimeEnvironment.getApplication()
        // Only the internal Camera1 directory gets virtual.mp4, so only its virtualMp4 key reads
        // true, while the same key under external stays false.
        context.filesDir.resolve("Camera1").apply { mkdirs() }.resolve("virtual.mp4").writeText("x")
        val report = XposedVirtualCameraChecker(context).check().toMap()
        assertEquals(14, report.size)
        assertEquals("true", report["xposed_virtual_camera_internal_virtualMp4"])
        assertEquals("false", report["xposed_virtual_camera_internal_disableJpg"])
        assertEquals("false", report["xposed_virtual_camera_external_virtualMp4"])
    }
}
