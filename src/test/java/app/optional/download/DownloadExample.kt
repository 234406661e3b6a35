/*
 * A manual driver rather than an assertion test: it reads URLs, a target folder and an optional
 * speed limit from system properties, downloads them and prints every listener callback. Exactly
 * one URL goes through DownloadService as a single task; zero or several go to a MultiDownloadTask
 * with both a per-file and an aggregate printer. A monitor service registered up front prints each
 * event. The test thread then pumps the main looper until a printer sets ended, which only the
 * single task's end or the group's end does.
 */
package app.optional.download

import android.os.Looper

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener

import java.time.Duration

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The hosting program's part, run under Robolectric:
 * mvn -B test -Dtest=DownloadExample -Durls=URL1,URL2 -Ddir=FOLDER [-Dspeed=BYTES_PER_SECOND]
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Volatile
    private var ended = false

    @Test
    fun run() {
        // An unset property gives an empty string, which splits into one blank entry that the
        // filter drops; "a,,b" gives the two URLs a and b.
        val urls = System.getProperty("urls", "").split(",").filter { it.isNotBlank() }
        // An unset speed stays null and no limit is applied; a non-numeric value throws
        // NumberFormatException before anything starts.
        val speed = System.getProperty("speed")?.toLong()
        // Registered before any task runs, so sendDownloadEvent finds a service and events are
        // printed instead of dropped.
        ModuleManager.registerService(ISdkMonitorLogService::class.java, object : ISdkMonitorLogService {
            override fun monitorEvent(name: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
                println("event $name $category")
            }
        })
        // Every config shares the application context and the dir folder; with dir unset filePath
        // stays null, and for a single task DownloadService then falls back to
        // getDefaultDownloadPath.
        val configs = urls.map { url ->
            DownloadConfig().apply {
                context = RuntimeEnvironment.getApplication()
                this.url = url
                filePath = System.getProperty("dir")
            }
        }
        // A count of zero or two and more takes the multi-file branch.
        if (configs.size == 1) {
            val task = DownloadService().obtainDownloadTask(configs[0])
            task.subscribe(Printer(true))
            speed?.let { task.setThrottleNetSpeed(it) }
            task.start()
        } else {
            val task = MultiDownloadTask(DownloadMultiConfig().apply { configList = configs })
            task.subscribe(Printer(false))
            task.subscribeMulti(MultiPrinter())
            speed?.let { task.setThrottleNetSpeed(it) }
            task.start()
        }
        // Robolectric's paused main looper runs posted work only when idled, so each pass advances
        // it 50 ms while the sleep gives the download threads real time; the run ends only once
        // ended is set.
        while (!ended) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Prints one line per callback, the file shown as filePath/fileName.
     */
    private inner class Printer(private val single: Boolean) : IDownloadListener {
        private fun print(call: String, info: DownloadStatusInfo, end: Boolean = false) {
            println(
                "$call ${info.url} status=${info.status} downloaded=${info.downloadedSize} total=${info.totalSize} " +
                    "progress=${info.progress} speed=${info.downloadSpeed} error=${info.errorCode} ${info.errorMsg} " +
                    "extraError=${info.extraErrorCode} ${info.extraErrorMsg} file=${info.filePath}/${info.fileName}"
            )
            // single is false for the per-file printer of a multi download, so one file's success
            // or failure there does not end the run; MultiPrinter decides instead.
            if (end && single) {
                ended = true
            }
        }

        override fun onStart(statusInfo: DownloadStatusInfo) = print("onStart", statusInfo)

        override fun onProgress(statusInfo: DownloadStatusInfo) = print("onProgress", statusInfo)

        override fun onPause(statusInfo: DownloadStatusInfo) = print("onPause", statusInfo)

        override fun onDelete(statusInfo: DownloadStatusInfo) = print("onDelete", statusInfo)

        override fun onSuccess(statusInfo: DownloadStatusInfo) = print("onSuccess", statusInfo, true)

        override fun onFailed(statusInfo: DownloadStatusInfo) = print("onFailed", statusInfo, true)
    }

    private inner class MultiPrinter : IDownloadMultiListener {
        private fun print(call: String, info: DownloadMultiStatusInfo, end: Boolean = false) {
            println(
                "$call status=${info.status} files=${info.downloadedFilesCount}/${info.totalFilesCount} " +
                    "downloaded=${info.downloadedSize} total=${info.totalSize} progress=${info.progress} " +
                    "speed=${info.downloadSpeed} failed=${info.failedStatusInfo?.url}"
            )
            // ended is only raised here, never cleared, so a later start or progress callback
            // cannot undo an end.
            ended = ended || end
        }

        override fun onMultiStart(statusInfo: DownloadMultiStatusInfo) = print("onMultiStart", statusInfo)

        override fun onMultiProgress(statusInfo: DownloadMultiStatusInfo) = print("onMultiProgress", statusInfo)

        override fun onMultiPause(statusInfo: DownloadMultiStatusInfo) = print("onMultiPause", statusInfo)

        override fun onMultiDelete(statusInfo: DownloadMultiStatusInfo) = print("onMultiDelete", statusInfo)

        override fun onMultiSuccess(statusInfo: DownloadMultiStatusInfo) = print("onMultiSuccess", statusInfo, true)

        override fun onMultiFailed(statusInfo: DownloadMultiStatusInfo) = print("onMultiFailed", statusInfo, true)
    }
}
