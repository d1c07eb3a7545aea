package androidx.work;

/**
 * Stand-in for androidx.work (not served here): the network a request asks for.
 */
public enum NetworkType
{
    CONNECTED
}
