// Plain stand-in for the hin2n N2N VPN library (a VPN service over JNI that can't be had here): the settings an edge
// is started with, handed to N2NService in a Bundle.
package wang.switchy.hin2n.model;

import android.os.Parcel;
import android.os.Parcelable;

public class N2NSettingInfo implements Parcelable {

    private final int version;
    private final String superNode;
    private final String ip;
    private final String community;
    private final String description;
    private String macAddr;

    public N2NSettingInfo(int version, String superNode, String ip, String community, String description) {
        this.version = version;
        this.superNode = superNode;
        this.ip = ip;
        this.community = community;
        this.description = description;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    /** An edge needs a supernode, its own address and a community to join. */
    public boolean isComplete() {
        return superNode != null && !superNode.isEmpty() && ip != null && !ip.isEmpty()
                && community != null && !community.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeString(superNode);
        dest.writeString(ip);
        dest.writeString(community);
        dest.writeString(description);
        dest.writeString(macAddr);
    }

    public static final Creator<N2NSettingInfo> CREATOR = new Creator<N2NSettingInfo>() {
        @Override
        public N2NSettingInfo createFromParcel(Parcel in) {
            N2NSettingInfo info = new N2NSettingInfo(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
            info.setMacAddr(in.readString());
            return info;
        }

        @Override
        public N2NSettingInfo[] newArray(int size) {
            return new N2NSettingInfo[size];
        }
    };
}
