// Stands in for the system's job scheduler under Robolectric, whose own shadow keeps the job of
// JobScheduler.enqueue but drops its work: here each enqueued work item is also delivered, on the
// main looper, as the system does it: the job's service is created and bound, told startJob
// through its JobServiceEngine, and given the work through dequeueWork until none is left.
package stubs.job;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerImpl extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        new Handler(Looper.getMainLooper()).post(() -> start(job, work));
        return super.enqueue(job, work);
    }

    private static void start(JobInfo job, JobWorkItem work) {
        Queue<JobWorkItem> queue = new ConcurrentLinkedQueue<>();
        queue.add(work);
        Binder callback = new Binder();
        // The scheduler's side of the job: hands out the work, takes every other call as done.
        IJobCallback scheduler = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "dequeueWork" -> queue.poll();
                    case "completeWork" -> true;
                    case "asBinder" -> callback;
                    default -> null;
                });
        callback.attachInterface(scheduler, IJobCallback.Stub.DESCRIPTOR);
        try {
            Service service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(callback, null, job.getId(),
                    job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
