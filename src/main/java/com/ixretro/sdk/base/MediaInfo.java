package com.ixretro.sdk.base;

/**
 * Player position filled by Jni_Player_GetMediaInfo, in seconds.
 */
public class MediaInfo
{
    public int CurTime;
    public int TotalTime;
}
