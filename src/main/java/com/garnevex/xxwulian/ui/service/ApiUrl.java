/*
 * Holds server endpoint addresses and storage folder names as public static fields. They are not
 * final, so any code can reassign them at run time.
 */
package com.garnevex.xxwulian.ui.service;

public class ApiUrl {
    static public String strLoginUrl = "https://www.ixretro.com/user/postLogin";
    static public String strOnRegUrl = "https://www.ixretro.com/user/OnReg";
    static public String strUpdatePass = "https://www.ixretro.com/user/updatePass";
    static public String strGetUsedUserMsgSerListUrl = "https://rtc.ixretro.com/Iot/CtlMediaServer/GetUsedUserMsgSerList";
    static public String strBindUserDev = "https://rtc.ixretro.com/Iot/Dev/BindUserDev";

    /**
     * This is the only entry ending in a slash, so text appended to it forms a path below that
     * prefix.
     */
    static public String strFileHttpsComm = "https://rtc.ixretro.com/Dev/";

    static public String strGetUserDevAlarms = "https://api.ixretro.com/Iot/Dev/GetUserDevAlarms";
    static public String strUnBindUserDev = "https://rtc.ixretro.com/Iot/Dev/UnBindUserDev";
    static public String strOnDevComSet = "https://rtc.ixretro.com/Iot/Dev/OnDevComSet";



    /**
     * These four are bare folder names, not web addresses.
     */
    static public String strDownDir = "Down";
    static public String strPlayerDir = "Player";
    static public String strSnapshot = "snapshot";
    static public String strCapture = "Capture";

}
