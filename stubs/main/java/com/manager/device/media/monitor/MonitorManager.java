// Stand-in for the XM FunSDK MonitorManager (vendor SDK with native libraries): a live player that
// shows a plain picture of its stream in the container; there is no device sound or talk here.
package com.manager.device.media.monitor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class MonitorManager {
    private final ViewGroup mContainer;
    private final String mDevId;
    private View mPlayView;
    private int mStreamType;

    public MonitorManager(ViewGroup container, String devId) {
        mContainer = container;
        mDevId = devId;
    }

    public void setStreamType(int streamType) {
        mStreamType = streamType;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public void setVideoFullScreen(boolean fullScreen) {
    }

    public void setRealTimeEnable(boolean enable) {
    }

    public void startMonitor() {
        if (mPlayView == null) {
            mPlayView = new View(mContainer.getContext());
            mPlayView.setContentDescription(mDevId);
            mContainer.addView(mPlayView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Main stream dark blue, sub stream dark green.
        mPlayView.setBackgroundColor(mStreamType == 0 ? Color.rgb(20, 40, 90) : Color.rgb(20, 80, 40));
        mPlayView.setVisibility(View.VISIBLE);
    }

    public void stopPlay() {
        if (mPlayView != null) {
            mPlayView.setVisibility(View.INVISIBLE);
        }
    }

    public void destroyPlay() {
        if (mPlayView != null) {
            mContainer.removeView(mPlayView);
            mPlayView = null;
        }
    }

    public void openVoiceBySound() {
    }

    public void closeVoiceBySound() {
    }

    public void startTalkByHalfDuplex(Context context) {
    }

    public void stopTalkByDoubleDirection() {
    }
}
