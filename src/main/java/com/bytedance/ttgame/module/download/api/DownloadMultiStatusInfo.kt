/*
 * Aggregate state of a multi-file download: file counts, summed sizes, speed, progress and the
 * failed file's info.
 */
package com.bytedance.ttgame.module.download.api

class DownloadMultiStatusInfo {
    var status: Int = 0
    var failedStatusInfo: DownloadStatusInfo? = null
    var totalFilesCount: Int = 0
    var downloadedFilesCount: Int = 0
    var totalSize: Long = 0
    var downloadedSize: Long = 0
    var downloadSpeed: Long = 0
    var progress: Float = 0f
}
