// Stand-in for the ttnet network stack: request and response values.
package g.wrapper.baselib.ttnet

import java.io.InputStream

// a header
class dx(private val name: String?, private val value: String?) {
    fun a(): String? = name

    fun b(): String? = value
}

// a response body
class fs(private val stream: InputStream) {
    fun a_(): InputStream = stream
}

// a response: code, headers, body
class dt(private val code: Int, private val headers: List<dx>?, private val body: Any?) {
    fun c(): Int = code

    fun d(): List<dx>? = headers

    fun f(): Any? = body
}

// request options, n is the speed limit in bytes per second (0 = none)
class go {
    var n: Long = 0
}

object ag {
    // the default User-Agent
    fun e(): String? = System.getProperty("http.agent") ?: ""
}
