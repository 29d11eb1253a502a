package ru.yandex.yandexmapkit.net;

public interface DownloadHandler {
    DownloadJob onCreateDownloadJob(int type);

    void onStartDownload(int type);

    /**
     * True when the job is done with; lastAttempt is set on the job's last try.
     */
    boolean onFinishDownload(DownloadJob job, boolean lastAttempt);
}
