package com.cynevel.slmediasdkandroid.interfaces;

import android.graphics.Bitmap;

import project.android.fastimage.utils.thread.IExec;

public interface ISLMediaImageEngine {

    /**
     *
     * @param srcImage 源图片
     */
    void setSrcImage(Bitmap srcImage);

    /**
     *
     * @param filterType SL滤镜
     * @param level 滤镜度
     */
    void setSLFilter(int filterType, float level);

    /**
     *
     * @param FilterImg SL配置文件
     * @param level 滤镜度
     */
    void setSLFilter(Bitmap FilterImg, float level);

    /**
     *
     * @param filterName fu滤镜文件名
     */
    void setFUFilter(String filterName);

    /**
     *
     * @param level fu滤镜度
     */
    void setFUFilterLevel(float level);

    /**
     * 获取处理图片
     */
    void getProcessImage();

    /**
     * getProcessImage returns nothing, so processed images can only come back through a callback
     * like this one.
     */
    void setImageCallback(ISLImageCallback callback);


    /**
     *
     * 销毁相关资源
     */
    void destroy();

    /**
     * Overload of destroy that also accepts an IExec.
     */
    void destroy(IExec exec);



}
