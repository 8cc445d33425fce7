/*
 * Connects a JobIntentService to JobScheduler. onStartJob keeps the job parameters and returns
 * true so the job stays active, and dequeueWorkItem then pulls JobWorkItems from those parameters,
 * wrapping each one, until the queue is empty or the job has stopped. onStopJob cancels the
 * service's AsyncTask and clears the parameters under the same lock, so later dequeues return null
 * instead of touching a stopped job.
 */
package app.dialer.worker;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

public final class WorkEngine extends JobServiceEngine
{
    public final JobIntentService service;
    public final Object lock = new Object();
    public JobParameters jobParams;

    public WorkEngine(JobIntentService service)
    {
        super(service);
        this.service = service;
    }

    public final WorkItemWrapper dequeueWorkItem()
    {
        JobWorkItem dequeueWork;

        synchronized (this.lock)
        {
            if (this.jobParams != null)
            {
                dequeueWork = this.jobParams.dequeueWork();
            }
            else
            {
                // stopping job, don't have JobParameters any more
                return null;
            }
        }

        if (dequeueWork != null)
        {
            // Setting the service's class loader lets extras that hold app-defined Parcelable
            // classes be unparcelled.
            dequeueWork.getIntent().setExtrasClassLoader(this.service.getClassLoader());

            return new WorkItemWrapper(this, dequeueWork);

        }
        else
        {
            return null;
        }
    }

    @Override
    public final boolean onStartJob(JobParameters params)
    {
        this.jobParams = params;
        this.service.a(false);
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params)
    {
        AsyncTask h = this.service.h;
        if (h != null)
        {
            h.cancel(false);
        }

        synchronized (this.lock)
        {
            this.jobParams = null;
        }
        // Returning true asks JobScheduler to reschedule the remaining work.
        return true;
    }
}
