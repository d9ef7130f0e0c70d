/*
 * Each constant gives the Camera1 subfolder to check: INTERNAL under the app's private files
 * directory, EXTERNAL under the shared public DCIM directory.
 */
package com.ixrevan.sns.internal.util.xposed

import android.content.Context
import android.os.Environment
import java.io.File
import kotlin.io.resolve

/**
 * 虚拟相机目录枚举
 */
internal enum class XposedVirtualCameraDirectory {
    INTERNAL {
        override fun getDirectory(context: Context) = context.filesDir.resolve("Camera1")
    },
    EXTERNAL {
        override fun getDirectory(context: Context) = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).resolve("Camera1")
    };

    /**
     * 获取目录
     */
    abstract fun getDirectory(context: Context): File
}
