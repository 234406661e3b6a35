// Stand-in for the download engine: its listener, failure, connection and settings types.
package g.wrapper.social_base.downloader

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * A failure. Codes: 1001 no connection, 1002 answer not 2xx, 1003 read or write error,
 * 1004 md5 mismatch, 1005 file length mismatch, 1006 not on Wi-Fi.
 */
class cm(private val code: Int, private val msg: String) : Exception(msg) {
    fun a(): Int = code

    fun b(): String = msg
}

// a task's listener, called on the main looper
open class ag {
    open fun c(downloadEntity: dp) {}

    open fun d(downloadEntity: dp) {}

    open fun e(downloadEntity: dp?) {}

    open fun g(downloadEntity: dp?) {}

    open fun f(downloadEntity: dp) {}

    open fun a(downloadEntity: dp, e: cm) {}
}

// a request header
class dr(private val name: String?, private val value: String?) {
    fun a(): String? = name

    fun b(): String? = value
}

// opens connections
interface ed {
    fun a(timeout: Int, url: String?, headers: List<dr>?): ec?
}

// an open connection: body, response header, response code, end, cancel
interface ec {
    fun b_(): InputStream?

    fun a(name: String): String?

    fun a(): Int

    fun b()

    fun d()
}

// a connection whose speed limit can change
interface dw : ec {
    fun a(speed: Long)
}

// settings: the global ones (no remote settings reach this module) and each task's own
object ev {
    private val global = JSONObject()
    private val tasks = ConcurrentHashMap<Int, JSONObject>()

    fun b(): JSONObject = global

    fun a(id: Int, settings: JSONObject) {
        tasks[id] = settings
    }

    fun a(id: Int): JSONObject? = tasks[id]
}
