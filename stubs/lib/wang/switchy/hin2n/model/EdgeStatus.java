// Plain stand-in for the hin2n N2N VPN library (a VPN service over JNI that can't be had here): the edge's state.
package wang.switchy.hin2n.model;

public class EdgeStatus {

    public enum RunningStatus {
        CONNECTED, DISCONNECT, FAILED
    }
}
