/*
 * Runs queued download jobs one at a time on a single background worker thread, using the job list
 * itself as both lock and wait/notify monitor. addJob enqueues a job and starts or wakes the
 * worker; run takes the first job whose next attempt time has passed, sends an HTTP request with
 * locale and identity query parameters, then removes the job or schedules a retry. A serial gate
 * lets only the job with id Integer.MIN_VALUE run until that job ends, releaseSerialBlock is
 * called, or startup data exists. The worker clears its thread field when it exits, so the next
 * addJob starts a new one.
 */
package ru.yandex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;

import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

public final class DownloadQueue implements Runnable {

    private Downloader downloader;

    /**
     * Pending jobs in run order; the running job stays in the list until its attempt is settled.
     */
    private final ArrayList jobs;
    /**
     * Volatile because run sets it outside the lock; it starts true when startup data already
     * exists, and addJob clears it whenever an Integer.MIN_VALUE job is queued.
     */
    private volatile boolean serialReleased;
    private boolean stopped;
    private Thread thread;
    /**
     * Job being downloaded; addJob checks it so that a queued job equal to the running one is not
     * removed.
     */
    private DownloadJob currentJob;

    public DownloadQueue(Downloader downloader) {
        this.downloader = downloader;
        jobs = new ArrayList();
        serialReleased = Downloader.getStartupData() != null;
    }

    /**
     * Returns the first job in list order whose next attempt time is strictly before now, so
     * front-inserted priority jobs win. It returns null when the list is empty or every job is
     * still waiting for its retry time; a job added with time 0 is ready at once.
     */
    private DownloadJob nextReadyJob() {
        synchronized(jobs) {
            long now = System.currentTimeMillis();
            if(!jobs.isEmpty()) {
                // until released, only the job with id Integer.MIN_VALUE may run
                if(!serialReleased && Downloader.getStartupData() == null) {
                    for(int i = 0, size = jobs.size(); i < size; i++) {
                        DownloadJob job = (DownloadJob) jobs.get(i);
                        if(job.getId() == Integer.MIN_VALUE && job.getNextAttemptTime() < now) {
                            return job;
                        }
                    }
                } else {
                    for(int i = 0, size = jobs.size(); i < size; i++) {
                        DownloadJob job = (DownloadJob) jobs.get(i);
                        if(job.getNextAttemptTime() < now) {
                            return job;
                        }
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     * The lock is re-entrant, so run may call this while already holding it.
     */
    private boolean hasReadyJob() {
        boolean ready;
        synchronized(jobs) {
            ready = nextReadyJob() != null;
        }
        return ready;
    }

    /**
     * Starts a worker when none exists or the previous one has died; otherwise wakes the waiting
     * worker so it sees the change.
     */
    private void ensureThread() {
        synchronized(jobs) {
            if(thread == null || !thread.isAlive()) {
                thread = new Thread(this);
                thread.setName("ymm-downloader-data");
                thread.start();
                return;
            }
            jobs.notifyAll();
            return;
        }
    }

    public void resume() {
        stopped = false;
        ensureThread();
    }

    public void addJob(DownloadJob downloadJob) {
        // After cancelAll, only forced jobs are accepted until resume is called.
        if(stopped && !downloadJob.isForced()) {
            return;
        }
        
        synchronized(jobs) {
            if(downloadJob.getId() == Integer.MIN_VALUE) {
                serialReleased = false;
            }
            // An equal job that is already waiting is replaced unless duplicates are allowed; if
            // it equals the running job it is kept and the new one is added beside it.
            if(jobs.contains(downloadJob) && !downloadJob.allowsDuplicates() && !downloadJob.equals(currentJob)) {
                jobs.remove(downloadJob);
            }
            // Resetting the attempt time makes the job ready immediately, even if an equal job was
            // waiting for a retry.
            downloadJob.setNextAttemptTime(0L);
            // Priority 1 goes to the front, so nextReadyJob picks it before older jobs.
            if(downloadJob.getPriority() == 1) {
                jobs.add(0, downloadJob);
            } else {
                jobs.add(downloadJob);
            }
            ensureThread();
        }
    }

    /**
     * The woken worker finds the list empty and exits.
     */
    public void cancelAll() {
        stopped = true;
        synchronized(jobs) {
            jobs.clear();
            jobs.notifyAll();
        }
    }

    public void releaseSerialBlock() {
        synchronized(jobs) {
            serialReleased = true;
            jobs.notifyAll();
        }
    }

    /**
     * Also wakes the worker so that a waiting thread checks the queue again.
     */
    public Thread getThread() {
        synchronized(jobs) {
            jobs.notifyAll();
        }
        return thread;
    }

    @Override
    public void run() {
        outer:
        while(true) {
            // Checked before each pass, so after cancelAll the worker takes no further job.
            if(stopped) {
                break;
            }
            while(true) {
                try {
                    DownloadJob job;
                    if(!hasReadyJob()) {
                        synchronized(jobs) {
                            if(!hasReadyJob() && !stopped) {
                                try {
                                    // Waits up to a minute when the list is empty, but only 500 ms
                                    // when jobs exist and are all waiting for their retry time, so
                                    // each is picked up soon after its time passes.
                                    jobs.wait(jobs.isEmpty() ? 60000L : 500L);
                                } catch(Exception e) {
                                }
                            }
    
                            // An empty queue ends the thread; otherwise the outer loop re-checks
                            // stopped first. The thread is let go while the lock is held, so an
                            // addJob from now on starts a new worker.
                            if(jobs.isEmpty()) {
                                thread = null;
                                return;
                            } else {
                                continue outer;
                            }
                        }
                    }
    
                    // Read again because another thread may have changed the list since the check;
                    // null restarts the inner loop.
                    currentJob = nextReadyJob();
                    if(currentJob == null) {
                        continue;
                    }
    
                    job = currentJob;
                    HttpURLConnection conn = null;
                    OutputStream out = null;
                    InputStream in = null;
                    Throwable failure = null;
                    try {
                        // a job is given up after four attempts
                        if(job.getAttemptCount() >= DownloadJob.MAX_ATTEMPTS) {
                            // An exhausted job is not requested again; it falls through to removal
                            // below.
                            out = null;
                            in = null;
                            conn = null;
                        } else {
                            job.incrementAttempts();
                            StringBuilder sb = new StringBuilder(job.getUrl());
                            if(downloader != null) {
                                if(sb.indexOf("?") > 0 && !sb.toString().endsWith("?")) {
                                    sb.append("&");
                                } else if(sb.indexOf("?") == -1) {
                                    sb.append("?");
                                }
                                sb.append("lang=").append(LocaleUtils.getLocaleTag());
                                
                                // The API key is sent only to the production host.
                                if(MapKitConfig.isProductionHost() && downloader.getApiKey() != null) {
                                    sb.append("&api_key=");
                                    sb.append(downloader.getApiKey());
                                }
                                if(Downloader.getUUID() != null) {
                                    sb.append("&uuid=");
                                    sb.append(Downloader.getUUID());
                                }
                            }
                            String s = "job id=" + job.getId() + " url=" + sb;
                            URL url = new URL(sb.toString());
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(30000);
                            // Only method 1 with non-empty post data writes a request body, and
                            // the buffer is sized to that data.
                            if(job.getMethod() == 1 && job.getPostData() != null && job.getPostData().length > 0) {
                                conn.setDoOutput(true);
                                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                                out = new BufferedOutputStream(conn.getOutputStream(), job.getPostData().length);
                                out.write(job.getPostData());
                                out.flush();
                            }
                            int responseCode = conn.getResponseCode();
                            job.setResponseCode(responseCode);
                            // HttpURLConnection.getInputStream throws IOException for other error
                            // statuses of 400 and above; the catch below absorbs it, and the job
                            // keeps its response code but gets no data.
                            if(responseCode != 500) {
                                in = new BufferedInputStream(conn.getInputStream(), 8000);
                                job.setData(Utils.readStream(in));
                            }
                        }
                    } catch(SocketTimeoutException e5) {
                    } catch(ConnectTimeoutException e6) {
                    } catch(ConnectException e7) {
                    } catch(IOException e8) {
                    } catch(Throwable th) {
                        // Network and I/O errors are swallowed so that the job is retried; any
                        // other throwable is kept and ends the worker after cleanup.
                        failure = th;
                    }

                    // Streams and the connection are released whether or not the request
                    // succeeded.
                    if(out != null) {
                        try {
                            out.close();
                        } catch(IOException e) {
                        }
                    }
                    if(in != null) {
                        try {
                            in.close();
                        } catch(IOException e) {
                        }
                    }
                    if(conn != null) {
                        conn.disconnect();
                    }

                    try {
                        // A job leaves the queue once it has finished or used up its attempts; in
                        // both cases an Integer.MIN_VALUE job opens the serial gate, so the jobs
                        // held behind it can run.
                        if(job.getAttemptCount() >= DownloadJob.MAX_ATTEMPTS || job.isFinished()) {
                            if(job.getId() == Integer.MIN_VALUE) {
                                serialReleased = true;
                            }
                            synchronized(jobs) {
                                jobs.remove(job);
                                currentJob = null;
                            }
                        } else {
                            // schedule another attempt after the job's retry delay
                            job.setNextAttemptTime(System.currentTimeMillis() + job.getRetryDelay());
                            synchronized(jobs) {
                                currentJob = null;
                            }
                            try {
                                Thread.sleep(10L);
                            } catch(Exception e) {
                            }
                        }
                    } catch(Throwable th) {
                    }

                    // an unexpected failure ends the worker thread
                    if(failure != null) {
                        break outer;
                    }

                    // A brief pause between jobs keeps the loop from spinning.
                    try {
                        Thread.sleep(10L);
                    } catch(Exception e) {
                    }
                } catch(Exception e3) {
                    // Any other exception ends the worker; clearing thread under the lock lets
                    // ensureThread start a replacement.
                    synchronized(jobs) {
                        thread = null;
                    }
                    return;
                } catch(Error e4) {
                    synchronized(jobs) {
                        thread = null;
                    }
                    return;
                }
            }
        }
        // Reached after stopped is set or after an unexpected failure; clearing the field lets the
        // next addJob or resume start a fresh worker.
        synchronized(jobs) {
            thread = null;
        }
    }
}
