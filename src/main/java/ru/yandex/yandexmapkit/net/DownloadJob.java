package ru.yandex.yandexmapkit.net;

/**
 * One GET (method 0) or POST (method 1) for DownloadQueue, tried up to four times.
 */
public class DownloadJob {
    public static final int MAX_ATTEMPTS = 4;

    private final int id;
    private final String url;
    private final DownloadHandler handler;
    private int method;
    private byte[] postData;
    private int priority;
    private boolean forced;
    private int attemptCount;
    private long nextAttemptTime;
    private int responseCode;
    private byte[] data;
    private Object extra;

    public DownloadJob(int id, String url, DownloadHandler handler) {
        this.id = id;
        this.url = url;
        this.handler = handler;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public byte[] getPostData() {
        return postData;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean allowsDuplicates() {
        return false;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void incrementAttempts() {
        attemptCount++;
    }

    public long getNextAttemptTime() {
        return nextAttemptTime;
    }

    public void setNextAttemptTime(long time) {
        nextAttemptTime = time;
    }

    public long getRetryDelay() {
        return 2000L * attemptCount;
    }

    public void setResponseCode(int code) {
        responseCode = code;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * What the handler keeps with the job, such as the area a jams request covers.
     */
    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Hands the result of this attempt to the handler; true when the job is done with.
     */
    public boolean isFinished() {
        return handler == null || handler.onFinishDownload(this, attemptCount >= MAX_ATTEMPTS);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadJob && ((DownloadJob) o).id == id && ((DownloadJob) o).handler == handler;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
