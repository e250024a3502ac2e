/*
 * Stand-in for the download library's settings (see DownloadManager): the number of download threads
 * to start with and the most it may use.
 */
package com.melsalin.zala.libs.DownloadManager;

public class DownloadConfiguration {
    int maxThreadNum = 1;
    int threadNum = 1;

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }
}
