package androidx.work;

import android.content.Context;

/**
 * Stand-in for androidx.work (not served here): a job that WorkManager runs off the main thread.
 */
public abstract class Worker
{
    private final Context context;
    private final WorkerParameters parameters;

    public Worker(Context context, WorkerParameters params)
    {
        this.context = context;
        parameters = params;
    }

    public final Context getApplicationContext()
    {
        return context.getApplicationContext();
    }

    public final Data getInputData()
    {
        return parameters.inputData;
    }

    public abstract Result doWork();

    /**
     * Here success() and retry() each return one shared object that can be compared with ==, while
     * the library makes a new Result on each call.
     */
    public static final class Result
    {
        private static final Result Success = new Result();
        private static final Result Retry = new Result();

        private Result()
        {
        }

        public static Result success()
        {
            return Success;
        }

        public static Result retry()
        {
            return Retry;
        }
    }
}
