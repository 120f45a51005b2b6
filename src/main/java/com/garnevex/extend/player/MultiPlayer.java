/*
 * Runs two native MiniNet2 players so that one plays while the other is given the next url, then
 * swaps them. As the players' IPlayerCall, this object forwards decoded frames to a listener and
 * queues reported codes. A thread started in the constructor polls that queue about every 30 ms:
 * code 7 opens the next url on the idle player and code 8 makes that player current and closes the
 * old one. Each pass it also reports the current play time. lock guards the player ids and count,
 * and Quelock guards the queue. OnDestroy stops the thread and then deletes both players.
 */
package com.garnevex.extend.player;

import android.util.Log;

import com.ixretro.sdk.base.IPlayerCall;
import com.ixretro.sdk.base.MediaInfo;
import com.ixretro.sdk.base.MiniNet2;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MultiPlayer implements IPlayerCall {
    MiniNet2 m_Sdkbase;
    /**
     * Ids of the two native players, fixed at construction and zeroed by OnDestroy.
     */
    int m_nPlayerId1 = 0;
    int m_nPlayerId2 = 0;
    /**
     * Player that OpenMedia, CloseCurMedia and the time query act on; it alternates between the
     * two ids on each switch.
     */
    int m_nCurPlayer = 0;
    /**
     * Idle player picked to take the next url, or 0 when no switch is pending; code 7 only
     * proceeds while it is 0.
     */
    int m_NextPlayer = 0;
    /**
     * Players holding opened media; code 7 opens only while this is at most 1, so at most two are
     * open.
     */
    int m_nPlayerCount = 0;
    /**
     * Loop flag of the polling thread, volatile so the 0 written by OnDestroy is seen there.
     */
    volatile int m_nReadAv = 1;
    OnGetNextUrlListener m_GetNextUrlListener = null;
    OnFrameListener m_OnFrameListener = null;
    OnPlayerTickListener m_OnPlayerTickListener = null;
    OnPlayerWaitListener m_OnPlayerWaitListener = null;
    /**
     * Set when a next url was opened and cleared by the switch; after code 7 it decides whether
     * m_NextPlayer is reset.
     */
    volatile int m_nCutIng = 0;

    private Lock Quelock  = new ReentrantLock();
    /**
     * Codes from OnPlayErr, taken one per polling pass in arrival order.
     */
    private ConcurrentLinkedQueue<Integer> m_cmdQue = new ConcurrentLinkedQueue<Integer>();
    private Lock lock  = new ReentrantLock();


    public MultiPlayer(){
        m_Sdkbase = new MiniNet2();
        m_nCurPlayer = m_nPlayerId1 = m_Sdkbase.Jni_Player_CreatePlayer(this);
        m_nPlayerId2 = m_Sdkbase.Jni_Player_CreatePlayer(this);
        // Started only after both ids exist, because the loop reads m_nCurPlayer on its first
        // pass.
        mGetPlayerTime.start();
    }

    public void OnDestroy(){
        // Ids are copied before zeroing so that OnFrame stops forwarding; the polling loop is
        // waited for, so it no longer calls into the players when they are deleted.
        int nPlayerId1 = m_nPlayerId1;
        int nPlayerId2 = m_nPlayerId2;
        m_nPlayerId1 = 0;
        m_nPlayerId2 = 0;
        m_nCurPlayer = 0;
        m_nReadAv = 0;
        try {
            mGetPlayerTime.join();
        } catch (InterruptedException e) {
        }

        m_Sdkbase.Jni_Player_DelPlayer(nPlayerId1);
        m_Sdkbase.Jni_Player_DelPlayer(nPlayerId2);
    }


    public void OpenMedia(String url){
        lock.lock();
        m_Sdkbase.Jni_Player_OpenMedia(m_nCurPlayer, url, "");
        // The current player's media is replaced, so only a first open adds to the count.
        if (m_nPlayerCount == 0)
            m_nPlayerCount ++;
        lock.unlock();
    }

    public void CloseCurMedia(){
        lock.lock();
        m_Sdkbase.Jni_Player_CloseMedia(m_nCurPlayer);
        lock.unlock();
    }


    public void setOnFrameListener(OnFrameListener listener){
        m_OnFrameListener = listener;
    }

    public void setOnGetNextUrlListener(OnGetNextUrlListener listener){
        m_GetNextUrlListener = listener;
    }

    public void setOnPlayerTickListener(OnPlayerTickListener listener){
        m_OnPlayerTickListener = listener;
    }

    public void setOnPlayerWaitListener(OnPlayerWaitListener listener){
        m_OnPlayerWaitListener = listener;
    }


    public void OnRenderBk(int nTreamId){

    };

    public void OnShowTipStr(String str){
        Log.d("CurTime", "code*********:" + str);
    }

    public void OnFrame(int type, int width,int height,byte[] yData,int y_stride,byte[] uData,int u_stride,byte[] vData, int v_stride, int pts) {
        OnFrameListener listener = m_OnFrameListener;
        // Frames are dropped once either player id is zero, which is the case after OnDestroy.
        if (listener != null)
            if (m_nPlayerId1 != 0 && m_nPlayerId2 != 0)
                listener.OnFrame(type, width, height, yData, y_stride, uData, u_stride, vData, v_stride, pts);
    };


    /**
     * With a wait listener set, code 4 becomes OnPlayerWait(1) and is not queued; without one it
     * is queued like other codes. Code 3 is never queued or logged.
     */
    public void OnPlayErr(String str, int code){
        OnPlayerWaitListener listener = m_OnPlayerWaitListener;
        if (listener != null && code == 4)
            listener.OnPlayerWait(1);
        else if (code != 3){
            Quelock.lock();
            m_cmdQue.add(code);
            Quelock.unlock();
        }

        if (code != 3)
            Log.d("CurTime", "code*********:" + code);

    };


    Thread mGetPlayerTime = new Thread(new Runnable(){
        @Override
        public void run() {
            MediaInfo info = new MediaInfo();
            // Runs until OnDestroy sets m_nReadAv to 0. At most one queued code is handled per
            // pass of roughly 30 ms.
            while (m_nReadAv == 1) {
                try {
                    Thread.sleep(30);
                } catch (Exception ex) {

                }

                Quelock.lock();
                Integer nCode = m_cmdQue.poll();
                Quelock.unlock();

                if (nCode != null) {

                    // 7: open the next url on the idle player; retried later while a switch is pending
                    if (nCode == 7) {
                        lock.lock();
                        // Example: count 1 and no next player lets code 7 continue, but count 2
                        // puts the code back at the tail until a code 8 lowers the count and
                        // clears m_NextPlayer.
                        if (!(m_nPlayerCount <= 1 && m_NextPlayer == 0)) {
                            lock.unlock();
                            Quelock.lock();
                            m_cmdQue.add(7);
                            Quelock.unlock();
                            continue;
                        }

                        // If m_nCurPlayer matches neither id, m_NextPlayer stays 0 and nothing is
                        // opened.
                        if (m_nCurPlayer == m_nPlayerId1)
                            m_NextPlayer = m_nPlayerId2;
                        else if (m_nCurPlayer == m_nPlayerId2)
                            m_NextPlayer = m_nPlayerId1;
                        lock.unlock();

                        // The listener runs outside lock, so a slow answer does not block
                        // OpenMedia or CloseCurMedia; a null url opens nothing.
                        if (m_GetNextUrlListener != null) {
                            String nextUrl = m_GetNextUrlListener.OnGetNextUrl();
                            if (nextUrl != null) {

                                if (m_NextPlayer != 0) {
                                    m_Sdkbase.Jni_Player_OpenMedia(m_NextPlayer, nextUrl, "-p");
                                    m_nCutIng = 1;
                                    m_nPlayerCount++;
                                }
                            }
                        }
                        // Nothing opened: no switch is pending, so a later code 7 can open.
                        if (m_nCutIng == 0)
                            m_NextPlayer = 0;

                    // 8: switch to the next player and close the previous one; ignored when no
                    // next media was opened
                    } else if (nCode == 8 && m_NextPlayer != 0) {
                        lock.lock();
                        // The current player is switched under lock, so callers from here on
                        // target the new player while the old one is still being closed.
                        int nTmpPlayer = m_nCurPlayer;
                        m_nCurPlayer = m_NextPlayer;
                        m_Sdkbase.Jni_Player_Pause(m_nCurPlayer, 0);
                        lock.unlock();
                        // The close runs outside lock, so other callers of lock are not held up by
                        // it.
                        m_Sdkbase.Jni_Player_CloseMedia(nTmpPlayer);
                        lock.lock();
                        m_NextPlayer = 0;
                        m_nCutIng = 0;
                        // Example: count 2 after the open on code 7 drops back to 1, which lets
                        // the next code 7 proceed.
                        m_nPlayerCount--;
                        lock.unlock();
                    }
                }

                // Queried on every pass, even with no code, so the tick listener hears at most
                // about 33 times a second.
                m_Sdkbase.Jni_Player_GetMediaInfo(m_nCurPlayer, info);

                if (m_OnPlayerTickListener != null){
                    m_OnPlayerTickListener.OnPlayerTick(info.CurTime);
                }
            }
        }
    });

    /**
     * Splits seconds into zero-padded hours, minutes and seconds; for example, 3725 gives h=1,
     * m=2, s=5 and "01:02:05". Hours of 100 or more print with more than two digits.
     */
    String PlayerTimeFormat(int time)
    {
        int h = 0;
        int m = 0;
        int s = 0;

        h = time / 3600;
        time = time % 3600;

        m = time / 60;
        time = time % 60;

        s = time;

        String szTime = "";


        if (h < 10)
            szTime += "0" + h +":";
        else
            szTime += h +":";

        if (m < 10)
            szTime += "0" + m +":";
        else
            szTime += m +":";

        if (s < 10)
            szTime += "0" + s;
        else
            szTime += s;

        return szTime;
    }


    /**
     * Called on the polling thread when code 7 is handled.
     */
    public interface OnGetNextUrlListener{
        String OnGetNextUrl();
    };

    /**
     * Receives CurTime of the current player on each polling pass.
     */
    public interface OnPlayerTickListener{
        void OnPlayerTick(int time);
    };

    public interface OnFrameListener{
        void OnFrame(int type, int width,int height,byte[] yData,int y_stride,byte[] uData,int u_stride,byte[] vData, int v_stride, int pts);
    };

    /**
     * Receives 1 when code 4 arrives from a player.
     */
    public interface OnPlayerWaitListener{
        void OnPlayerWait(int nCacheType);
    };
}
