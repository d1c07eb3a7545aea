package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Unity Ads' MetaData (an ad service, not rebuilt): each commit sends every value set
 * on this object so far, and commits keeps what each one sent, where a run can read it back.
 */
public class MetaData
{
    public static final List<Map<String, Object>> commits = new ArrayList<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context)
    {
    }

    public void set(String key, Object value)
    {
        values.put(key, value);
    }

    public void commit()
    {
        commits.add(new HashMap<>(values));
        Log.i("UnityAds", "MetaData commit " + values);
    }
}
