/*
 * Keeps ScreenRecieverService running from the job scheduler. It starts that service when a job
 * starts, when the system stops the job and when the task is removed. From Android O on (checked
 * through LockUtils.API) it is started as a foreground service, and as a plain service before
 * that. In both job callbacks a failure to start is printed and swallowed, so the callback still
 * returns.
 */
package com.jalrilio.zipper.lock.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.jalrilio.zipper.lock.common.LockUtils;

public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            if (LockUtils.API >= Build.VERSION_CODES.O)
                startForegroundService(new Intent(getApplication(), ScreenRecieverService.class));
            else
                startService(new Intent(getApplication(), ScreenRecieverService.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning false tells the scheduler that no work continues in the background, so the job
        // counts as finished once the service start has been requested.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            if (LockUtils.API >= Build.VERSION_CODES.O)
                startForegroundService(new Intent(getApplication(), ScreenRecieverService.class));
            else
                startService(new Intent(getApplication(), ScreenRecieverService.class));
            // Returning false asks the scheduler not to reschedule the stopped job; starting the
            // service is the only reaction to the stop.
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // restart the screen receiver service when the task is removed
        if (LockUtils.API >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(getApplication(), ScreenRecieverService.class));
        else
            startService(new Intent(getApplication(), ScreenRecieverService.class));
    }

}
