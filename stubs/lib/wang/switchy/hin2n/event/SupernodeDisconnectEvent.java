// Plain stand-in for the hin2n N2N VPN library (a VPN service over JNI that can't be had here): EventBus event for a
// lost supernode link. The stand-in service keeps no supernode link, so nothing posts it here.
package wang.switchy.hin2n.event;

public class SupernodeDisconnectEvent {
}
