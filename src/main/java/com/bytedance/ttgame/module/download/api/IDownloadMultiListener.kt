/*
 * Callbacks for a multi-file download as a whole, each given a DownloadMultiStatusInfo; per-file
 * events go to an IDownloadListener instead.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiListener {
    fun onMultiStart(statusInfo: DownloadMultiStatusInfo)

    fun onMultiProgress(statusInfo: DownloadMultiStatusInfo)

    fun onMultiPause(statusInfo: DownloadMultiStatusInfo)

    fun onMultiDelete(statusInfo: DownloadMultiStatusInfo)

    fun onMultiSuccess(statusInfo: DownloadMultiStatusInfo)

    fun onMultiFailed(statusInfo: DownloadMultiStatusInfo)
}
