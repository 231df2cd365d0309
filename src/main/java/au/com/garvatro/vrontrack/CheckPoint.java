/*
 * Holds one checkpoint of a track (a name, a sequence number, latitude, longitude, time, distance
 * and elevation) and lets it be passed between Android components as a Parcelable. Fields are set
 * together by the value constructor or one at a time through the setters. writeToParcel and the
 * Parcel constructor flatten and rebuild them in one fixed order, and CREATOR calls that
 * constructor on the receiving side.
 */
package au.com.garvatro.vrontrack;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckPoint implements Parcelable {

    private String chkptName;
    private int chkptNum;
    private Double chkptLat;
    private Double chkptLon;
    private long chkptTime;
    private Double chkptDist;
    private Double chkptEle;

    // Constructor
    public CheckPoint(String chkptName, int chkptNum, Double chkptLat, Double chkptLon, long chkptTime, Double chkptDist, Double chkptEle) {

        this.chkptName = chkptName;
        this.chkptNum = chkptNum;
        this.chkptLat = chkptLat;
        this.chkptLon = chkptLon;
        this.chkptTime = chkptTime;
        this.chkptDist = chkptDist;
        this.chkptEle = chkptEle;

    }

    // Getters and Setters

    public String getChkPtName() {
        return chkptName;
    }

    public void setChkPtName(String chkptName) {
        this.chkptName = chkptName;
    }

    public int getChkPtNum() {
        return chkptNum;
    }

    public void setChkPtNum(int chkptNum) {
        this.chkptNum = chkptNum;
    }

    public Double getChkPtLat() {
        return chkptLat;
    }

    public void setChkPtLat(Double chkptLat) {
        this.chkptLat = chkptLat;
    }

    public Double getChkPtLon() {
        return chkptLon;
    }

    public void setChkPtLon(Double chkptLon) {
        this.chkptLon = chkptLon;
    }

    public long getChkPtTime() {
        return chkptTime;
    }

    public void setChkPtTime(long chkptTime) {
        this.chkptTime = chkptTime;
    }

    public Double getChkPtDist() {
        return chkptDist;
    }

    public void setChkPtDist(Double chkptDist) {
        this.chkptDist = chkptDist;
    }

    public Double getChkPtEle() {
        return chkptEle;
    }

    public void setChkPtEle(Double chkptEle) {
        this.chkptEle = chkptEle;
    }

    // This is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<CheckPoint> CREATOR = new Parcelable.Creator<CheckPoint>() {
        // Rebuilds a CheckPoint by handing the Parcel to the Parcel constructor, which reads the
        // fields back in write order.
        public CheckPoint createFromParcel(Parcel in) {
            return new CheckPoint(in);
        }

        // Gives Android a typed array of the requested size for unparcelling arrays of
        // checkpoints; its slots start as null.
        public CheckPoint[] newArray(int size) {
            return new CheckPoint[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the parcel format: name, number, lat, lon, time, distance,
        // elevation. The Parcel constructor must read in exactly this order, so adding a field
        // means changing both places together. The Double fields are unboxed and written as
        // primitive doubles.
        out.writeString(this.chkptName);
        out.writeInt(this.chkptNum);
        out.writeDouble(this.chkptLat);
        out.writeDouble(this.chkptLon);
        out.writeLong(this.chkptTime);
        out.writeDouble(this.chkptDist);
        out.writeDouble(this.chkptEle);

    }

    /**
     * Fields are read by position, so any mismatch with writeToParcel shifts every later value
     * rather than failing.
     */
    public CheckPoint(Parcel in){
        // Same order as in writeToParcel
        this.chkptName = in.readString();
        this.chkptNum = in.readInt();
        this.chkptLat = in.readDouble();
        this.chkptLon = in.readDouble();
        this.chkptTime = in.readLong();
        this.chkptDist = in.readDouble();
        this.chkptEle = in.readDouble();

    }
}
