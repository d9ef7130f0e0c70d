/*
 * Looks in two fixed directories for seven fixed file names and records, for each file in each
 * directory, whether it exists. check scans the internal directory and then the external one, and
 * joins both result lists into a single report.
 */
package com.ixrevan.sns.internal.util.xposed

import android.content.Context
import kotlin.io.resolve

/**
 * 虚拟相机检测工具类
 *
 * @property context  Context 上下文对象
 */
internal class XposedVirtualCameraChecker(private val context: Context) {

    /**
     * 控制文件规则
     */
    data class ControlFile(
        val key: String,
        val path: String
    )

    /**
     * 控制文件规则列表
     */
    private val controlFiles = listOf(
        // 视频
        ControlFile(
            key = "virtualMp4",
            path = "virtual.mp4"
        ),
        // 图片
        ControlFile(
            key = "1000Bmp",
            path = "1000.bmp",
        ),
        // 图片
        ControlFile(
            key = "noToastJpg",
            path = "no_toast.jpg",
        ),
        ControlFile(
            key = "forceShowJpg",
            path = "force_show.jpg",
        ),
        // 私有目录
        ControlFile(
            key = "privateDirJpg",
            path = "private_dir.jpg",
        ),
        // 禁用
        ControlFile(
            key = "disableJpg",
            path = "disable.jpg",
        ),
        ControlFile(
            key = "noSilentJpg",
            path = "no-silent.jpg",
        ),
    )

    /**
     * 检测方法
     */
    fun check(): XposedVirtualCameraCheckReport {
        /**
         * Internal entries come first in the report. toMap keys include the directory name, so the
         * internal and external entries never share a key.
         */
        val internal = XposedVirtualCameraDirectory.INTERNAL.checkDirectory()
        val external = XposedVirtualCameraDirectory.EXTERNAL.checkDirectory()
        return XposedVirtualCameraCheckReport(internal + external)
    }

    /**
     * 检测方式目录
     */
    private fun XposedVirtualCameraDirectory.checkDirectory() = runCatching {
        // If getting the directory or any existence check throws, that directory contributes an
        // empty list, so its files are missing from the report rather than recorded as false.
        val directory = getDirectory(context)
        // Each rule produces one entry tagged with this directory, so a directory that succeeds
        // adds seven entries.
        controlFiles.map { control ->
            val exists = directory.resolve(control.path).exists()
            XposedVirtualCameraCheckReport.ControlFile(
                fileKey = control.key,
                directory = this,
                exists = exists
            )
        }
    }.getOrElse { emptyList() }
}
