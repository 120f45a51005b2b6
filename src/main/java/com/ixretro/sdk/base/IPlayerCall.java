package com.ixretro.sdk.base;

/**
 * JNI call Java method 
 */
public interface IPlayerCall
{
   void OnPlayErr(String url,int nErrCode);//播放器发生错误
   /**
    * Y, U and V planes arrive as separate arrays, each with its own valid length.
    */
   void OnFrame(int nType,int x,int y,byte[] ybuf,int yLen,byte[] ubuf,int uLen,byte[] vbuf,int vLen,int nRotate);
   void OnShowTipStr(String url);//显示提示字符
   void OnRenderBk(int nPlayStep);//渲染背景
}
