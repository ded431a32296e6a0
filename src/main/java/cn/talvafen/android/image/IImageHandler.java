/*
 * Callback that receives either the finished output file or an error code with a message.
 */
package cn.talvafen.android.image;

import java.io.File;

public interface IImageHandler {
    void onSuccess(File outputFile);
    void onFailed(int errCode, String msg);
}
