// Stand-in for the ttnet network stack: the API that downloads a file over HTTP.
package com.bytedance.ttnet

import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.fa

interface INetworkApi {
    fun downloadFile(
        addCommonParams: Boolean,
        timeout: Int,
        path: String?,
        query: Map<String, String>,
        headers: List<dx>,
        extra: Any?
    ): fa?
}
