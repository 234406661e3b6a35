/*
 * Robolectric tests of MultiDownloadTask against TestServer, with every file saved in a temporary
 * folder. multiTask builds one DownloadConfig per path, subscribes the shared Recorder for
 * per-file callbacks, and adds an aggregate listener that stores each start, pause, delete,
 * success and failure in multiCalls. The tests check that at most four files download at once,
 * that a failing file pauses the rest and is named in the failure, and that pause, resume and
 * delete update the aggregate info, the monitor events and the files on disk.
 */
package app.optional.download

import app.optional.download.TestServer.Companion.body
import app.optional.download.TestServer.Companion.waitFor

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener

import android.os.Looper

import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class MultiDownloadTaskTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * 30 ms per 1 KB chunk keeps each 4096-byte file busy for about 120 ms, so downloads overlap
     * and maxActive can reach its peak.
     */
    private val server = TestServer().apply { chunkDelayMs = 30 }
    private val events = TestServer.recordEvents()
    /**
     * Copy-on-write, so the test thread can read while callbacks add.
     */
    private val multiCalls = CopyOnWriteArrayList<Pair<String, DownloadMultiStatusInfo>>()
    private val recorder = Recorder()

    @After
    fun tearDown() = server.close()

    private fun multiTask(vararg paths: String): MultiDownloadTask {
        val task = MultiDownloadTask(DownloadMultiConfig().apply {
            configList = paths.map { path ->
                DownloadConfig().apply {
                    context = RuntimeEnvironment.getApplication()
                    url = server.url(path)
                    filePath = dir.root.path
                    expectFileLength = 4096
                }
            }
        })
        task.subscribe(recorder)
        task.subscribeMulti(object : IDownloadMultiListener {
            override fun onMultiStart(statusInfo: DownloadMultiStatusInfo) { multiCalls.add(Pair("start", statusInfo)) }

            // Progress is not stored, so multiCalls.last() is always a state change such as a
            // success or a pause.
            override fun onMultiProgress(statusInfo: DownloadMultiStatusInfo) {}

            override fun onMultiPause(statusInfo: DownloadMultiStatusInfo) { multiCalls.add(Pair("pause", statusInfo)) }

            override fun onMultiDelete(statusInfo: DownloadMultiStatusInfo) { multiCalls.add(Pair("delete", statusInfo)) }

            override fun onMultiSuccess(statusInfo: DownloadMultiStatusInfo) { multiCalls.add(Pair("success", statusInfo)) }

            override fun onMultiFailed(statusInfo: DownloadMultiStatusInfo) { multiCalls.add(Pair("failed", statusInfo)) }
        })
        return task
    }

    @Test
    fun downloadsFourAtATime() {
        val names = (1..5).map { "f$it" }
        multiTask(*names.map { "/4096/$it" }.toTypedArray()).start()
        // The wait is for the aggregate success, not for the per-file callbacks.
        waitFor { multiCalls.any { it.first == "success" } }

        val info = multiCalls.last().second
        assertEquals(listOf(5, 2), listOf(info.downloadedFilesCount, info.status))
        assertEquals(1f, info.progress)
        // Five files of 4096 bytes make a total of 20480.
        assertEquals(5 * 4096L, info.totalSize)
        // With five files and a peak of four open requests, the fifth had to wait for a slot.
        assertEquals(4, server.maxActive.get())
        names.forEach { assertArrayEquals(body(4096), File(dir.root, it).readBytes()) }
        // The group reports download_multi_common twice, at start and at success, with the phase
        // in status.
        val statuses = events.filter { it.first == "download_multi_common" }.map { it.second!!.getString("status") }
        assertEquals(listOf("download_start", "download_success"), statuses)
    }

    @Test
    fun pausesOthersWhenOneFails() {
        // 100 ms per chunk keeps each 40960-byte file running about four seconds, so the failure
        // arrives while the others are still going.
        server.chunkDelayMs = 100
        // /missing has no size segment, so the server answers 404; f1, f2 and f4 hold the other
        // three slots and are paused, while f5 is still waiting.
        multiTask("/40960/f1", "/40960/f2", "/missing", "/40960/f4", "/40960/f5").start()
        waitFor { recorder.names().count { it == "onPause" } == 3 }

        val failed = multiCalls.single { it.first == "failed" }.second
        assertEquals(3, failed.status)
        // failedStatusInfo carries the failing file's own info, its url and the 1102 from the 404.
        assertEquals(1102, failed.failedStatusInfo!!.errorCode)
        assertEquals(server.url("/missing"), failed.failedStatusInfo!!.url)
        val event = events.single { it.first == "download_multi_failed" }.second!!
        // Here status holds the error code as a string, unlike the phase names of
        // download_multi_common.
        assertEquals("1102", event.getString("status"))
        // f5 never got a slot before the failure, so no request was made for it.
        assertFalse(server.requests.any { it.uri.path == "/40960/f5" })
    }

    @Test
    fun pausesAndDeletes() {
        server.chunkDelayMs = 100
        val task = multiTask("/40960/f1", "/40960/f2")
        task.start()
        waitFor { "onProgress" in recorder.names() }
        task.pause()
        // The aggregate pause is reported at once, before the per-file onPause callbacks arrive,
        // which is why this check comes before the wait.
        assertEquals(4, multiCalls.last().second.status)
        waitFor { recorder.names().count { it == "onPause" } == 2 }

        // a resume after a pause of over 3 seconds starts the tasks once, with no timer restart
        Thread.sleep(3100)
        val warnings = CopyOnWriteArrayList<String>()
        // A Timber tree planted only around the resume collects just what this start logs.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { warnings.add(message) }
        })
        task.start()
        // 250 ms of main-looper time lets any delayed work posted by start run before the tree is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Timber.uprootAll()
        assertFalse(warnings.any { "restart tasks" in it })

        task.delete(true)
        val deleted = multiCalls.last()
        // The delete is reported at once with status 5 and the file count and size reset to zero.
        assertEquals(listOf("delete", 5, 0, 0L), listOf(deleted.first, deleted.second.status, deleted.second.downloadedFilesCount, deleted.second.downloadedSize))
        waitFor { recorder.names().count { it == "onDelete" } == 2 }
        // Both per-file tasks report onDelete, and their files are gone because delete was given
        // true.
        assertFalse(File(dir.root, "f1").exists() || File(dir.root, "f2").exists())
    }
}
