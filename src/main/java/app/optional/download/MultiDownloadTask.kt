/*
 * Runs a batch of downloads as one job. Each DownloadConfig becomes a task from DownloadService,
 * at most four run at once, and the rest wait in a queue until a running one succeeds. Each task's
 * callbacks arrive through MultiTaskListener, which forwards them to the single-task listener and
 * folds that task's downloaded bytes into one shared DownloadMultiStatusInfo. A Handler ticks
 * every 200 ms to recompute overall progress and speed, restart stalled tasks and notify the multi
 * listener. start() must run first because it creates the tasks; pause(), delete(), a failure and
 * the last success stop the ticker.
 */
package app.optional.download

import android.os.Handler

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

import org.json.JSONObject

import timber.log.Timber

/**
 * Active tasks are keyed by task.id.toString(), and callbacks look them up by statusInfo.taskId,
 * so the two must match for a finished task to be moved out and replaced.
 */
class MultiDownloadTask(config: DownloadMultiConfig) : IDownloadMultiTask {
    // config of the task
    val config: DownloadMultiConfig

    // list of tasks that ongoing, max size is 4.
    private val activeTasks = ConcurrentHashMap<String, IDownloadTask>()

    // list of tasks that not started
    private val pendingTasks = LinkedBlockingQueue<IDownloadTask>()

    // list of tasks that finish
    private val finishedTasks = LinkedBlockingQueue<IDownloadTask>()

    // known records of task download, used to calculate task download status
    private val taskDownloadedSizes = ConcurrentHashMap<String, Long>()

    // records of speed, used to calculate download speed
    private val speedSamples = LinkedBlockingQueue<Long>()
    /**
     * Set by the first start(), so later starts reuse the same tasks instead of obtaining new ones
     * from the service.
     */
    @Volatile
    private var tasksInitialized = false

    /**
     * hashCode() is not overridden here, so the id is the identity hash, computed once on first
     * read and used by toString() and the logs.
     */
    private val lazyId = lazy { hashCode() }
    override val id: Int
        get() = lazyId.value

    private val downloadService: IDownloadService = DownloadService()

    // task listener
    private var listener: IDownloadListener? = null

    // task multi listener
    private var multiListener: IDownloadMultiListener? = null

    // status of tasks
    private val statusInfo = DownloadMultiStatusInfo()

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * the progress ticker runs there, and constructing it on a thread without a looper throws.
     */
    private val handler = Handler()

    // used to calculate download speed
    private var lastDownloadedSize: Long = 0
    /**
     * The *Set flags record whether a caller ever chose a value, so startTask only pushes throttle
     * and Wi-Fi settings to later-started tasks when one was chosen.
     */
    private var throttleNetSpeedSet = false
    /**
     * -1 is passed to every task unchanged; any other value is split evenly across the active
     * tasks.
     */
    private var throttleNetSpeed: Long = 0 // global net speed limit
    private var onlyWifiSet = false
    private var onlyWifi = false // only download with connecting wifi

    // last download progress callback time
    private var lastProgressTime: Long = 0

    init {
        this.config = config
    }

    /**
     * start() can be called again after pause(): initTasks returns early, every active task is
     * started again, and the totals are filled only while they are still zero.
     */
    override fun start() {
        Timber.w("DownloadMultiTask, start(), $this")

        // init tasks once
        initTasks()

        // start tasks
        for (task: IDownloadTask in activeTasks.values) {
            startTask(task)
        }

        // start listen progress and report event
        statusInfo.status = 1
        statusInfo.failedStatusInfo = null
        // Totals are computed only once, so a restart keeps them; for example, three configs with
        // expectFileLength 100, 200 and 0 give totalFilesCount 3 and totalSize 300.
        if (statusInfo.totalFilesCount == 0) {
            statusInfo.totalFilesCount = config.configList.size
        }
        if (statusInfo.totalSize == 0L) {
            var totalSize:Long = 0
            for (config in config.configList) {
                totalSize += config.expectFileLength
            }
            statusInfo.totalSize = totalSize
        }
        multiListener?.onMultiStart(statusInfo)

        reportEvent("download_start")
        startProgressTimer()
    }

    override fun pause() {
        Timber.w("DownloadMultiTask, pause(), $this")
        // The ticker is stopped first because every tick sets status 1, which would overwrite the
        // paused status set below.
        stopProgressTimer()

        // pause tasks
        for (task: IDownloadTask in activeTasks.values) {
            // Only active tasks are paused; queued ones were never started.
            task.pause()
        }
        statusInfo.status = 4
        multiListener?.onMultiPause(statusInfo)
        reportEvent("download_pause")
    }

    override fun delete(needDeleteFile: Boolean) {
        Timber.w("DownloadMultiTask, delete(" + needDeleteFile + "), " + this)
        stopProgressTimer()

        // delete tasks
        for (task: IDownloadTask in activeTasks.values) {
            task.delete(needDeleteFile)
        }
        // delete finished tasks and queue them again
        while (finishedTasks.size > 0) {
            val task: IDownloadTask? = finishedTasks.poll()
            if (task == null) {
                continue
            }
            task.delete(needDeleteFile)
            if (activeTasks.size < 4) {
                activeTasks[task.id.toString()] = task
                continue
            }
            pendingTasks.offer(task)
        }
        // Downloaded counters are reset, but totalSize and totalFilesCount are kept, so the next
        // start() does not recompute them.
        statusInfo.status = 5
        statusInfo.downloadedSize = 0
        statusInfo.downloadedFilesCount = 0
        statusInfo.progress = 0F
        statusInfo.downloadSpeed = 0
        multiListener?.onMultiDelete(statusInfo)
        reportEvent("download_cancel")

        // clean cache
        taskDownloadedSizes.clear()
    }

    /**
     * Integer division splits the limit: 1000 over three active tasks gives each 333. -1 or an
     * empty active map passes the speed through unchanged, and queued tasks get their share in
     * startTask.
     */
    override fun setThrottleNetSpeed(speed: Long) {
        throttleNetSpeedSet = true
        throttleNetSpeed = speed

        // average distribute speed
        val perSpeed = if (speed != -1L && !activeTasks.isEmpty()) speed / activeTasks.size else speed
        for (task in activeTasks.values) {
            task.setThrottleNetSpeed(perSpeed)
        }
    }

    override fun setOnlyWifi(only: Boolean) {
        onlyWifiSet = true
        onlyWifi = only
        for (task in activeTasks.values) {
            task.setOnlyWifi(only)
        }
    }

    /**
     * Only one single-task listener is kept, so a new subscribe replaces the old one; every task's
     * MultiTaskListener forwards to whichever is current.
     */
    override fun subscribe(outerListener: IDownloadListener) {
        Timber.w("DownloadMultiTask, subscribe(), $this")
        listener = outerListener
    }

    override fun unSubscribe() {
        Timber.w("DownloadMultiTask, unSubscribe(), $this")
        listener = null
    }

    /**
     * The live status object is returned rather than a snapshot, so callers see later updates to
     * it.
     */
    override fun queryDownloadInfo(): DownloadMultiStatusInfo {
        return statusInfo
    }

    override fun subscribeMulti(listener: IDownloadMultiListener) {
        Timber.w("DownloadMultiTask, subscribeMulti(), $this")
        multiListener = listener
    }

    override fun unSubscribeMulti() {
        Timber.w("DownloadMultiTask, unSubscribeMulti(), $this")
        multiListener = null
    }

    /**
     * Config order decides what runs first; for example, six configs put indexes 0–3 in the active
     * map and queue the fifth and sixth in order.
     */
    private fun initTasks() {
        if (tasksInitialized) {
            return
        }
        tasksInitialized = true
        val configList: List<DownloadConfig> = config.configList
        val configCount: Int = configList.size
        for (i in 0 until configCount) {
            val task: IDownloadTask = obtainTask(configList[i])
            if (i < 4) {
                activeTasks[task.id.toString()] = task
            } else {
                pendingTasks.offer(task)
            }
        }
    }

    private fun obtainTask(config: DownloadConfig): IDownloadTask {
        return downloadService.obtainDownloadTask(config)
    }

    /**
     * Shared base for both monitor events: the aggregate counters plus the current Wi-Fi and
     * throttle settings.
     */
    private fun buildMonitorParams(): JSONObject {
        val json = JSONObject()
        json.put("downloaded_size", statusInfo.downloadedSize)
        json.put("total_size", statusInfo.totalSize)
        json.put("downloaded_files_count", statusInfo.downloadedFilesCount)
        json.put("total_files_count", statusInfo.totalFilesCount)
        json.put("only_wifi", onlyWifi)
        json.put("throttle_net_speed", throttleNetSpeed)
        return json
    }

    private fun reportEvent(name: String?) {
        val json: JSONObject = buildMonitorParams()
        json.put("status", name)
        // Speed is added only on success, divided by 1024 twice; for example, 2097152 becomes 2.0.
        if ("download_success" == name) {
            json.put("download_speed", statusInfo.downloadSpeed.toFloat() / 1024 / 1024)
        }
        // If no monitor service is registered, the event is dropped.
        val iSdkMonitorLogService: ISdkMonitorLogService? =
            ModuleManager.getService(ISdkMonitorLogService::class.java)
        iSdkMonitorLogService?.monitorEvent("download_multi_common", json, null, null)
    }

    /**
     * Uses the failing task's status stored by onFailed; without one, only the base counters are
     * sent.
     */
    private fun reportFailed() {
        val json: JSONObject = buildMonitorParams()
        val failedStatusInfo: DownloadStatusInfo? = statusInfo.failedStatusInfo
        if (failedStatusInfo != null) {
            json.put("status", failedStatusInfo.errorCode.toString())
            json.put("error_msg", failedStatusInfo.errorMsg)
            json.put("extra_status", failedStatusInfo.extraErrorCode.toString())
            json.put("extra_error_msg", failedStatusInfo.extraErrorMsg)
            json.put("url", failedStatusInfo.url)
            json.put("file_path", failedStatusInfo.filePath)
            json.put("file_name", failedStatusInfo.fileName)
        }
        val iSdkMonitorLogService: ISdkMonitorLogService? =
            ModuleManager.getService(ISdkMonitorLogService::class.java)
        iSdkMonitorLogService?.monitorEvent("download_multi_failed", json, null, null)
    }

    /**
     * Settings are applied before start() so the task begins already throttled. The share uses the
     * active map's size, which already includes this task in both callers.
     */
    private fun startTask(task: IDownloadTask) {
        if (throttleNetSpeedSet) {
            val perSpeed =
                if (throttleNetSpeed != -1L && !activeTasks.isEmpty()) throttleNetSpeed / activeTasks.size else throttleNetSpeed
            task.setThrottleNetSpeed(perSpeed)
        }
        if (onlyWifiSet) {
            task.setOnlyWifi(onlyWifi)
        }
        task.subscribe(MultiTaskListener())
        task.start()
    }

    @Synchronized
    private fun accumulateDownloaded(statusInfo: DownloadStatusInfo) {
        val curDownloadedSize = statusInfo.downloadedSize
        val previousDownloadedSize = taskDownloadedSizes[statusInfo.taskId]
        if (previousDownloadedSize == null) {
            this.statusInfo.downloadedSize += curDownloadedSize
        } else {
            val diff = curDownloadedSize - previousDownloadedSize
            this.statusInfo.downloadedSize += diff
        }
        taskDownloadedSizes[statusInfo.taskId] = curDownloadedSize
    }

    /**
     * Resets the speed baseline to the current total so the first sample excludes earlier bytes,
     * and zeroes lastProgressTime so the stall check waits for a first callback.
     */
    private fun startProgressTimer() {
        lastDownloadedSize = statusInfo.downloadedSize
        lastProgressTime = 0
        // The runnable reposts itself every 200 ms until stopProgressTimer removes it.
        handler.postDelayed(object : Runnable {
            override fun run() {
                val current = System.currentTimeMillis()
                // No progress callback for over 3 seconds restarts every active task;
                // lastProgressTime 0 means no progress was seen since the timer started.
                if (lastProgressTime > 0 && (current - lastProgressTime) > 3000) {
                    Timber.w("DownloadMultiTask, onMultiProgress, restart tasks")
                    for (task: IDownloadTask in activeTasks.values) {
                        task.start()
                    }
                }

                // update global info
                statusInfo.status = 1
                // calculate progress
                if (statusInfo.totalSize != 0L) {
                    // For example, 150 of 600 bytes gives 0.25; the cap keeps progress at 1.0 if
                    // bytes exceed the expected lengths, and with totalSize 0 progress is left
                    // unchanged.
                    statusInfo.progress = (statusInfo.downloadedSize * 1.0 / statusInfo.totalSize * 1.0).toFloat()
                        .coerceAtMost(1.0f)
                }
                // calculate speed
                statusInfo.downloadSpeed = sampleSpeed()
                multiListener?.onMultiProgress(statusInfo)
                handler.postDelayed(this, 200)
            }
        }, 200)
    }

    /**
     * Removes every callback on this handler, and the ticker is its only user, so no pending tick
     * runs after pause, delete, failure or completion.
     */
    private fun stopProgressTimer() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Keeps the last five 200 ms increments as a one-second window and scales their sum to a
     * per-second rate; for example, samples 10, 20 and 30 sum to 60, and 60 × 5 / 3 gives 100.
     * Until five samples exist, the rate is extrapolated from fewer.
     */
    private fun sampleSpeed(): Long {
        // calculate download speed
        val currentDownloadedSize = statusInfo.downloadedSize
        val downloadIncrement = currentDownloadedSize - lastDownloadedSize
        lastDownloadedSize = currentDownloadedSize
        val samplesPerSecond: Long = 5 // 5 samples of 200 ms make one second
        if (speedSamples.size >= samplesPerSecond) {
            speedSamples.poll()
        }
        speedSamples.offer(downloadIncrement)
        var downloadSpeed: Long = 0
        speedSamples.forEach { value: Long -> downloadSpeed += value }
        downloadSpeed =
            if (speedSamples.isEmpty()) 0 else downloadSpeed * samplesPerSecond / speedSamples.size
        return downloadSpeed
    }

    override fun toString(): String {
        return "DownloadMultiTask(id=$id)"
    }

    /**
     * A new instance is subscribed per started task; all of them share the outer job's state.
     */
    inner class MultiTaskListener : IDownloadListener {
        override fun onStart(statusInfo: DownloadStatusInfo) {
            listener?.onStart(statusInfo)
        }

        override fun onPause(statusInfo: DownloadStatusInfo) {
            listener?.onPause(statusInfo)
        }

        override fun onDelete(statusInfo: DownloadStatusInfo) {
            listener?.onDelete(statusInfo)
        }

        override fun onProgress(statusInfo: DownloadStatusInfo) {
            // This timestamp feeds the ticker's stall check.
            lastProgressTime = System.currentTimeMillis()
            listener?.onProgress(statusInfo)
            // calculate progress
            accumulateDownloaded(statusInfo)
        }

        override fun onSuccess(statusInfo: DownloadStatusInfo) {
            listener?.onSuccess(statusInfo)
            accumulateDownloaded(statusInfo)
            // Locking the active map makes the move to finished and the promotion of the next
            // queued task one step; for example, with six configs, the first success starts the
            // fifth task.
            synchronized(activeTasks) {
                val task: IDownloadTask? = activeTasks[statusInfo.taskId]
                if (task != null) {
                    finishedTasks.offer(task)
                    activeTasks.remove(statusInfo.taskId)
                    val pendingTask: IDownloadTask? = pendingTasks.poll()
                    if (pendingTask != null) {
                        activeTasks[pendingTask.id.toString()] = pendingTask
                        startTask(pendingTask)
                    }
                }
            }
            // When the success count reaches the config count, the ticker stops and status 2 with
            // progress 1 is reported.
            synchronized(this@MultiDownloadTask.statusInfo) {
                this@MultiDownloadTask.statusInfo.downloadedFilesCount++
                if (this@MultiDownloadTask.statusInfo.downloadedFilesCount == config.configList.size) {
                    stopProgressTimer()
                    this@MultiDownloadTask.statusInfo.status = 2
                    this@MultiDownloadTask.statusInfo.progress = 1F
                    multiListener?.onMultiSuccess(this@MultiDownloadTask.statusInfo)
                    reportEvent("download_success")
                }
            }
        }

        override fun onFailed(statusInfo: DownloadStatusInfo) {
            // The ticker is stopped first so a tick cannot overwrite status 3 with 1.
            stopProgressTimer()
            listener?.onFailed(statusInfo)
            synchronized(this@MultiDownloadTask.statusInfo) {
                this@MultiDownloadTask.statusInfo.status = 3
                this@MultiDownloadTask.statusInfo.failedStatusInfo = statusInfo
                multiListener?.onMultiFailed(this@MultiDownloadTask.statusInfo)
            }
            reportFailed()
            // After one failure, every other active task is paused, and queued tasks stay queued.
            for (task: IDownloadTask in activeTasks.values) {
                task.pause()
            }
        }
    }
}
