// Stand-in for the ttnet network stack: real HTTP over java.net.HttpURLConnection.
package g.wrapper.baselib.ttnet

import com.bytedance.ttnet.INetworkApi

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

object cs {
    // splits scheme://host:port/path?query into base url and path, the query goes into the map
    fun a(url: String?, query: MutableMap<String, String>): Pair<String?, String?> {
        val uri = URI(url)
        uri.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split("=", limit = 2)
            query[URLDecoder.decode(pair[0], "UTF-8")] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        return Pair("${uri.scheme}://${uri.rawAuthority}", uri.rawPath)
    }
}

object hc {
    // the INetworkApi for a base url
    fun a(baseUrl: String?, service: Class<*>): Any? {
        if (baseUrl == null || service != INetworkApi::class.java) {
            return null
        }
        return object : INetworkApi {
            override fun downloadFile(
                addCommonParams: Boolean,
                timeout: Int,
                path: String?,
                query: Map<String, String>,
                headers: List<dx>,
                extra: Any?
            ): fa {
                val queryString = query.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                val url = baseUrl + (path ?: "") + if (queryString.isEmpty()) "" else "?$queryString"
                return fa(url, timeout, headers, (extra as? go)?.n ?: 0)
            }
        }
    }
}

// a download call: a() executes it, c() cancels it, f() tells whether it was canceled
class fa(private val url: String, private val timeout: Int, private val headers: List<dx>, speed: Long) {
    @Volatile
    private var connection: HttpURLConnection? = null
    private val canceled = AtomicBoolean()
    @Volatile
    private var throttleNetSpeed = speed
    private var windowStart = 0L
    private var windowBytes = 0L

    fun a(): dt? {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        for (header in headers) {
            conn.addRequestProperty(header.a(), header.b())
        }
        val code = conn.responseCode
        val responseHeaders = conn.headerFields.filterKeys { it != null }.flatMap { entry ->
            entry.value.map { dx(entry.key, it) }
        }
        val stream = if (code >= 400) conn.errorStream ?: InputStream.nullInputStream() else conn.inputStream
        return dt(code, responseHeaders, fs(ThrottledStream(stream)))
    }

    // only the first cancel disconnects: a second one would wait for the stream that the first hands to cleanup
    fun c() {
        if (canceled.compareAndSet(false, true)) {
            connection?.disconnect()
        }
    }

    fun f(): Boolean = canceled.get()

    fun setThrottleNetSpeed(speed: Long) {
        synchronized(this) {
            throttleNetSpeed = speed
            windowStart = 0
        }
    }

    // reads no faster than throttleNetSpeed bytes per second when it is above 0
    private inner class ThrottledStream(input: InputStream) : FilterInputStream(input) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val speed = throttleNetSpeed
            if (speed <= 0) {
                return super.read(b, off, len)
            }
            val count = super.read(b, off, len.coerceAtMost((speed / 10).coerceIn(1, 8192).toInt()))
            if (count > 0) {
                val wait = synchronized(this@fa) {
                    val now = System.currentTimeMillis()
                    if (windowStart == 0L) {
                        windowStart = now
                        windowBytes = 0
                    }
                    windowBytes += count
                    windowBytes * 1000 / speed - (now - windowStart)
                }
                if (wait > 0) {
                    Thread.sleep(wait)
                }
            }
            return count
        }
    }
}
