/*
 * An image editing front end that forwards each call to one SLImageGraphManager, built from the
 * Context in the constructor. Callers set a source bitmap, optionally a bitmap filter or a named
 * filter and its level, and register a callback. They then call getProcessImage to run the graph,
 * and destroy ends the graph's use.
 */
package com.cynevel.slmediasdkandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cynevel.slmediasdkandroid.graph.SLImageGraphManager;
import com.cynevel.slmediasdkandroid.interfaces.ISLImageCallback;
import com.cynevel.slmediasdkandroid.interfaces.ISLMediaImageEngine;

import project.android.fastimage.utils.thread.IExec;

public class SLMediaImageEngine implements ISLMediaImageEngine {
    private Context context;
    private SLImageGraphManager imageProcessGraph;

    public SLMediaImageEngine(Context context) {
        this.context = context;
        imageProcessGraph = new SLImageGraphManager(context);
    }

    @Override
    public void setSrcImage(Bitmap srcBmp) {
        if (imageProcessGraph != null) {
            imageProcessGraph.setSrcImage(srcBmp);
        }
    }

    @Override
    public void setSLFilter(Bitmap filterBmp, float opacity) {
        if (imageProcessGraph != null) {
            imageProcessGraph.setSLVideoFilter(filterBmp, opacity);
        }
    }

    @Override
    public void setSLFilter(int filterResource, float opacity) {
        if (imageProcessGraph != null) {
            // Decodes the drawable resource on every call, making a new Bitmap each time.
            // BitmapFactory yields null when the resource cannot be decoded.
            imageProcessGraph.setSLVideoFilter(BitmapFactory.decodeResource(context.getResources(), filterResource), opacity);
        }
    }

    @Override
    public void setFUFilter(String type) {
        if (imageProcessGraph != null) {
            imageProcessGraph.setFUFilter(type);
        }
    }

    @Override
    public void setFUFilterLevel(float value) {
        if (imageProcessGraph != null) {
            imageProcessGraph.setFUFilterLevel(value);
        }
    }

    @Override
    public void setImageCallback(ISLImageCallback callback) {
        imageProcessGraph.setImageCallback(callback);
    }

    @Override
    public void getProcessImage() {
        if (imageProcessGraph != null) {
            imageProcessGraph.process();
        }
    }

    @Override
    public void destroy() {
        // The callback is cleared before teardown so the graph no longer holds the caller's
        // callback. Passing null means no executor is given.
        if (imageProcessGraph != null) {
            imageProcessGraph.setImageCallback(null);
            imageProcessGraph.destroy(null);
        }
    }

    @Override
    public void destroy(IExec iExec) {
        if (imageProcessGraph != null) {
            imageProcessGraph.setImageCallback(null);
            imageProcessGraph.destroy(iExec);
        }
    }
}
