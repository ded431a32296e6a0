/*
 * Combines several 16-bit little-endian PCM frames into one by taking the average of each sample
 * across all frames.
 */
package cn.talvafen.android.webrtc;

public class SampleAverager {
    /**
     * Averages equally sized 16-bit little-endian PCM frames; the result is written into the first frame.
     */
    public static byte[] averagePcmFrames(byte[][] src_data) {
        if (src_data == null || src_data.length == 0) {
            return null;
        }
        byte[] src_data0 = src_data[0];
        if (src_data0 == null) {
            return null;
        }
        int cNo = src_data.length;
        // A single frame is returned without being decoded or rewritten.
        if (src_data.length == 1) {
            return src_data0;
        }
        for (int k = 0; k < src_data.length; k++) {
            // If any frame is null or differs in length from the first, the call returns null and
            // the first frame is left unchanged.
            if (src_data[k] == null || src_data[k].length != src_data0.length) {
                return null;
            }
        }
        int size = src_data0.length / 2;
        short[][] tmpData = new short[cNo][size];
        for (int k = 0; k < cNo; k++) {
            for (int i = 0; i < size; i++) {
                // The low byte comes first, so the bytes 0x34 then 0x12 decode to 0x1234.
                tmpData[k][i] = (short) (src_data[k][i * 2] & 0xFF | (src_data[k][i * 2 + 1] & 0xFF) << 8);
            }
        }
        short[] avgData = new short[size];
        for (int i = 0; i < size; i++) {
            int avgTmp = 0;
            for (int k = 0; k < cNo; k++) {
                avgTmp += tmpData[k][i];
            }
            // Integer division truncates toward zero, so the samples 3 and -4 sum to -1, and -1 /
            // 2 gives 0.
            avgData[i] = (short) (avgTmp / cNo);
        }
        for (int k = 0; k < size; k++) {
            src_data0[k * 2] = (byte) (avgData[k] & 0xFF);
            src_data0[k * 2 + 1] = (byte) ((avgData[k] & 0xFF00) >> 8);
        }
        return src_data0;
    }
}
