package androidx.work;

/**
 * Stand-in for androidx.work (not served here): what WorkManager hands a worker it makes.
 */
public final class WorkerParameters
{
    final Data inputData;

    public WorkerParameters(Data inputData)
    {
        this.inputData = inputData;
    }
}
