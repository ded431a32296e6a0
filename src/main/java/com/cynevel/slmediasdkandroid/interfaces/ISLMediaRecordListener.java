package com.cynevel.slmediasdkandroid.interfaces;

import android.os.Bundle;

/**
 * Recorder events: codes from SLMediaConstants (RECORD_ERR_*, RECORD_EVT_*, 1104, 2001); the
 * Bundle carries EVT_TIME and, for most codes, EVT_DESCRIPTION and EVT_RECORD_PROGRESS.
 */
public interface ISLMediaRecordListener {
    void onRecordEvent(int event, Bundle param);
}
