package androidx.work;

/**
 * Stand-in for androidx.work (not served here): the conditions a request asks for. WorkManager's
 * stand-in does not wait for them; UploadWorker checks the network itself and asks to be retried.
 */
public final class Constraints
{
    public static final class Builder
    {
        public Builder setRequiredNetworkType(NetworkType networkType)
        {
            return this;
        }

        public Constraints build()
        {
            return new Constraints();
        }
    }
}
