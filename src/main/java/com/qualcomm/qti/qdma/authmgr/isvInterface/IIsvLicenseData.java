/*
 * Carries one ISV license request across a Binder call as a Parcelable: three strings, an opt-in
 * type, the license bytes with a separate length, and an app hash with a separate length.
 * writeToParcel and CREATOR must keep the same field order, because a Parcel is read back by
 * position and a mismatch shifts every later field. The getters only return what the constructor
 * stored.
 */
package com.qualcomm.qti.qdma.authmgr.isvInterface;

import android.os.Parcel;
import android.os.Parcelable;

public class IIsvLicenseData implements Parcelable {

    /**
     * Reads the eight values in exactly the order writeToParcel writes them; createByteArray gives
     * back null when a null array was written.
     */
    public static final Parcelable.Creator<IIsvLicenseData> CREATOR = new Parcelable.Creator<IIsvLicenseData>() {
        public IIsvLicenseData createFromParcel(Parcel in) {
            String isvApp = in.readString();
            String appInfo = in.readString();
            String collectorList = in.readString();
            int optIntype = in.readInt();
            byte[] license = in.createByteArray();
            // Each length is read right after its array and is taken as given; nothing here
            // compares it with the array's real length.
            int licenselen = in.readInt();
            byte[] ISV_app_hash = in.createByteArray();
            int ISV_app_hashlen = in.readInt();


            return new IIsvLicenseData(isvApp, appInfo, collectorList, optIntype, license,
                   licenselen, ISV_app_hash, ISV_app_hashlen);
        }

        public IIsvLicenseData[] newArray(int size) {
            return new IIsvLicenseData[size];
        }
    };


    String isvApp;
    String appInfo;
    String collectorList;
    int optInType;
    int licenseLen;
    byte[] isvAppHash;
    private byte[] licenseByte;
    int isvAppHashLen;

    public IIsvLicenseData(String isvApp, String appInfo, String collectorList,
                                   int optInType, byte[] licenseByte, int licenseLen,
                                   byte[] ISV_app_hash, int ISV_app_hashlen) {
        this.isvApp = isvApp;
        this.appInfo = appInfo;
        this.collectorList = collectorList;
        this.optInType = optInType;
        this.licenseByte = licenseByte;
        this.licenseLen = licenseLen;
        this.isvAppHash = ISV_app_hash;
        this.isvAppHashLen  = ISV_app_hashlen;
    }

    public byte[] getLicenseByte() {
        return this.licenseByte;
    }

    public int getLicenseLen() {
        return this.licenseLen;
    }

    public String getIsvAppName() {
        return this.isvApp;
    }

    public String getAppInfo() {
        return this.appInfo;
    }

    public String getCollectorList() {
        return this.collectorList;
    }

    public int getOptInType() {
        return this.optInType;
    }

    public byte[] getIsvAppHash() {
        return this.isvAppHash;
    }

    public int getIsvAppHashLen() {
        return this.isvAppHashLen;
    }


    /**
     * Zero states that the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.isvApp);
        dest.writeString(this.appInfo);
        dest.writeString(this.collectorList);
        dest.writeInt(this.optInType);
        dest.writeByteArray(this.licenseByte);
        dest.writeInt(this.licenseLen);
        dest.writeByteArray(this.isvAppHash);
        dest.writeInt(this.isvAppHashLen);

    }
}
