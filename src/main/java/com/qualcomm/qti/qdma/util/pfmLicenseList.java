/*
 * Holds one license entry: a serial string, an info string and a growing list of IsvAppInfo items,
 * all filled through setters.
 */
package com.qualcomm.qti.qdma.util;

import java.util.ArrayList;

public class pfmLicenseList {
    private String _licenseSN;
    private String _ivsInfo;
    private ArrayList<IsvAppInfo> _appInfoList = new ArrayList<IsvAppInfo>();

    public void setLicenseSN(String licesneSN){
        _licenseSN = licesneSN;
    }
    public void setIvsinfo(String ivsinfo){
        _ivsInfo = ivsinfo;
    }

    /**
     * Appends rather than replaces, so each call adds one more item to the list.
     */
    public void setAppInfoList(IsvAppInfo appInfo){
        _appInfoList.add(appInfo);
    }

    public String getLicenseSN(){return _licenseSN;}
    public String getIvsInfo(){return _ivsInfo;}

    /**
     * Returns the list itself, so changes made by the caller change this object.
     */
    public ArrayList<IsvAppInfo> getAppInfoList(){return _appInfoList;}
}
