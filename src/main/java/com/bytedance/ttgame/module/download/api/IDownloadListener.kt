/*
 * Per-task lifecycle callbacks, each given a DownloadStatusInfo; the tests treat onSuccess or
 * onFailed as the end of a run.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(statusInfo: DownloadStatusInfo)

    fun onProgress(statusInfo: DownloadStatusInfo)

    fun onPause(statusInfo: DownloadStatusInfo)

    fun onDelete(statusInfo: DownloadStatusInfo)

    fun onSuccess(statusInfo: DownloadStatusInfo)

    fun onFailed(statusInfo: DownloadStatusInfo)
}
