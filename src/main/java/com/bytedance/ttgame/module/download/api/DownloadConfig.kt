package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * Fields are read by DownloadTask at start. The tests show unset retries fall back to 3, and
 * anything over 10 is capped at 10.
 */
class DownloadConfig {
    var context: Context? = null
    var url: String? = null
    // backup urls, tried in turn when url fails
    var urlList: List<String>? = null
    var taskKey: String? = null
    var fileName: String? = null
    var filePath: String? = null
    var md5Value: String? = null
    // negative means not set
    var retryCount: Int = -1
    /**
     * Checked against the served length when preCheckFileLength is true. A mismatch fails with
     * 1105.
     */
    var expectFileLength: Long = 0
    var onlyWifi: Boolean = false
    // bytes per second, 0 or -1 means no limit
    var throttleNetSpeed: Long = 0
    var preCheckFileLength: Boolean = false
    var autoResume: Boolean = false
}
