package com.netease.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;

/**
 * The game's activity base: it takes the window's surface for the engine to draw on, and its
 * subclass hands the surface's callbacks to the engine.
 */
public class MessiahNativeActivityBase extends Activity implements SurfaceHolder.Callback2 {
    protected SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().takeSurface(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }
}
