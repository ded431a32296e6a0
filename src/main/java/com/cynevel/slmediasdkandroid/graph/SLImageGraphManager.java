/*
 * Runs a single-image processing graph in which a bitmap input renderer feeds an ARGB output
 * renderer, either directly or through one filter: a lookup filter or an FU filter, as recorded in
 * curFilterType. setSrcImage has to be called first, because the filter setters return early while
 * inputRender is null and process dereferences both renderers. process refreshes the input as an
 * EglContextManager task and sets capture parameters on the output. The output then hands each
 * frame that is not the source bitmap to the registered callback. destroy detaches and releases
 * every node through EglContextManager, then destroys the context and runs the caller's IExec.
 */
package com.cynevel.slmediasdkandroid.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.faceunity.FURenderer;
import com.orhanobut.logger.Logger;
import com.cynevel.slmediasdkandroid.interfaces.ISLImageCallback;

import java.lang.ref.WeakReference;

import project.android.fastimage.audio.BitmapInputRender;
import project.android.fastimage.exposure.lookup.LookupFilter;
import project.android.fastimage.filter.faceunity.FUImageFilter;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.FIFrameOutputRender;
import project.android.fastimage.utils.thread.IExec;

public class SLImageGraphManager {

    /**
     * These are the values of curFilterType, naming which node, if any, sits between inputRender
     * and outputRender.
     */
    private final static int FILTER_NONE = 0;
    private final static int FILTER_SL = 1;
    private final static int FILTER_FU = 2;

    /**
     * The Context is held weakly, so context.get() returns null once the Context has been
     * collected, and the renderers built later receive that null.
     */
    private WeakReference<Context> context;
    private BitmapInputRender inputRender;
    private FUImageFilter fuFilter;
    private LookupFilter lookupFilter;
    private FIFrameOutputRender outputRender;
    /**
     * This is kept so the output callback can skip frames that are this same object; destroy
     * recycles it.
     */
    private Bitmap srcBitmap;
    private ISLImageCallback callback;
    private int curFilterType = FILTER_NONE;

    public SLImageGraphManager(Context ctx){
        FURenderer.a(ctx);
        context = new WeakReference<>(ctx);
        // The FU filter is created eagerly here, but it joins the graph only when setFUFilter
        // wires it in.
        fuFilter = new FUImageFilter(context.get());
    }

    public void destroy(IExec exec) {
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
        }
        EglContextManager.destroyTask();
        // Targets are detached on the calling thread, while each release is queued through
        // EglContextManager.executeTask. The field is then nulled so a later setter cannot reach a
        // released node.
        if (inputRender != null) {
            inputRender.removeAllTargets();
            EglContextManager.executeTask(inputRender::release, true);
            inputRender = null;
        }
        if (lookupFilter != null) {
            lookupFilter.removeAllTargets();
            EglContextManager.executeTask(lookupFilter::release, true);
            lookupFilter = null;
        }

        if (fuFilter != null) {
            fuFilter.removeAllTargets();
            EglContextManager.executeTask(fuFilter::release, true);
            fuFilter = null;
        }
        if (outputRender != null) {
            EglContextManager.executeTask(outputRender::release, true);
            outputRender = null;
        }

        if (context != null) {
            context.clear();
        }

        Logger.t("destroy ImageGraph~~~");
        // exec is invoked only after destroyContext returns inside this task, so the caller can
        // use it as a signal that teardown has finished.
        EglContextManager.runTask(() -> {
            EglContextManager.destroyContext();
            if (exec != null) {
                exec.exec();
            }
        });

    }


    /**
     * The first call wires input → output directly. Later calls reuse both renderers, wire input →
     * output again, release any filter on the calling thread and resize the output.
     */
    public void setSrcImage(Bitmap image) {
        srcBitmap = image;
        if (inputRender == null) {
            inputRender = new BitmapInputRender(context.get());
        }
        inputRender.setBitmap(image);

        if (outputRender == null) {
            outputRender = new FIFrameOutputRender(FIFrameOutputRender.TYPE_ARGB8888, (width, height, frameIndex, frame) -> {
                // A frame that is the caller's own source bitmap object is not forwarded, so the
                // callback never receives srcBitmap itself.
                if (frame == srcBitmap) {
                    Logger.v("image == srcBitmap");
                    return;
                }
                if (callback != null) {
                    callback.onNextBitmap((Bitmap) frame);
                }
            });
            // The output size always follows the current source image, for example 1080×1920 in
            // and 1080×1920 out.
            outputRender.setOutputSize(image.getWidth(), image.getHeight());
            inputRender.addTarget(outputRender);
        } else {
            clearFilter();
            if (fuFilter != null) {
                fuFilter.release();
                fuFilter = null;
            }
            if (lookupFilter != null) {
                lookupFilter.release();
                lookupFilter = null;
            }
            outputRender.setOutputSize(image.getWidth(), image.getHeight());
        }
    }

    public void setImageCallback(ISLImageCallback callback) {
        this.callback = callback;
    }

    public void process() {
        EglContextManager.executeTask(() -> {
            inputRender.refresh();
            outputRender.setCaptureLimits(1, 0);
            outputRender.setCaptureParams(0, 1.0f, false);
        }, false);
    }

    /**
     * A null img clears any filter. If the lookup filter is already active, only its table and
     * level change. Otherwise the graph is rewired as input → lookup → output, and the existing
     * LookupFilter instance is reused.
     */
    public void setSLVideoFilter(Bitmap img, float level) {
        if (inputRender == null) {
            return;
        }
        if (img == null) {
            clearFilter();
            return;
        }
        if (curFilterType == FILTER_SL && lookupFilter != null) {
            lookupFilter.setBitmap(img);
            lookupFilter.setLevel(level);
            return;
        }

        // Old links are removed first; without this the input would feed both the previous path
        // and the lookup path into outputRender.
        inputRender.removeAllTargets();

        if (fuFilter != null) {
            fuFilter.removeAllTargets();
        }

        if (lookupFilter == null) {
            lookupFilter = new LookupFilter(img);
        }

        lookupFilter.setBitmap(img);
        lookupFilter.setLevel(level);

        inputRender.addTarget(lookupFilter);

        lookupFilter.addTarget(outputRender);

        curFilterType = FILTER_SL;

    }

    public void setSLVideoFilterLevel(float level) {

    }





    /**
     * A null or empty name clears any filter. If the FU filter is already active, only the name
     * changes. Otherwise the graph is rewired as input → FU → output, and the lookup filter's
     * outputs are detached.
     */
    public void setFUFilter(String filterName) {
        if (inputRender == null) {
            return;
        }
        if (TextUtils.isEmpty(filterName)) {
            clearFilter();
            return;
        }
        if (curFilterType == FILTER_FU && fuFilter != null) {
            fuFilter.setFilterName(filterName);
            return;
        }

        inputRender.removeAllTargets();
        if (lookupFilter != null) {
            lookupFilter.removeAllTargets();
        }

        if (fuFilter == null) {
            fuFilter = new FUImageFilter(context.get());
        }


        inputRender.addTarget(fuFilter);
        fuFilter.addTarget(outputRender);

        fuFilter.setFilterName(filterName);
        curFilterType = FILTER_FU;

    }

    public void setFUFilterLevel(float level) {
        if (inputRender == null) {
            return;
        }
        // The level is ignored unless the FU filter is the active node, so it has to be set after
        // setFUFilter.
        if (curFilterType == FILTER_FU) {
            fuFilter.setFilterLevel(level);
        }
    }

    /**
     * This restores the direct input → output link and leaves filter instances alive for reuse.
     * curFilterType is reset even when inputRender is null.
     */
    public void clearFilter() {
        if (curFilterType == FILTER_NONE) {
            return;
        }

        if (inputRender != null) {
            inputRender.removeAllTargets();
            if (fuFilter != null) {
                fuFilter.removeAllTargets();
            }

            if (lookupFilter != null) {
                lookupFilter.removeAllTargets();
            }
            inputRender.addTarget(outputRender);
        }

        curFilterType = FILTER_NONE;

    }

}
