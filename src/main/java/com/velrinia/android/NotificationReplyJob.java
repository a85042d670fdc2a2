/*
 * Runs the reply outbox drain and then the action queue drain on one background thread when the
 * system starts the job, and asks to be rescheduled if either drain reports remaining work.
 */
package com.velrinia.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** OS-scheduled drain for queued notification replies and actions. */
public class NotificationReplyJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    @Override
    public boolean onStartJob(JobParameters params) {
        stopped = false;
        worker.execute(() -> {
            boolean replies = ReplyOutbox.drain(this, Api::notificationReply);
            boolean actions = NotificationActions.drain(this, Api::notificationAction);
            // jobFinished is skipped once onStopJob has run, because returning true there already
            // requests a reschedule.
            if (!stopped) jobFinished(params, replies || actions);
        });
        return true; // work continues on the worker thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopped = true;
        return true;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
