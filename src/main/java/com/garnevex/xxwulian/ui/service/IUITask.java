/*
 * One-method callback that receives an int code and an untyped value.
 */
package com.garnevex.xxwulian.ui.service;

public interface IUITask {
    void OnTask(int n, Object value);
}
