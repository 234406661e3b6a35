/*
 * Handle to one download; in the tests start also resumes after pause and downloads again after
 * delete.
 */
package com.bytedance.ttgame.module.download.api;

public interface IDownloadTask {
    int getId();

    void start();

    void pause();

    void delete(boolean deleteFile);

    DownloadStatusInfo queryDownloadInfo();

    void setThrottleNetSpeed(long throttleNetSpeed);

    void subscribe(IDownloadListener listener);

    void setOnlyWifi(boolean onlyWifi);
}
