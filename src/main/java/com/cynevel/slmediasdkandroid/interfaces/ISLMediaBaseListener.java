/*
 * Receives log events as a code, a message and a data string.
 */
package com.cynevel.slmediasdkandroid.interfaces;

public interface ISLMediaBaseListener {

    /**
     *
     * @param code 日志登记
     */
    void OnLog( int code, String msg, String data);

}
