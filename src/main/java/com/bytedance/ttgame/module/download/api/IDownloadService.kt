/*
 * Entry point that builds an IDownloadTask from a DownloadConfig.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadService {
    fun obtainDownloadTask(config: DownloadConfig): IDownloadTask
}
