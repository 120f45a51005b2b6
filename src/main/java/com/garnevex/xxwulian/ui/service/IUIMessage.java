/*
 * Lets a handler take an android.os.Message and report through its result whether it consumed it.
 */
package com.garnevex.xxwulian.ui.service;

import android.os.Message;

public interface IUIMessage {
    //返回true表示处理了，将不再下发接下来的interf
    boolean OnUIMessage(Message msg);
}
