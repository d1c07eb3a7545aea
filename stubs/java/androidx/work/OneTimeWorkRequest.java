package androidx.work;

/**
 * Stand-in for androidx.work (not served here): which worker runs once, with what input.
 */
public final class OneTimeWorkRequest
{
    final Class<? extends Worker> workerClass;
    final Data inputData;

    private OneTimeWorkRequest(Builder builder)
    {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
    }

    public static final class Builder
    {
        private final Class<? extends Worker> workerClass;
        private Data inputData;

        public Builder(Class<? extends Worker> workerClass)
        {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data data)
        {
            inputData = data;
            return this;
        }

        // The stand-in keeps no constraints: UploadWorker checks the network itself.
        public Builder setConstraints(Constraints constraints)
        {
            return this;
        }

        public OneTimeWorkRequest build()
        {
            return new OneTimeWorkRequest(this);
        }
    }
}
