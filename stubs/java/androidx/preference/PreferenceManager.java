package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for androidx.preference (not served here): hands on to the framework's
 * android.preference.PreferenceManager, which does the same work.
 */
public class PreferenceManager
{
    public static SharedPreferences getDefaultSharedPreferences(Context context)
    {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
