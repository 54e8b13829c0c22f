// Plain stand-in for the hin2n N2N VPN service (an N2N edge over JNI that can't be had here). It opens no tunnel:
// it takes the settings it is started with and posts the events a real edge posts (StartEvent when up, ErrorEvent
// when it can't start, StopEvent when stopped), so that its callers run.
package wang.switchy.hin2n.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import wang.switchy.hin2n.event.ErrorEvent;
import wang.switchy.hin2n.event.StartEvent;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.model.N2NSettingInfo;

public class N2NService extends VpnService {

    public static N2NService INSTANCE;

    private EdgeStatus.RunningStatus mStatus = EdgeStatus.RunningStatus.DISCONNECT;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle setting = intent == null ? null : intent.getBundleExtra("Setting");
        if (setting != null) {
            setting.setClassLoader(N2NSettingInfo.class.getClassLoader());
        }
        N2NSettingInfo info = setting == null ? null : (N2NSettingInfo) setting.getParcelable("n2nSettingInfo");
        if (info == null || !info.isComplete()) {
            mStatus = EdgeStatus.RunningStatus.FAILED;
            EventBus.getDefault().post(new ErrorEvent());
            return START_NOT_STICKY;
        }
        Log.d("N2NService", "stand-in edge up, no tunnel opened");
        mStatus = EdgeStatus.RunningStatus.CONNECTED;
        EventBus.getDefault().post(new StartEvent());
        return START_NOT_STICKY;
    }

    public EdgeStatus.RunningStatus getCurrentStatus() {
        return mStatus;
    }

    /** Stops the edge and the service, then runs onStopped if one is given. */
    public void stop(Runnable onStopped) {
        mStatus = EdgeStatus.RunningStatus.DISCONNECT;
        EventBus.getDefault().post(new StopEvent());
        stopSelf();
        if (onStopped != null) {
            onStopped.run();
        }
    }

    @Override
    public void onDestroy() {
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }
}
