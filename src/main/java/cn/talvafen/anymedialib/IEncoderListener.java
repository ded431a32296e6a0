package cn.talvafen.anymedialib;

/** SoftEncoder's progress, called on its worker thread. */
public interface IEncoderListener {
    void onPrepare();

    void onProgress(float progress);

    void onFinish();
}
