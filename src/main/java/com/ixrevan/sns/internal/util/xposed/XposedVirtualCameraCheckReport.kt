package com.ixrevan.sns.internal.util.xposed

/**
 * 虚拟相机检测报告
 *
 * @property files 检测结果文件列表
 */
internal data class XposedVirtualCameraCheckReport(
    val files: List<ControlFile>
) {

    /**
     * 控制文件
     *
     * @property fileKey 文件key
     * @property directory 目录类型
     * @property exists 是否存在
     */
    data class ControlFile(
        val fileKey: String,
        val directory: XposedVirtualCameraDirectory,
        val exists: Boolean
    ) {
        /**
         * 转成键值对
         */
        fun toPair() = "xposed_virtual_camera_${directory.name.lowercase()}_$fileKey" to exists.toString()
    }

    /**
     * 转成 Map
     */
    fun toMap() = files.associate { it.toPair() }
}
