/*
 * Robolectric tests of the single-file task from DownloadService, run against a local TestServer
 * and a temporary folder. Each test points a DownloadConfig at a server path such as /3000/a.bin,
 * subscribes a Recorder and pumps the main looper through waitFor until the callback it needs
 * appears. It then checks the recorded status info, the bytes on disk, the requests the server saw
 * and the download_common events. The cases cover pause and resume by Range, delete and restart,
 * retries, backup URLs, MD5 and length checks, speed limiting, Wi-Fi-only mode, the connection
 * factory and the code mappings in DownloadUtils.
 */
package app.optional.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import app.optional.download.TestServer.Companion.body
import app.optional.download.TestServer.Companion.waitFor

import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadTask

import g.wrapper.social_base.downloader.cm
import g.wrapper.social_base.downloader.dr

import java.io.File
import java.net.ServerSocket

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DownloadTaskTest {
    /**
     * TemporaryFolder gives each test a fresh folder and removes it afterwards, so file-existence
     * checks start clean.
     */
    @get:Rule
    val dir = TemporaryFolder()
    private val server = TestServer()
    /**
     * JUnit builds a new instance per test, and registering replaces the previous monitor service,
     * so events holds only this test's events.
     */
    private val events = TestServer.recordEvents()

    @After
    fun tearDown() = server.close()

    /**
     * Only context, url and filePath are set; everything else keeps DownloadConfig's defaults,
     * such as retryCount -1 and no speed limit.
     */
    private fun config(path: String) = DownloadConfig().apply {
        context = RuntimeEnvironment.getApplication()
        url = server.url(path)
        filePath = dir.root.path
    }

    /**
     * The Recorder is subscribed before the caller starts the task, so it hears every callback
     * from onStart on.
     */
    private fun obtain(config: DownloadConfig): Pair<IDownloadTask, Recorder> {
        val task = DownloadService().obtainDownloadTask(config)
        val recorder = Recorder()
        task.subscribe(recorder)
        return Pair(task, recorder)
    }

    // starts the task and runs the main looper until it succeeds or fails
    private fun download(config: DownloadConfig): Pair<IDownloadTask, Recorder> {
        val (task, recorder) = obtain(config)
        task.start()
        waitFor { recorder.ended() }
        return Pair(task, recorder)
    }

    @Test
    fun downloadsOneFile() {
        // The server answers /3000/a.bin with the 3000 bytes of body(3000).
        val (task, recorder) = download(config("/3000/a.bin"))

        assertEquals("onStart", recorder.names().first())
        assertEquals("onSuccess", recorder.last().name)
        assertEquals(2, recorder.last().status)
        // A finished download reports progress 1f, so progress is a fraction in 0..1, not a
        // percentage.
        assertEquals(1f, recorder.last().progress)
        assertEquals(3000L, recorder.last().downloadedSize)
        // the file is named after the url's last segment
        assertArrayEquals(body(3000), File(dir.root, "a.bin").readBytes())
        // After the run, queryDownloadInfo agrees with the last callback's status, 2 for
        // succeeded.
        assertEquals(2, task.queryDownloadInfo().status)
        // the engine connects through TtnetDownloadFactory
        assertEquals("identity", server.requests.single().headers.getFirst("Accept-Encoding"))
        // single fails on a second download_common event, so a success is reported exactly once.
        val event = events.single { it.first == "download_common" }.second!!
        assertEquals(0, event.getInt("status"))
        assertEquals(server.url("/3000/a.bin"), event.getString("url"))
    }

    @Test
    fun fallsBackToDownloadFolderElseFails() {
        // An empty filePath falls back to the folder getDefaultDownloadPath returns for the app.
        val (task, _) = download(config("/10/a.bin").apply { filePath = "" })
        val folder = DownloadUtils.getDefaultDownloadPath(RuntimeEnvironment.getApplication())
        assertArrayEquals(body(10), File(folder, "a.bin").readBytes())
        assertEquals(2, task.queryDownloadInfo().status)

        // Without a context there is no default folder either, so the task fails at once: onFailed
        // is the only callback, with 1100.
        val (_, recorder) = download(config("/10/a.bin").apply {
            filePath = ""
            context = null
        })
        assertEquals(listOf("onFailed"), recorder.names())
        assertEquals(1100, recorder.last().errorCode)
        assertEquals("error_no_file_path", recorder.last().errorMsg)
    }

    @Test
    fun pausesAndResumes() {
        // 50 ms per 1 KB chunk stretches the 40960-byte file over 40 chunks, about two seconds,
        // leaving time to pause mid-way.
        server.chunkDelayMs = 50
        val (task, recorder) = obtain(config("/40960/a.bin"))
        task.start()
        // Waiting for the first progress makes sure some bytes are on disk before the pause.
        waitFor { "onProgress" in recorder.names() }
        task.pause()
        waitFor { "onPause" in recorder.names() }

        val file = File(dir.root, "a.bin")
        val partial = file.length()
        assertEquals(4, recorder.last().status)
        // Some but not all of the 40960 bytes were kept.
        assertTrue(partial in 1 until 40960)
        task.start()
        waitFor { recorder.ended() }
        assertEquals("onSuccess", recorder.last().name)
        // The resumed request asks for bytes from the kept length on, e.g. bytes=12288- after
        // 12288 bytes, and the server answers 206 with the rest.
        assertEquals("bytes=$partial-", server.requests.last().headers.getFirst("Range"))
        assertArrayEquals(body(40960), file.readBytes())
    }

    @Test
    fun deletesAndDownloadsAnew() {
        val (task, recorder) = download(config("/100/a.bin"))
        // delete(true) removes the file too, so the following start has to download from scratch.
        task.delete(true)
        waitFor { "onDelete" in recorder.names() }

        assertEquals(5, recorder.last().status)
        assertFalse(File(dir.root, "a.bin").exists())
        task.start()
        // The recorder still holds the first run's onSuccess, so the wait is for a second one.
        waitFor { recorder.names().count { it == "onSuccess" } == 2 }
        assertArrayEquals(body(100), File(dir.root, "a.bin").readBytes())
    }

    @Test
    fun failsOn404AfterRetries() {
        // a url without a path segment gets a timestamped file name
        val (task, recorder) = download(config("/"))

        val failed = recorder.last()
        assertEquals("onFailed", failed.name)
        assertEquals(3, failed.status)
        // getError maps the downloader's 1002 to 1102 and error_http_status, while the raw code
        // and message stay in the extra fields.
        assertEquals(1102, failed.errorCode)
        assertEquals("error_http_status", failed.errorMsg)
        assertEquals(1002, failed.extraErrorCode)
        assertEquals("http status 404", failed.extraErrorMsg)
        assertTrue(failed.fileName!!.startsWith("filename"))
        // retryCount -1 falls back to 3 retries
        assertEquals(4, server.requests.size)
        val info = task.queryDownloadInfo()
        assertEquals(listOf(3, 1102, 1002), listOf(info.status, info.errorCode, info.extraErrorCode))
        val event = events.single { it.first == "download_common" }.second!!
        // The event's error_code is the downloader's 1002, not the module's 1102.
        assertEquals(listOf(1, 1002), listOf(event.getInt("status"), event.getInt("error_code")))
    }

    @Test
    fun capsRetryCountAtTen() {
        download(config("/").apply { retryCount = 25 })

        // 25 retries are capped at 10, so the server sees the first request plus 10 retries, 11 in
        // all.
        assertEquals(11, server.requests.size)
    }

    @Test
    fun appliesBackupUrlMd5AndLengthCheck() {
        // Binding port 0 and closing the socket at once leaves a local port nothing listens on, so
        // the main url fails to connect and the url from urlList serves the file.
        val deadPort = ServerSocket(0).use { it.localPort }
        val (_, backup) = download(config("/100/a.bin").apply {
            url = "http://127.0.0.1:$deadPort/a.bin"
            urlList = listOf(server.url("/100/a.bin"))
        })
        assertEquals("onSuccess", backup.last().name)
        // currentUrl names the url that actually served the file.
        assertEquals(server.url("/100/a.bin"), backup.last().currentUrl)

        val (_, md5) = download(config("/100/b.bin").apply { md5Value = "0".repeat(32) })
        // The MD5 check failure arrives as 1004 and is mapped to 1104.
        assertEquals(listOf(1104, 1004), listOf(md5.last().errorCode, md5.last().extraErrorCode))

        // With preCheckFileLength set, an expected length of 99 against the server's 100 bytes
        // fails with 1105 and the raw 1005.
        val (_, length) = download(config("/100/c.bin").apply {
            preCheckFileLength = true
            expectFileLength = 99
        })
        assertEquals(listOf(1105, 1005), listOf(length.last().errorCode, length.last().extraErrorCode))
    }

    @Test
    fun limitsSpeed() {
        val started = System.currentTimeMillis()
        val (task, recorder) = obtain(config("/5000/a.bin").apply { throttleNetSpeed = 2000 })
        task.start()
        waitFor { "onProgress" in recorder.names() }
        // a new limit reaches the open connection
        task.setThrottleNetSpeed(2000)
        waitFor { recorder.ended() }

        assertEquals("onSuccess", recorder.last().name)
        // 5000 bytes at 2000 bytes per second take at least 2.5 seconds.
        assertTrue(System.currentTimeMillis() - started >= 2500)
        val sizes = recorder.calls.filter { it.name == "onProgress" }.map { it.downloadedSize }
        assertTrue(sizes.size >= 2)
        // sorted().distinct() equals the list only if each progress report is strictly larger than
        // the one before.
        assertEquals(sizes.sorted().distinct(), sizes)
    }

    @Test
    fun downloadsOnlyOnWifi() {
        // Robolectric's shadow of ConnectivityManager lets the test choose which network type is
        // active.
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fun network(type: Int) = shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
        network(ConnectivityManager.TYPE_MOBILE)
        val (task, recorder) = download(config("/100/a.bin").apply { onlyWifi = true })
        // On a mobile network with onlyWifi set, the task fails with 1106 and the raw 1006 before
        // any file is written.
        assertEquals(listOf(1106, 1006), listOf(recorder.last().errorCode, recorder.last().extraErrorCode))
        assertFalse(File(dir.root, "a.bin").exists())

        // After switching to Wi-Fi, calling start again on the same task downloads the file.
        network(ConnectivityManager.TYPE_WIFI)
        task.start()
        // ended() already holds from the earlier onFailed, so the wait is for onSuccess by name.
        waitFor { "onSuccess" in recorder.names() }
        assertArrayEquals(body(100), File(dir.root, "a.bin").readBytes())
    }

    @Test
    fun factorySendsHeadersAndReadsResponse() {
        val connection = TtnetDownloadFactory().a(5000, server.url("/10/a.bin?k=v"), listOf(dr("X-Test", "1")))!!

        assertEquals(200, connection.a())
        assertEquals("10", connection.a("content-LENGTH"))
        assertArrayEquals(body(10), connection.b_()!!.readBytes())
        connection.b()
        val request = server.requests.single()
        // The server must see the query string intact, identity encoding, the X-Test header and a
        // non-empty User-Agent.
        assertEquals("k=v", request.uri.query)
        assertEquals("identity", request.headers.getFirst("Accept-Encoding"))
        assertEquals("1", request.headers.getFirst("X-Test"))
        assertFalse(request.headers.getFirst("User-Agent").isNullOrEmpty())
        assertNull(TtnetDownloadFactory().a(5000, "", null))
    }

    @Test
    fun mapsStatusesAndErrors() {
        // Inputs and outputs pair by position: -3 to 2, -1 to 3, -2 to 4, -4 to 5, 3 to 1 and 0 to
        // 0.
        assertEquals(listOf(2, 3, 4, 5, 1, 0), listOf(-3, -1, -2, -4, 3, 0).map { DownloadUtils.convertToNewStatus(it) })
        // 7 is not a listed value, so it takes getError's else branch and becomes 1107.
        val errors = listOf(1001, 1002, 1003, 1004, 1005, 1006, 7).map { DownloadUtils.getError(cm(it, "")) }
        assertEquals(listOf(1101, 1102, 1103, 1104, 1105, 1106, 1107), errors.map { it.errorCode })
        assertEquals("error_connect_failed", errors.first().errorMsg)
        assertEquals("error_download_failed", errors.last().errorMsg)
    }
}
