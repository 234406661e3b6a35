/*
 * Adapts a download configuration to the IDownloadTask interface. start() checks for an existing
 * entry under taskId and either acts on it or builds a new request from the DownloadConfig, while
 * the other methods forward to bx.a(config.context) with the same taskId. Progress arrives through
 * the taskListener object, whose overrides copy entity fields into one shared DownloadStatusInfo
 * and pass it to the subscribed IDownloadListener. queryDownloadInfo fills that same object on
 * demand, and calcSpeed keeps byte and time snapshots between calls. Callbacks that fire before
 * subscribe sets the listener are dropped.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask

import g.wrapper.social_base.downloader.ag
import g.wrapper.social_base.downloader.bx
import g.wrapper.social_base.downloader.cm
import g.wrapper.social_base.downloader.dp
import g.wrapper.social_base.downloader.ev

import org.json.JSONObject

import timber.log.Timber

/**
 * Status values written by this class are 1 on start and progress, 2 on success, 3 on failure, 4
 * on pause and 5 on delete, plus whatever DownloadUtils.convertToNewStatus returns in
 * queryDownloadInfo.
 */
class DownloadTask(downloadConfig: DownloadConfig, mId: Int) : IDownloadTask {
    var config = downloadConfig
    private var taskId = mId
    private var listener: IDownloadListener? = null
    /**
     * A single instance is reused for every callback and query, so a caller that keeps a reference
     * sees later updates.
     */
    private val statusInfo = DownloadStatusInfo()
    /**
     * Snapshots for calcSpeed. A lastTimeMillis of 0 means no snapshot exists yet, which makes the
     * first measurement return 0.
     */
    private var lastTimeMillis = 0L
    private var lastBytes = 0L

    override fun getId(): Int = taskId

    override fun start() {
        Timber.w("DownloadTask, start(), $this")
        // An empty configured path falls back to DownloadUtils' default. If that is empty too, the
        // task fails at once through reportFailure and nothing further is built.
        var filePath = config.filePath
        if (TextUtils.isEmpty(filePath)) {
            filePath = DownloadUtils.getDefaultDownloadPath(config.context)
        }
        if (TextUtils.isEmpty(filePath)) {
            reportFailure(config, listener)
            Timber.e("DownloadTask, start(), filePath is empty, return, $this")
            return
        }
        // When an entry for taskId exists and bx.a(...).a(existTask) returns false, start may act
        // on it instead of creating a new request. Statuses -4 and -1 go to e(...) and -2 goes to
        // c(...), each ending start, but only when d(...) returns true.
        val existTask = bx.a(config.context).i(taskId)
        // 任务已存在
        if (existTask != null && !bx.a(config.context).a(existTask)) {
            if (bx.a(config.context).d(existTask.i())) {
                when (existTask.t()) {
                    -4, -1 -> {
                        bx.a(config.context).e(existTask.i())
                        Timber.e("DownloadTask, start(), restart task: ${existTask.i()}, realStatus = ${existTask.A()}, return, $this")
                        return
                    }

                    -2 -> {
                        bx.a(config.context).c(existTask.i())
                        Timber.e("DownloadTask, start(), resume task: ${existTask.i()}, realStatus = ${existTask.A()}, return, $this")
                        return
                    }
                }
            }

            // An entry for which both be() and h(...) return true also ends start. Otherwise
            // execution falls through and a fresh request is built even though an entry exists.
            if (existTask.be()) {
                // 任务存在且正在下载中
                if (bx.a(config.context).h(existTask.i())) {
                    Timber.e("DownloadTask, start(), is downloading, realStatus = ${existTask.A()}, return, $this")
                    return
                }
            }
        }

        Timber.w("DownloadTask, start(), start new task, $this")
        val newTask = bx.b(config.context)
        newTask.c(config.url)
        newTask.l(config.taskKey)
        // A non-null, non-empty urlList is passed in addition to the main url.
        if (config.urlList != null && config.urlList?.size != 0) {
            newTask.b(config.urlList)
        }
        if (config.fileName != null && config.fileName?.isNotEmpty() == true) {
            newTask.a(config.fileName)
        } else {
            // Without a configured name, the last path segment of the url is used, so a url ending
            // in /pkg/game.apk gives game.apk. A url with no segment, or a parse error, gives
            // "filename" followed by the current epoch millis.
            try {
                val uri = Uri.parse(config.url)
                newTask.a(uri.lastPathSegment ?: "filename${System.currentTimeMillis()}")
            } catch (e: Throwable) {
                newTask.a("filename${System.currentTimeMillis()}")
                Timber.e("DownloadTask, start(), parseNameFailed, errorMsg is ${e.message}")
            }
        }
        newTask.d(filePath)
        if (config.md5Value != null && config.md5Value?.isNotEmpty() == true) {
            newTask.i(config.md5Value)
        }
        newTask.e(1000)
        // Retries are capped at 10. A negative retryCount reads retry_count from the JSON returned
        // by ev.b(), defaulting to 3 when the key is absent, so -1 gives 3 and a configured 15
        // gives 10.
        newTask.b(10.coerceAtMost(if (config.retryCount < 0) ev.b().optInt("retry_count", 3) else config.retryCount).apply {
            Timber.i("DownloadTask#start, retryCount = $this")
        })
        newTask.a(taskListener)
        newTask.m("GSDK")
        newTask.s(true)
        newTask.a(config.expectFileLength)
        newTask.b(config.onlyWifi)
        newTask.b(config.throttleNetSpeed)
        // The same extras object is handed to ev.a under taskId and to the request.
        val extraParams = buildExtraParams(config)
        ev.a(taskId, extraParams)
        newTask.a(extraParams)
        // The value returned by n() is only logged, and taskId remains the id this object uses for
        // every later call.
        val id = newTask.n()
        Timber.w("DownloadTask, start(), doDownload, task id: $id, $this")
    }

    override fun pause() {
        Timber.w("DownloadTask, pause(), $this")
        bx.a(config.context).a(taskId)
    }

    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadTask, delete($deleteFile), $this")
        bx.a(config.context).a(taskId, deleteFile)
    }

    /**
     * Returns null when no entry exists for taskId. Otherwise it refreshes and returns the shared
     * statusInfo, using the parsed error only when the converted status is 3 and bD() is non-null,
     * and otherwise clearing the error fields to 0 and empty strings.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val downloadInfo = bx.a(config.context).i(taskId)
        return if (downloadInfo != null) {
            val status = DownloadUtils.convertToNewStatus(downloadInfo.t())
            val error = downloadInfo.bD()
            if (status == 3 && error != null) {
                val parsedError = DownloadUtils.getError(error)
                updateStatusInfo(status, downloadInfo, parsedError.errorCode, parsedError.errorMsg, error.a(), error.b())
            } else {
                updateStatus(status, downloadInfo)
            }
            statusInfo
        } else {
            null
        }
    }

    /**
     * Also updates config, so a later start() passes the new value to the new request.
     */
    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        config.throttleNetSpeed = throttleNetSpeed
        bx.a(config.context).a(taskId, throttleNetSpeed)
    }

    /**
     * When an entry exists and the same check as in start() returns false, taskListener is
     * attached to it again with false as the third argument. The listener field is set afterwards
     * either way.
     */
    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadTask, subscribe, $this")
        val existTask = bx.a(config.context).i(taskId)
        if (existTask != null && !bx.a(config.context).a(existTask)) {
            bx.a(config.context).a(taskId, taskListener, false)
        }
        listener = downloadListener
    }

    fun unSubscribe() {
        Timber.w("DownloadTask, unSubscribe, $this")
        listener = null
    }

    /**
     * Stores the flag in config for a later start and, if an entry exists, also applies it to that
     * entry through d(...).
     */
    override fun setOnlyWifi(onlyWifi: Boolean) {
        config.onlyWifi = onlyWifi
        val downloadInfo = bx.a(config.context).i(taskId)
        downloadInfo?.d(onlyWifi)
    }

    /**
     * Resets every status field before copying url, fileName and filePath from config, so nothing
     * from an earlier run leaks into the failure report. Status 3 with 1100 and error_no_file_path
     * is the report for the missing path.
     */
    private fun reportFailure(config: DownloadConfig?, listener: IDownloadListener?) {
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0f
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0
        statusInfo.totalSize = 0
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""
        statusInfo.downloadSpeed = 0

        if (config != null) {
            statusInfo.url = config.url
            statusInfo.fileName = config.fileName
            statusInfo.filePath = config.filePath
            statusInfo.currentUrl = config.url
        }
        listener?.onFailed(statusInfo)
    }

    /**
     * Booleans are stored as 1 or 0 under force_check_file_length and auto_resume.
     */
    private fun buildExtraParams(config: DownloadConfig): JSONObject {
        val extraParams = JSONObject()
        extraParams.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        extraParams.put("auto_resume", if (config.autoResume) 1 else 0)
        return extraParams
    }

    /**
     * Refresh with error code 0 and empty messages, which clears any earlier error.
     */
    private fun updateStatus(status: Int, downloadEntity: dp?) {
        updateStatusInfo(status, downloadEntity, 0, "", 0, "")
    }

    private fun updateStatusInfo(
        status: Int,
        downloadEntity: dp?,
        errorCode: Int,
        errorMsg: String,
        extraErrorCode: Int,
        extraErrorMsg: String
    ) {
        statusInfo.taskId = taskId.toString()
        statusInfo.status = status
        // With a null entity, only taskId, status and the error fields change, and the rest keeps
        // its previous values.
        downloadEntity?.let { entity ->
            statusInfo.url = entity.l()
            statusInfo.currentUrl = entity.V()
            statusInfo.filePath = entity.m()
            statusInfo.fileName = entity.j()
            statusInfo.downloadedSize = entity.av()
            statusInfo.totalSize = entity.ax()
            // Progress is a fraction from 0 to 1, so 250 of 1000 bytes gives 0.25. A total of 0
            // leaves the previous progress as it was.
            if (entity.ax() != 0L) {
                statusInfo.progress = (entity.av() * 1.0 / entity.ax() * 1.0).toFloat()
            }
            statusInfo.downloadSpeed = calcSpeed(entity)
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    /**
     * Returns bytes per second since the previous call, then moves the snapshot forward, so 500000
     * new bytes over 250 ms gives 2000000. queryDownloadInfo and the progress callback both
     * advance the same snapshot, so a query shortens the interval that the next progress call
     * measures.
     */
    private fun calcSpeed(downloadEntity: dp): Long {
        if (lastTimeMillis == 0L) {
            lastBytes = downloadEntity.av()
            lastTimeMillis = System.currentTimeMillis()
            return 0L
        }

        val currentBytes = downloadEntity.av()
        val currentTimeMillis = System.currentTimeMillis()
        val deltaBytes = (currentBytes - lastBytes).toFloat()  // 获取一定时间内下载的字节大小
        val deltaMillis = (currentTimeMillis - lastTimeMillis).toFloat() // 获取一定时间的毫秒
        lastBytes = currentBytes //当前下载总字节大小，供下次计算下载速度
        lastTimeMillis = currentTimeMillis //当前时间毫秒，供下次计算下载速度
        // Two calls in the same millisecond report 0 instead of an infinite rate.
        if (deltaMillis == 0f) {
            return 0L
        }
        return (deltaBytes / deltaMillis * 1000f).toLong()
    }

    /**
     * Each override logs, calls the superclass method, updates statusInfo and forwards it to
     * listener. The overrides reporting success and failure also call
     * DownloadUtils.sendDownloadEvent with 0 or 1 and the current url.
     */
    private val taskListener = object : ag() {
        override fun c(downloadEntity: dp) {
            Timber.w("DownloadTask, onStart, status = ${downloadEntity.A()}, curBytes = ${downloadEntity.av()}, totalBytes = ${downloadEntity.ax()}, DownloadTask(id = $taskId, url = ${config.url})")
            super.c(downloadEntity)
            // Resets the speed snapshot to this point, so the first progress call measures from
            // here.
            lastTimeMillis = System.currentTimeMillis()
            lastBytes = downloadEntity.av()
            updateStatus(1, downloadEntity)
            listener?.onStart(statusInfo)
        }

        override fun d(downloadEntity: dp) {
            Timber.w("DownloadTask, onProgress, status = ${downloadEntity.A()}, curBytes = ${downloadEntity.av()}, totalBytes = ${downloadEntity.ax()}, DownloadTask(id = $taskId, url = ${config.url})")
            super.d(downloadEntity)
            // Only the changing fields are updated, so url, filePath, fileName and the error
            // fields keep whatever the last full refresh set.
            statusInfo.status = 1
            statusInfo.currentUrl = downloadEntity.V()
            statusInfo.downloadedSize = downloadEntity.av()
            statusInfo.totalSize = downloadEntity.ax()
            if (downloadEntity.ax() != 0L) {
                statusInfo.progress = (downloadEntity.av() * 1.0 / downloadEntity.ax() * 1.0).toFloat()
            }
            statusInfo.downloadSpeed = calcSpeed(downloadEntity)
            listener?.onProgress(statusInfo)
        }

        override fun e(downloadEntity: dp?) {
            Timber.w("DownloadTask, onPause, status = ${downloadEntity?.A()}, curBytes = ${downloadEntity?.av()}, totalBytes = ${downloadEntity?.ax()}, DownloadTask(id = $taskId, url = ${config.url})")
            super.e(downloadEntity)
            updateStatus(4, downloadEntity)
            listener?.onPause(statusInfo)
        }

        override fun g(downloadEntity: dp?) {
            Timber.w("DownloadTask, onCanceled, status = ${downloadEntity?.A()}, curBytes = ${downloadEntity?.av()}, totalBytes = ${downloadEntity?.ax()}, DownloadTask(id = $taskId, url = ${config.url})")
            super.g(downloadEntity)
            updateStatus(5, downloadEntity)
            listener?.onDelete(statusInfo)
        }

        override fun f(downloadEntity: dp) {
            Timber.w("DownloadTask, onSuccessed, status = ${downloadEntity.A()}, curBytes = ${downloadEntity.av()}, totalBytes = ${downloadEntity.ax()}, DownloadTask(id = $taskId, url = ${config.url})")
            super.f(downloadEntity)
            updateStatus(2, downloadEntity)
            // Forced to 1 because updateStatus leaves progress unchanged when the total is 0.
            statusInfo.progress = 1f
            listener?.onSuccess(statusInfo)
            DownloadUtils.sendDownloadEvent(0, downloadEntity.V())
        }

        override fun a(downloadEntity: dp, e: cm) {
            Timber.e(
                "DownloadTask, onFailed, status = ${downloadEntity.A()}, errorCode = ${e.a()}, errorMsg = ${e.b()}, curBytes = ${downloadEntity.av()}, totalBytes = ${downloadEntity.ax()}, DownloadTask(id = $taskId, url = ${config.url})"
            )
            super.a(downloadEntity, e)
            DownloadUtils.sendDownloadEvent(1, downloadEntity.V(), e.a(), e.b())
            // The raw code and message of e are kept as extraErrorCode and extraErrorMsg next to
            // the parsed pair.
            val parsedError = DownloadUtils.getError(e)
            updateStatusInfo(3, downloadEntity, parsedError.errorCode, parsedError.errorMsg, e.a(), e.b())
            listener?.onFailed(statusInfo)
        }
    }

    override fun toString(): String {
        return "DownloadTask(id=$taskId, url=${config.url})"
    }
}
