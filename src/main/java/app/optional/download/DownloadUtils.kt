/*
 * Helpers for the download module: a default save folder when none is given, conversion of
 * downloader status values and of a cm into the module's codes, and a download_common monitor
 * event for a download's outcome.
 */
package app.optional.download

import android.content.Context
import android.os.Environment

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService

import g.wrapper.social_base.downloader.cm

import org.json.JSONObject

object DownloadUtils {
    class DownloadError(val errorCode: Int, val errorMsg: String)

    fun getDefaultDownloadPath(context: Context?): String? {
        /**
         * Null when context is null or when getExternalFilesDir returns null, as it does when
         * shared storage is unavailable.
         */
        return context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
    }

    /**
     * Downloader status to the module's: 1 downloading, 2 succeeded, 3 failed, 4 paused, 5 deleted.
     */
    fun convertToNewStatus(status: Int): Int {
        // Branches are tried in order, so the four negative codes match before the status > 0
        // catch-all: 3 gives 1, while 0 or an unlisted -5 gives 0.
        return when {
            status == -3 -> 2
            status == -1 -> 3
            status == -2 -> 4
            status == -4 -> 5
            status > 0 -> 1
            else -> 0
        }
    }

    /**
     * The downloader's failure codes to the module's, numbered after 1100 error_no_file_path.
     */
    fun getError(e: cm): DownloadError {
        // Each listed value maps to itself plus 100, e.g. 1002 to 1102; any other, such as 7, maps
        // to 1107.
        return when (e.a()) {
            1001 -> DownloadError(1101, "error_connect_failed")
            1002 -> DownloadError(1102, "error_http_status")
            1003 -> DownloadError(1103, "error_io")
            1004 -> DownloadError(1104, "error_md5_check_failed")
            1005 -> DownloadError(1105, "error_file_length_mismatch")
            1006 -> DownloadError(1106, "error_not_wifi")
            else -> DownloadError(1107, "error_download_failed")
        }
    }

    /**
     * status: 0 success, 1 failure.
     */
    fun sendDownloadEvent(status: Int, url: String?, errorCode: Int = 0, errorMsg: String = "") {
        val json = JSONObject()
        json.put("status", status)
        json.put("url", url)
        json.put("error_code", errorCode)
        json.put("error_msg", errorMsg)
        // With no ISdkMonitorLogService registered, getService gives null and the event is
        // dropped.
        ModuleManager.getService(ISdkMonitorLogService::class.java)
            ?.monitorEvent("download_common", json, null, null)
    }
}
