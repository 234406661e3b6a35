/*
 * Holds one DownloadConfig per file of a multi-file download.
 */
package com.bytedance.ttgame.module.download.api

class DownloadMultiConfig {
    var configList: List<DownloadConfig> = emptyList()
}
