/*
 * Integer codes 0 to 7 for event kinds. Interface fields are implicitly public, static and final,
 * so the modifiers written here change nothing.
 */
package com.garnevex.xxwulian.ui.service;

//消息事件
public interface MsgEvent {
   static final int EAT_MD = 0;//移动侦测
   static final int EAT_IVP = 1;//绊线侦测
   static final int EAT_IO_IN = 2;
   static final int EAT_IO_OUT = 3;
   static final int EAT_Human = 4;
   static final int EAT_HumanFace = 5;
   static final int EAT_CarNo = 6;
   static final int EAT_CarSharp = 7;
}
