// Stand-in for the download engine: the downloader, its task builder and a task's record.
package g.wrapper.social_base.downloader

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * A task's record. Status: -1 failed, -2 paused, -3 succeeded, -4 canceled, 1 running.
 */
class dp internal constructor(internal val context: Context?) {
    internal var id = 0
    internal var url: String? = null
    internal var key: String? = null
    internal var backupUrls: List<String>? = null
    internal var name: String? = null
    internal var path: String? = null
    internal var md5: String? = null
    internal var interval = 0
    internal var retries = 0
    internal var listener: ag? = null
    internal var tag: String? = null
    internal var flag = false
    internal var expectLength = 0L
    internal var settings = JSONObject()
    @Volatile internal var onlyWifi = false
    @Volatile internal var speed = 0L
    @Volatile internal var status = 0
    @Volatile internal var error: cm? = null
    @Volatile internal var currentUrl: String? = null
    @Volatile internal var bytes = 0L
    @Volatile internal var total = 0L
    // the current run; a worker whose run is gone stops
    @Volatile internal var run: Any? = null
    @Volatile internal var connection: ec? = null
    @Volatile internal var worker: Thread? = null

    internal val file get() = File(path, name ?: "")

    fun t(): Int = status

    fun A(): Int = status

    fun i(): Int = id

    fun be(): Boolean = status > 0

    fun bD(): cm? = error

    fun l(): String? = url

    fun V(): String? = currentUrl

    fun m(): String? = path

    fun j(): String? = name

    fun av(): Long = bytes

    fun ax(): Long = total

    fun d(onlyWifi: Boolean) {
        this.onlyWifi = onlyWifi
    }
}

// a new task to fill in; n() starts it
class bw internal constructor(private val downloader: bx, context: Context?) {
    private val info = dp(context)

    fun c(url: String?) { info.url = url }

    fun l(key: String?) { info.key = key }

    fun b(urls: List<String>?) { info.backupUrls = urls }

    fun a(name: String?) { info.name = name }

    fun d(path: String?) { info.path = path }

    fun i(md5: String?) { info.md5 = md5 }

    fun e(ms: Int) { info.interval = ms }

    fun b(retries: Int) { info.retries = retries }

    fun a(listener: ag) { info.listener = listener }

    fun m(tag: String) { info.tag = tag }

    fun s(flag: Boolean) { info.flag = flag }

    fun a(length: Long) { info.expectLength = length }

    fun b(onlyWifi: Boolean) { info.onlyWifi = onlyWifi }

    fun b(speed: Long) { info.speed = speed }

    fun a(settings: JSONObject) { info.settings = settings }

    fun n(): Int = downloader.start(info)
}

/**
 * The downloader: each task runs on a worker thread over the HTTP service set with a(ed); its
 * records live in memory for the process.
 */
class bx private constructor() {
    private val tasks = ConcurrentHashMap<Int, dp>()
    @Volatile
    private var http: ed? = null

    fun a(service: ed) {
        http = service
    }

    // the id of the task for url and save path
    fun b(url: String?, path: String?): Int = "$url|$path".hashCode()

    fun i(id: Int): dp? = tasks[id]

    // a finished download whose file is gone can't be used again
    fun a(info: dp): Boolean = info.status == -3 && !info.file.exists()

    fun d(id: Int): Boolean = tasks[id]?.status in listOf(-1, -2, -4)

    fun e(id: Int) {
        tasks[id]?.let { run(it, false) }
    }

    fun c(id: Int) {
        tasks[id]?.let { run(it, true) }
    }

    fun h(id: Int): Boolean = tasks[id]?.worker?.isAlive == true

    fun a(id: Int) {
        val info = tasks[id] ?: return
        if (!info.be()) {
            return
        }
        stop(info)
        info.status = -2
        post(info, null) { it.e(info) }
    }

    fun a(id: Int, deleteFile: Boolean) {
        val info = tasks[id] ?: return
        stop(info)
        info.status = -4
        if (deleteFile) {
            info.file.delete()
            info.bytes = 0
        }
        post(info, null) { it.g(info) }
    }

    fun a(id: Int, speed: Long) {
        val info = tasks[id] ?: return
        info.speed = speed
        (info.connection as? dw)?.a(speed)
    }

    fun a(id: Int, listener: ag, flag: Boolean) {
        tasks[id]?.listener = listener
    }

    internal fun start(info: dp): Int {
        info.id = b(info.url, info.path)
        tasks.put(info.id, info)?.let { stop(it) }
        run(info, false)
        return info.id
    }

    private fun run(info: dp, resume: Boolean) {
        stop(info)
        val token = Any()
        info.run = token
        info.status = 1
        info.error = null
        info.bytes = if (resume) info.file.length() else 0
        info.worker = Thread { work(info, token) }.apply { start() }
    }

    private fun stop(info: dp) {
        info.run = null
        info.connection?.d()
        info.worker?.join(5000)
    }

    // the listener is called on the main looper, and only while the run that posted it is current
    private fun post(info: dp, token: Any?, call: (ag) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (token == null || info.run === token) {
                info.listener?.let(call)
            }
        }
    }

    private fun work(info: dp, token: Any) {
        post(info, token) { it.c(info) }
        try {
            if (info.onlyWifi && !isWifi(info.context)) {
                throw cm(1006, "not on wifi")
            }
            var failure = cm(1001, "no url")
            for (url in listOf(info.url) + (info.backupUrls ?: emptyList())) {
                info.currentUrl = url
                for (attempt in 0..info.retries) {
                    try {
                        if (!transfer(info, token, url)) {
                            return
                        }
                        val md5 = info.md5
                        if (md5 != null && !md5.equals(md5Of(info.file), ignoreCase = true)) {
                            throw cm(1004, "md5 mismatch")
                        }
                        info.status = -3
                        post(info, token) { it.f(info) }
                        return
                    } catch (e: cm) {
                        // a failed check fails at once, a connection or transfer is tried again
                        if (e.a() > 1003) {
                            throw e
                        }
                        failure = e
                    }
                    if (info.run !== token) {
                        return
                    }
                }
            }
            throw failure
        } catch (e: cm) {
            if (info.run === token) {
                info.error = e
                info.status = -1
                post(info, token) { it.a(info, e) }
            }
        }
    }

    // false when the run was stopped
    private fun transfer(info: dp, token: Any, url: String?): Boolean {
        var offset = info.bytes
        val headers = ArrayList<dr>()
        if (info.speed > 0) {
            headers.add(dr("extra_throttle_net_speed", info.speed.toString()))
        }
        if (offset > 0) {
            headers.add(dr("Range", "bytes=$offset-"))
        }
        val conn = try {
            http?.a(TIMEOUT, url, headers)
        } catch (e: Exception) {
            null
        } ?: throw cm(1001, "connect failed: $url")
        info.connection = conn
        try {
            if (info.run !== token) {
                return false
            }
            val code = conn.a()
            if (code !in 200..299) {
                throw cm(1002, "http status $code")
            }
            // a server that ignores the range sends the whole file again
            if (code != 206) {
                offset = 0
            }
            val length = conn.a("Content-Length")?.toLongOrNull() ?: -1
            info.total = if (length >= 0) offset + length else 0
            val settings = ev.a(info.id) ?: info.settings
            if (settings.optInt("force_check_file_length") == 1 && info.expectLength > 0 && info.total != info.expectLength) {
                throw cm(1005, "file length ${info.total}, expected ${info.expectLength}")
            }
            info.file.parentFile?.mkdirs()
            info.bytes = offset
            val input = conn.b_() ?: throw cm(1003, "no body")
            var lastProgress = 0L
            FileOutputStream(info.file, offset > 0).use { out ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (info.run !== token) {
                        return false
                    }
                    if (count < 0) {
                        break
                    }
                    out.write(buffer, 0, count)
                    info.bytes += count
                    val now = System.currentTimeMillis()
                    if (now - lastProgress >= info.interval) {
                        lastProgress = now
                        post(info, token) { it.d(info) }
                    }
                }
            }
            if (info.total == 0L) {
                info.total = info.bytes
            } else if (info.bytes != info.total) {
                throw cm(1003, "incomplete: ${info.bytes} of ${info.total} bytes")
            }
            return true
        } catch (e: IOException) {
            if (info.run !== token) {
                return false
            }
            throw cm(1003, "transfer failed: ${e.message}")
        } finally {
            info.connection = null
            conn.b()
        }
    }

    private fun isWifi(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    break
                }
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TIMEOUT = 15000
        private val instance = bx()

        // the one downloader
        fun a(context: Context?): bx = instance

        // a new task to fill in
        fun b(context: Context?): bw = bw(instance, context)
    }
}
