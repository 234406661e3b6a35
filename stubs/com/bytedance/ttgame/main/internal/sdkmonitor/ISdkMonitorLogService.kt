// Stand-in for the SDK's monitor log service interface; the hosting program implements it.
package com.bytedance.ttgame.main.internal.sdkmonitor

import org.json.JSONObject

interface ISdkMonitorLogService {
    fun monitorEvent(name: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
