/*
 * Opens a streaming download for a URL through the ttnet INetworkApi. It sends a User-Agent
 * header, the caller's headers and an identity Accept-Encoding, and moves the
 * extra_throttle_net_speed header value into the call options. It then executes the call and
 * returns null at any step that yields nothing. On success it wraps the response in a dw object
 * exposing the stream, the status, header lookup, a throttle setter and two ways to stop the call.
 */
package app.optional.download

import android.text.TextUtils

import com.bytedance.ttnet.INetworkApi

import g.wrapper.baselib.ttnet.ag
import g.wrapper.baselib.ttnet.cs
import g.wrapper.baselib.ttnet.dt
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.fs
import g.wrapper.baselib.ttnet.go
import g.wrapper.baselib.ttnet.hc
import g.wrapper.baselib.utility.bd
import g.wrapper.baselib.utility.z
import g.wrapper.social_base.downloader.dr
import g.wrapper.social_base.downloader.dw
import g.wrapper.social_base.downloader.ec
import g.wrapper.social_base.downloader.ed

import java.io.InputStream
import java.util.ArrayList
import java.util.LinkedHashMap

internal class TtnetDownloadFactory : ed {
    /**
     * Returns null when z.a(url) is true, when hc.a or downloadFile gives null, when executing the
     * call throws or returns null, or when the response's f() is null.
     */
    override fun a(
        timeout: Int,
        url: String?,
        headers: List<dr>?
    ): ec? {
        if (z.a(url)) {
            return null
        }

        val reqHeaderList: MutableList<dx> = ArrayList()

        // header default
        var userAgent = ag.e()
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = userAgent + "User-Agent"
        }
        // The User-Agent header is added first, then the caller's headers in their given order.
        reqHeaderList.add(dx("User-Agent", userAgent))
        var throttleNetSpeed: Long = 0
        // header
        if (headers != null) {
            for (header in headers) {
                // The throttle header is parsed into the call options but is still sent along with
                // the other headers.
                if ("extra_throttle_net_speed" == header.a() && header.b() != null) {
                    throttleNetSpeed = header.b()!!.toLong()
                }
                reqHeaderList.add(dx(header.a(), header.b()))
            }
        }


        // Accept-Encoding: identity means do not compress file and return itself.
        reqHeaderList.add(dx("Accept-Encoding", "identity"))
        val queryMap = LinkedHashMap<String, String>()
        // Parsing fills queryMap with the URL's query as a side effect and returns the base URL
        // plus the relative path used for the call.
        val urlParts = cs.a(url, queryMap)
        val baseUrl = urlParts.first
        val relativePath = urlParts.second
        val networkApi = hc.a(
            baseUrl,
            INetworkApi::class.java
        ) as INetworkApi?
            ?: return null

        // options.n gets the parsed throttle value, or 0 when no such header came.
        val options = go()
        options.n = throttleNetSpeed
        val call = networkApi.downloadFile(
            false,
            timeout,
            relativePath,
            queryMap,
            reqHeaderList,
            options
        )
            ?: return null

        var response: dt? = null

        // An exception from call.a() is printed and treated like a missing response, so the caller
        // gets null.
        try {
            response = call.a()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (response == null) {
            return null
        }
        val body = response.f() as fs?
            ?: return null

        // The stream is read once here and shared by every method of the returned object.
        val inputStream = body.a_()
        return object : dw {
            // Passes the name setThrottleNetSpeed, a single primitive long parameter type and the
            // speed as the argument to bd.a(call).a.
            override fun a(speed: Long) {
                val speedParams = arrayOf<Class<*>?>(
                    java.lang.Long.TYPE
                )
                val speedArgs = arrayOf<Any?>(
                    speed
                )
                bd.a(call)
                    .a("setThrottleNetSpeed", speedParams, speedArgs)
            }

            override fun b_(): InputStream {
                return inputStream
            }

            // Header names are matched ignoring case, against the response's d() list.
            override fun a(name: String): String? {
                return findHeaderValue(response.d(), name)
            }

            override fun a(): Int {
                return response.c()
            }

            override fun b() {
                try {
                    call.c()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // call.c() runs only when call.f() is false, and the stream is closed afterwards. Each
            // step catches its own errors, so a failure in the first still lets the stream close.
            override fun d() {
                try {
                    val isCancelled = call.f()
                    if (!isCancelled) {
                        call.c()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                try {
                    inputStream.close()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns the value of the first header whose name matches ignoring case, so content-length
     * matches Content-Length. A null list or empty name gives null.
     */
    private fun findHeaderValue(
        headerList: List<dx>?,
        headerName: String?
    ): String? {

        if (headerList == null || TextUtils.isEmpty(headerName)) {
            return null
        }
        for (header in headerList) {
            if (headerName.equals(header.a(), ignoreCase = true)) {
                return header.b()
            }
        }
        return null
    }
}
