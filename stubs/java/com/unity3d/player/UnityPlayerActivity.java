package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's Android player (the host engine, not rebuilt): an activity whose content is
 * the game's SurfaceView, carrying the id resource unitySurfaceView, and whose onTouchEvent keeps
 * each touch it is handed.
 */
public class UnityPlayerActivity extends Activity
{
    public final List<MotionEvent> touches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setId(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));
        setContentView(surfaceView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touches.add(MotionEvent.obtain(event));
        return true;
    }
}
