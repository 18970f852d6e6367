package com.belmeria.kalplus;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmeria.kaleider.KalPatt;

// Next, you have to make a surface (surface window to draw onto)


public class DispSurf extends SurfaceView implements SurfaceHolder.Callback {
    KalPatt pattern;
    KalRenderThread controller;

    public boolean surfaceReady;
    public SurfaceHolder holder;

    public DispSurf(Context context) {
        super(context);
        holder = getHolder();
        // Each constructor registers this view for surface callbacks and asks for a 32-bit RGBA
        // surface.
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
        pattern=null;
        controller=null;
    } // end of first DispSurf constructor method

    public DispSurf(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
        pattern=null;
        controller=null;
    } // end of second DispSurf constructor method

    public DispSurf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        holder = getHolder();
        if(holder!=null)
            synchronized(holder) {
                holder.addCallback(this);
                holder.setFormat(PixelFormat.RGBA_8888);
            } // end of synchronized(holder) block
        pattern=null;
        controller=null;
    } // end of third DispSurf constructor method

    /**
     * Needs attach to have run first, since controller and pattern are both dereferenced without a
     * null check.
     */
    void pushSurfaceSize() {
        int flags;
        // Pass the current surface size on to the render thread
        controller.width=getWidth();
        controller.height=getHeight();
        if(pattern.hasShape)
            flags=11;
        else
            flags=0;
        controller.enqueue(1011, 11, flags);
    } // end of DispSurf pushSurfaceSize method

    public void attach(KalPatt pattern,KalRenderThread controller) {
        this.pattern=pattern;
        this.controller=controller;
    } // end of DispSurf attach method

    // Call back methods required by SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A holder other than the stored one gets the same callback registration and format as in
        // the constructors.
        if(this.holder!=holder) {
            this.holder=holder;
            if(holder!=null)
                synchronized(holder) {
                    this.holder.addCallback(this);
                    this.holder.setFormat(PixelFormat.RGBA_8888);
                } // end of synchronized(holder) block
        } // end of if holder changed
        // A surface change before attach sends no size at all; the size is only pushed on a later
        // change.
        if(pattern!=null && controller!=null)
            pushSurfaceSize();
    } // end of DispSurf surfaceChanged method

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(this.holder!=holder) {
            this.holder=holder;
            if(holder!=null)
                synchronized(holder) {
                    this.holder.addCallback(this);
                    this.holder.setFormat(PixelFormat.RGBA_8888);
                } // end of synchronized(holder) block
        } // end of if holder changed
    } // end of DispSurf surfaceCreated method

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // No action
    } // end of DispSurf surfaceDestroyed method
} // end of class DispSurf
