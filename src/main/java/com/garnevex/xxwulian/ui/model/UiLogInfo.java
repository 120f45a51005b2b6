/*
 * Holds one UI log message. The constructor sets error type 0 and stores the text, which GetMsg
 * returns unchanged.
 */
package com.garnevex.xxwulian.ui.model;

public class UiLogInfo
{
    static int nICE_ERR_P2pObjNotFind = 1;
    static int nICE_ERR_ReqServerErr = 2;
    static int nICE_ERR_TurnTimeOut = 3;
    static int nICE_ERR_NetHeard;
    int m_nErrType;
    String m_strMsg;

    public UiLogInfo(String strMsg)
    {
        this.m_nErrType = 0;
        this.m_strMsg = strMsg;
    }

    public String GetMsg()
    {
        return this.m_strMsg;
    }
}
