package app.optional.download

import android.os.Looper

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Serves "/<size>/<name>" as size bytes of body(size), with Range; anything else is 404.
 */
class TestServer : AutoCloseable {
    class Request(val uri: URI, val headers: Headers)

    /**
     * Port 0 lets the system pick a free port, read back through server.address in url; a backlog
     * of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * active counts requests being served right now; maxActive keeps the highest value it reached.
     */
    private val active = AtomicInteger()
    val requests = CopyOnWriteArrayList<Request>()
    val maxActive = AtomicInteger()

    // a pause before each 1 KB, so that a download lasts
    @Volatile
    var chunkDelayMs = 0L

    init {
        // A cached pool serves each connection on its own thread, so several downloads are served
        // in parallel and maxActive can rise above 1.
        server.executor = Executors.newCachedThreadPool()
        // A single context for "/" sends every path to serve.
        server.createContext("/") { serve(it) }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun serve(exchange: HttpExchange) {
        requests.add(Request(exchange.requestURI, exchange.requestHeaders))
        // accumulateAndGet with maxOf raises maxActive atomically, e.g. from 3 to 4 when a fourth
        // request arrives while three are in progress.
        maxActive.accumulateAndGet(active.incrementAndGet(), ::maxOf)
        try {
            // The segment after the leading slash is the size: "/4096/f1" splits into "", "4096"
            // and "f1", giving 4096, while "/" or "/missing" give null.
            val size = exchange.requestURI.path.split("/").getOrNull(1)?.toIntOrNull()
            if (size == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
                return
            }
            // Only the open-ended form bytes=N- is read: "bytes=12288-" gives 12288 and no Range
            // header gives 0; any other form fails toInt and ends in the catch.
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // 206 with the remaining length when resuming, else 200 with the whole size; size
            // 40960 from 12288 sends 28672 bytes.
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (size - from).toLong())
            // Chunks are cut after drop, so a resumed body starts with the byte at offset from,
            // matching body(size) there.
            body(size).drop(from).chunked(1024).forEach {
                // Sleeping before each write, then flushing, spreads the bytes over time so the
                // client sees progress.
                Thread.sleep(chunkDelayMs)
                exchange.responseBody.write(it.toByteArray())
                exchange.responseBody.flush()
            }
        } catch (e: Exception) {
            // the client went away
        } finally {
            // Runs whether the body finished, failed or the 404 returned early, so active always
            // drops back.
            exchange.close()
            active.decrementAndGet()
        }
    }

    /**
     * stop(0) closes at once without waiting for exchanges in flight.
     */
    override fun close() = server.stop(0)

    companion object {
        // registers a monitor service that keeps each event's name and category
        fun recordEvents(): MutableList<Pair<String, JSONObject?>> {
            val events = CopyOnWriteArrayList<Pair<String, JSONObject?>>()
            // ModuleManager keeps one service per class, so this replaces any service registered
            // by an earlier test.
            ModuleManager.registerService(ISdkMonitorLogService::class.java, object : ISdkMonitorLogService {
                override fun monitorEvent(name: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
                    events.add(Pair(name, category))
                }
            })
            return events
        }

        // Byte i is i % 251, so bytes 0, 251 and 502 are 0 and byte 256 is 5; a body shifted by
        // 256 or by a 1024-byte chunk no longer matches.
        fun body(size: Int) = ByteArray(size) { (it % 251).toByte() }

        // runs the main looper until done() holds
        fun waitFor(done: () -> Boolean) {
            // Fails with "timed out" after 20 seconds, so a missing callback ends the test instead
            // of hanging it.
            val end = System.currentTimeMillis() + 20000
            while (!done()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                // Idling advances the paused main looper 50 ms and delivers posted callbacks; the
                // sleep gives the download threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}

// what a listener heard, each call with a copy of its status info
class Recorder : IDownloadListener {
    /**
     * Fields are read at call time, so later changes to the same DownloadStatusInfo object cannot
     * alter what was recorded.
     */
    class Call(val name: String, info: DownloadStatusInfo) {
        val status = info.status
        val progress = info.progress
        val downloadedSize = info.downloadedSize
        val errorCode = info.errorCode
        val errorMsg = info.errorMsg
        val extraErrorCode = info.extraErrorCode
        val extraErrorMsg = info.extraErrorMsg
        val currentUrl = info.currentUrl
        val fileName = info.fileName
    }

    /**
     * Copy-on-write, so the test thread can read while callbacks add.
     */
    val calls = CopyOnWriteArrayList<Call>()

    fun names() = calls.map { it.name }

    fun last() = calls.last()

    /**
     * Stays true once any success or failure was heard, even across a later start, so tests that
     * restart a task wait on a specific name instead.
     */
    fun ended() = calls.any { it.name == "onSuccess" || it.name == "onFailed" }

    override fun onStart(statusInfo: DownloadStatusInfo) { calls.add(Call("onStart", statusInfo)) }

    override fun onProgress(statusInfo: DownloadStatusInfo) { calls.add(Call("onProgress", statusInfo)) }

    override fun onPause(statusInfo: DownloadStatusInfo) { calls.add(Call("onPause", statusInfo)) }

    override fun onDelete(statusInfo: DownloadStatusInfo) { calls.add(Call("onDelete", statusInfo)) }

    override fun onSuccess(statusInfo: DownloadStatusInfo) { calls.add(Call("onSuccess", statusInfo)) }

    override fun onFailed(statusInfo: DownloadStatusInfo) { calls.add(Call("onFailed", statusInfo)) }
}
