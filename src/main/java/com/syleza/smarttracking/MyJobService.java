/*
 * Job that checks whether the BackGround service is running and, if not, restarts it with an
 * action chosen by API level and plays a short tone. The job stays open for a duration read from
 * its extras, then finishes without asking to be rescheduled.
 */
package com.syleza.smarttracking;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;

import app.gps.TrackUtils;

@TargetApi(value = 21)
public class MyJobService extends JobService {
    private void finishJob(JobParameters jobParameters) {
        // false tells the scheduler not to reschedule this job.
        jobFinished(jobParameters, false);
    }

    private void ensureServiceRunning() {
        if (!TrackUtils.isServiceRunning(this, "com.syleza.smarttracking.BackGround")) {
            Intent intent = new Intent(this, BackGround.class);
            int sdkInt = Build.VERSION.SDK_INT;
            // Below API 26 the action is "StartkilledService" and startService is used; from 26 it
            // is "justcheck" and startForegroundService is used.
            intent.putExtra("action", sdkInt < 26 ? "StartkilledService" : "justcheck");
            // Plays a short tone on every restart attempt, and releases it once played.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 30);
            tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            new Handler().postDelayed(tone::release, 100);
            if (sdkInt >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ensureServiceRunning();
        new Handler().postDelayed(() -> {
            finishJob(jobParameters);
        }, jobParameters.getExtras().getLong("com.syleza.smarttrackingx.WORK_DURATION_KEY"));
        // true keeps the job open until finishJob runs on the handler.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false: a job stopped by the system is not rescheduled.
        return false;
    }
}
