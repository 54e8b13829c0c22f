// Plain stand-in for the hin2n N2N VPN library (a VPN service over JNI that can't be had here): EventBus event, posted when the edge failed to start.
package wang.switchy.hin2n.event;

public class ErrorEvent {
}
