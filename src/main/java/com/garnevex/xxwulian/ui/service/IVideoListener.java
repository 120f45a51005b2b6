/*
 * Receives one frame as three byte planes, each with its own valid length, plus the source uid,
 * size and type.
 */
package com.garnevex.xxwulian.ui.service;

public interface IVideoListener  {
    void OnFrame(String strUid,int width,int height,
                 int type,
                 byte[] yFrame, int ylen,
                 byte[] uFrame, int ulen,
                 byte[] vFrame, int vlen);
}
