package com.bytedance.ttgame.module.download

import android.text.TextUtils

import app.optional.download.DownloadTask
import app.optional.download.DownloadUtils
import app.optional.download.TtnetDownloadFactory

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask

import g.wrapper.social_base.downloader.bx

class DownloadService : IDownloadService {
    override fun obtainDownloadTask(config: DownloadConfig): IDownloadTask {
        val downloader = bx.a(config.context)
        // every connection of the downloader is opened over ttnet
        downloader.a(TtnetDownloadFactory())
        // the same save path as DownloadTask.start(), so the id finds the task that start() makes
        var filePath = config.filePath
        // Null and empty both fall back, so an empty filePath never reaches the downloader.
        if (TextUtils.isEmpty(filePath)) {
            filePath = DownloadUtils.getDefaultDownloadPath(config.context)
        }
        // Each call makes a new task object. Nothing starts until start() is called.
        return DownloadTask(config, downloader.b(config.url, filePath))
    }
}
