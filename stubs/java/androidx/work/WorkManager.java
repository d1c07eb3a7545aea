package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for androidx.work's WorkManager (not served here): enqueue runs the request's worker,
 * made with the application context and its input data, on a thread of its own. A worker that
 * returns Result.retry() runs again, as a new worker, after RetryDelayMillis; success ends it.
 */
public class WorkManager
{
    public static final long RetryDelayMillis = 1000;

    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private WorkManager(Context context)
    {
        this.context = context;
    }

    // One WorkManager for each application.
    public static synchronized WorkManager getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new WorkManager(context.getApplicationContext());
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request)
    {
        executor.execute(() -> Run(request));
    }

    private void Run(OneTimeWorkRequest request)
    {
        try
        {
            Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.inputData));
            if (worker.doWork() == Worker.Result.retry())
                executor.schedule(() -> Run(request), RetryDelayMillis, TimeUnit.MILLISECONDS);
        }
        catch (ReflectiveOperationException e)
        {
            Log.e("WorkManager", "Cannot make worker " + request.workerClass.getName() + ": " + e);
        }
    }
}
