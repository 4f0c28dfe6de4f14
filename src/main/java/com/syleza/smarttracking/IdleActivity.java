/*
 * Schedules a one-off MyJobService job for no sooner than one minute ahead, keeping the screen on
 * while it is shown, and finishes itself inside onCreate. onStart and onStop also start and stop
 * MyJobService directly as a plain service.
 */
package com.syleza.smarttracking;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.syleza.smarttrackingx.R;

public class IdleActivity extends Activity {
    private ComponentName component;
    /**
     * Incremented after each use, so one instance schedules ids 0, 1, and so on; a new instance
     * starts at 0 again, and scheduling an id that is already pending replaces that job.
     */
    private int jobId = 0;

    private void scheduleJob() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                JobInfo.Builder builder = new JobInfo.Builder(jobId++, component);
                JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                // The job may run later than 60000 ms after scheduling, but never sooner.
                builder.setMinimumLatency(60000);
                jobScheduler.schedule(builder.build());
            }
        } catch (Exception e) {
        }
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_idle);
        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 21) {
                // The job targets MyJobService; scheduleJob needs this set first, since it builds
                // the job from component.
                this.component = new ComponentName(this, MyJobService.class);
            }
        } catch (Exception e) {
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                this.scheduleJob();
            }
        } catch (Exception e) {
        }
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                startService(new Intent(this, MyJobService.class));
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                stopService(new Intent(this, MyJobService.class));
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

}
