// Stand-in for YXing's ScanCodeModel (com.github.amggg:YXing, not on Maven Central): the scan
// settings the app sets before it opens the scan screen.
package com.yxing;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class ScanCodeModel {
    Activity mActivity;
    Fragment mFragment;

    ScanCodeModel(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    // The stand-in scan screen has one look and plays no sound, so these change nothing.
    public ScanCodeModel setStyle(int style) {
        return this;
    }

    public ScanCodeModel setPlayAudio(boolean playAudio) {
        return this;
    }

    public ScanCodeConfig buidler() {
        return new ScanCodeConfig(this);
    }
}
