/*
 * Drives several downloads as one, with a per-file IDownloadListener set by subscribe and an
 * aggregate IDownloadMultiListener set by subscribeMulti.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiTask {
    val id: Int

    fun start()

    fun pause()

    fun delete(needDeleteFile: Boolean)

    fun setThrottleNetSpeed(speed: Long)

    fun setOnlyWifi(only: Boolean)

    fun subscribe(outerListener: IDownloadListener)

    fun unSubscribe()

    fun queryDownloadInfo(): DownloadMultiStatusInfo

    fun subscribeMulti(listener: IDownloadMultiListener)

    fun unSubscribeMulti()
}
