/*
 * Snapshot of one task for listeners and queryDownloadInfo; errorCode holds the module's 11xx
 * code, extraErrorCode and extraErrorMsg the downloader's own 10xx code and message.
 */
package com.bytedance.ttgame.module.download.api

/**
 * status: 1 downloading, 2 succeeded, 3 failed, 4 paused, 5 deleted.
 */
class DownloadStatusInfo {
    var taskId: String = ""
    var url: String? = null
    var currentUrl: String? = null
    var filePath: String? = null
    var fileName: String? = null
    var status: Int = 0
    var progress: Float = 0f
    var errorCode: Int = 0
    var errorMsg: String? = null
    var extraErrorCode: Int = 0
    var extraErrorMsg: String? = null
    var downloadedSize: Long = 0
    var totalSize: Long = 0
    var downloadSpeed: Long = 0
}
