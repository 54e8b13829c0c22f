/*
 * Runs a remote-control session. It brings up an n2n VPN edge through N2NService, then starts a
 * UDP heartbeat thread and a VNC client thread, draws the remote frames on a canvas, and turns
 * touches into remote mouse events. onCreate decodes the Base64 address constants into static
 * fields and schedules startVpn. That path leads to iniConnection, either directly when the edge
 * is already up or after EventBus delivers StartEvent. Every failure ends the activity through
 * setResultAndFinish with an "error" extra. The volatile mIsDestroying flag and the nulled
 * mHandler let both worker threads and the VNC callbacks stop reaching the activity once onDestroy
 * starts.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.RemoteDeviceUtil;
import cn.n2n.util.N2NInit;

import es.farfuteam.vncpp.model.ObserverCanvas;
import es.farfuteam.vncpp.model.VncBridgeJNI;
import es.farfuteam.vncpp.view.CanvasView;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import wang.switchy.hin2n.event.ErrorEvent;
import wang.switchy.hin2n.event.StartEvent;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.event.SupernodeDisconnectEvent;
import wang.switchy.hin2n.model.EdgeCmd;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.model.N2NSettingInfo;
import wang.switchy.hin2n.service.N2NService;

public class MonitorActivity extends Activity implements ObserverCanvas {

    private static final int REQUEST_CODE_VPN = 0x0001;

    private static final String TAG = "主机界面";

    private static final int APP_CLIENT_ID = 1;

    private static final int DEVICE_PORT = 5900;
    private static final String DEVICE_PASSWORD = "cjBja3NlYQ==";

    /**
     * Shared statically so getScreenSize can expose it; onCreate fills it, and updateIniFrame uses
     * it to fit the remote frame.
     */
    private static final Point mScreenSize = new Point();

    private CanvasView mCanvas;

    private ProgressBar mPbWaiting;

    private static String deviceIp;

    private static String n2NServer;
    private static String n2NIp;
    private static String n2NCommunity;
    /**
     * Baseline and latest sums of this UID's received plus sent bytes; getTrafficCount reports
     * their difference.
     */
    private static long mPrevTrafficCount = 0;
    private static long mCurrentTrafficCount = 0;
    private static int mMyUid;
    private static String devicePassword;
    private static final String DEVICE_IP = "MTAuMTAuMTAuMTA=";
    private static final String N2N_SERVER = "c3VwZXJub2RlLnJvY2tzZWEubmV0LmNuOjcyMDI=";
    private static final String N2N_IP = "MTAuMTAuMTAuMTI";
    private static final String N2N_COMMUNITY = "UlMtSllF";
    private volatile boolean mIsDestroying = false;
    private static final int MSG_VNC_UNKNOWN_ERROR = 1004;
    private static final int MSG_VNC_NOT_FOUND = 1003;
    private static final int MSG_VNC_NOT_RUNNING = 1002;
    private static final int MSG_VNC_BUSY = 1008;
    private static final int MSG_VNC_HIDE_PROGRESS_BAR = 1005;
    private static final int MSG_VNC_OUT_OF_MEMORY = 1006;
    private static final int MSG_VNC_FINISH = 1007;
    public static final int RESULT_FAIL = -1;
    private static final int MSG_MQTT_TIMEOUT = 1001;


    /**
     * Bound to the looper of the thread constructing the activity, so worker threads and native
     * callbacks use it to get back to that thread for UI changes and finish().
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // Messages can still be queued when teardown starts, so they are dropped here rather
            // than finishing or touching views of a dying activity.
            if (mIsDestroying) return;

            switch (msg.what) {

                case MSG_VNC_NOT_RUNNING:

                    Log.d(TAG, "DEVICE: vnc not running");

                    setResultAndFinish("主机端未开启远程控制功能！");
                    break;
                case MSG_VNC_BUSY:

                    Log.d(TAG, "DEVICE: vnc busy");

                    setResultAndFinish("目标设备现有的远程控制服务尚未断开，请稍后再次连接！");
                    break;
                case MSG_VNC_NOT_FOUND:

                    Log.d(TAG, "VNC: No server found ");

                    setResultAndFinish("无法连接目标设备的远程控制服务！");
                    break;
                case MSG_VNC_UNKNOWN_ERROR:

                    Log.d(TAG, "VNC: unknown error in connecting");

                    setResultAndFinish("连接目标设备时发生未知错误！");
                    break;
                case MSG_VNC_HIDE_PROGRESS_BAR:

                    // Runs on every redraw, but the visibility check makes the swap from spinner
                    // to canvas happen only on the first frame.
                    if (mPbWaiting.getVisibility() == View.VISIBLE) {
                        mPbWaiting.setVisibility(View.GONE);
                        mCanvas.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_VNC_OUT_OF_MEMORY:

                    Log.d(TAG, "VNC: out of memory");

                    setResultAndFinish("运行内存不足！");
                    break;
                // Sent by updateFinish with a 200 ms delay; it finishes without setting a result,
                // unlike the error cases.
                case MSG_VNC_FINISH:
                    finish();
                    break;
            }
        }
    };
    /**
     * Each is created at most once per activity by iniConnection and torn down in onDestroy.
     */
    private HeartThread mHeartThread = null;
    private StartConnectThread mConnectThread = null;
    private GestureDetector mGestureDetector;
    private String mDeviceId;

    public static Point getScreenSize() {
        return mScreenSize;
    }

    /**
     * Bytes used since onCreate. It stays 0 until updateRedraw refreshes the current count, for
     * example 1,000,000 at start and 1,250,000 after some frames gives 250,000.
     */
    public static long getTrafficCount() {
        return mCurrentTrafficCount - mPrevTrafficCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        // The constants hold Base64 text and are decoded once per onCreate into the statics used
        // by the threads and the VPN setup.
        deviceIp = RemoteDeviceUtil.decodeBase64(DEVICE_IP);
        devicePassword = "<device-password>";
        n2NServer = RemoteDeviceUtil.decodeBase64(N2N_SERVER);
        n2NIp = RemoteDeviceUtil.decodeBase64(N2N_IP);
        n2NCommunity = "RS-ST06S";

        Intent intent = getIntent();
        // The "machineId" extra is later handed to N2NSettingInfo as the edge's description.
        String deviceId = intent.getStringExtra("machineId");

        mDeviceId = deviceId;

        mPbWaiting = findViewById(R.id.pbWaiting);
        mCanvas = findViewById(R.id.vwCanvas);
        mGestureDetector = new GestureDetector(this, new MonitorGestureListener());


        Display display = getWindowManager().getDefaultDisplay();
        // Uses the default display size, so the frame is fitted to the whole screen rather than to
        // the canvas view.
        display.getSize(mScreenSize);

        // Guarded because registering the same subscriber twice with EventBus throws.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Delays the VPN start by 200 ms instead of running it inside onCreate; the posted task is
        // dropped if onDestroy clears the handler first.
        mHandler.postDelayed(this::startVpn, 200);

        mMyUid = android.os.Process.myUid();
        // If TrafficStats reports UNSUPPORTED (-1) for both, the sum is negative, so the > 0 check
        // in updateRedraw leaves the counter untouched.
        mPrevTrafficCount = TrafficStats.getUidRxBytes(mMyUid) + TrafficStats.getUidTxBytes(mMyUid); // 开启计流
        mCurrentTrafficCount = mPrevTrafficCount;
    }

    protected void onDestroy() {

        Log.d(TAG, "onDestroy");

        // Set first so that every callback, handler message and worker-thread check from here on
        // sees the activity as going away.
        mIsDestroying = true;
        mHandler.removeCallbacksAndMessages(null);
        Thread.yield();
        // Nulling the handler makes sendToActivity and the observer callbacks skip sending instead
        // of posting to a dead activity.
        mHandler = null;

        if (null != N2NService.INSTANCE) {
            N2NService.INSTANCE.stop(null);
        }

        if (mHeartThread != null) {
            try {
                // Interrupt wakes the heartbeat loop from its sleeps, and quit closes the socket
                // so a blocked send fails; either path ends the thread and releases its wake lock.
                mHeartThread.interrupt();
                mHeartThread.quit();
                mHeartThread.join(100);
            } catch (Exception ignored) {
            }
            mHeartThread = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Waits at most 100 ms. If the thread is still inside startConnect, it sees mIsDestroying
        // afterwards and frees the bridge itself.
        if (mConnectThread != null) {
            if (mConnectThread.isAlive()) {
                try {
                    mConnectThread.interrupt();
                    mConnectThread.join(100);
                } catch (Exception ignored) {
                }
            }
            // Covers a thread that returned after ALLOK, or one interrupted during its initial
            // sleep; both leave vnc set, so the native session is freed here.
            if (!mConnectThread.isAlive() && mConnectThread.vnc != null) {

                Log.d(TAG, "VNC: delete object (destroy on running)");

                mConnectThread.vnc.finishVnc();
                mConnectThread.vnc = null;
            }
            mConnectThread = null;
        }

        super.onDestroy();
    }

    /**
     * Ignored during teardown so a late error cannot replace the result or call finish twice.
     */
    private void setResultAndFinish(String errorString) {

        if (!mIsDestroying) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("error", errorString);
            setResult(RESULT_FAIL, returnIntent);
            finish();
        }
    }

    /**
     * Loads the native n2n library, then either reuses a running edge or asks for VPN consent
     * before starting the service.
     */
    private void startVpn() {

        N2NInit.loadLib();

        EdgeStatus.RunningStatus status;

        if (null == N2NService.INSTANCE) {
            status = EdgeStatus.RunningStatus.DISCONNECT;
        } else {
            status = N2NService.INSTANCE.getCurrentStatus();
        }

        // Any state other than DISCONNECT or FAILED counts as usable, so the VNC and heartbeat
        // threads start without restarting the VPN.
        if (N2NService.INSTANCE != null &&
                status != EdgeStatus.RunningStatus.DISCONNECT &&
                status != EdgeStatus.RunningStatus.FAILED) {

            Log.d(TAG, "VPN: already connected");

            iniConnection();

        } else {
            // prepare returns null when consent was already given, so the consent result is
            // simulated with RESULT_OK to share the start path.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_VPN);
            } else {
                onActivityResult(REQUEST_CODE_VPN, Activity.RESULT_OK, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result for the VPN request, such as the user refusing consent, ends the
        // activity with an error.
        if (requestCode == REQUEST_CODE_VPN && resultCode == Activity.RESULT_OK) {

            Bundle bundle = new Bundle();
            N2NSettingInfo n2NSettingInfo = new N2NSettingInfo(
                    2, n2NServer, n2NIp, n2NCommunity, mDeviceId);
            // A fresh random MAC is set on each start of the edge.
            n2NSettingInfo.setMacAddr(EdgeCmd.getRandomMac());
            bundle.putParcelable("n2nSettingInfo", n2NSettingInfo);

            Intent intent = new Intent(this, N2NService.class);
            intent.putExtra("Setting", bundle);

            Log.d(TAG, "VPN: start connect ......");
            // The service reports back through EventBus: StartEvent on success, ErrorEvent,
            // StopEvent or SupernodeDisconnectEvent on failure.
            Log.d(TAG, startService(intent).toString());
        } else if (requestCode == REQUEST_CODE_VPN) {
            setResultAndFinish("连接 VPN 服务失败！");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorEvent(ErrorEvent event) {
        Log.e(TAG, "VPN: onErrorEvent");
        setResultAndFinish("连接 VPN 服务失败！");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onN2NDisconnected(StopEvent event) {
        Log.d(TAG, "VPN: connect FAIL");
        setResultAndFinish("连接 VPN 服务失败！");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSuperNodeDisconnected(SupernodeDisconnectEvent event) {
        Log.d(TAG, "VPN: superNode Disconnect");

        setResultAndFinish("与 VPN 服务器连接断开！");
    }

    /**
     * Either this event or the already-connected branch of startVpn may call iniConnection; its
     * null checks keep each thread single.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onN2NConnected(StartEvent event) {
        Log.d(TAG, "VPN: connect SUCCESS");
        iniConnection();
    }

    /**
     * A partial wake lock keeps the CPU running so heartbeats continue while the screen is off; it
     * returns null when no PowerManager is available.
     */
    private PowerManager.WakeLock createWakeLock(Context context, String tagName) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, tagName);
            wakeLock.acquire();
            return wakeLock;
        }
        return null;
    }

    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Synchronized, so a StartEvent and the direct call from startVpn cannot both create threads.
     */
    private synchronized void iniConnection() {

        if (mHeartThread == null && !mIsDestroying) {
            mHeartThread = new HeartThread();
            mHeartThread.start();
        }

        if (mConnectThread == null && !mIsDestroying) {
            mConnectThread = new StartConnectThread(this);
            mConnectThread.start();
        }
    }

    /**
     * Observer callback after the bridge updates the frame: it hides the spinner, refreshes the
     * traffic count, and repaints the canvas.
     */
    public void updateRedraw() {

        Log.d(TAG, "VNC: updateRedraw");

        if (!mIsDestroying) {
            Handler handler = mHandler;
            if (handler != null) handler.sendEmptyMessage(MSG_VNC_HIDE_PROGRESS_BAR);
            // Skips refreshing when the baseline was not positive, so getTrafficCount keeps
            // reporting 0 when traffic stats were unavailable.
            if (mPrevTrafficCount > 0) {
                mCurrentTrafficCount = TrafficStats.getUidRxBytes(mMyUid) + TrafficStats.getUidTxBytes(mMyUid);
            }
            mCanvas.reDraw();
        }
    }

    /**
     * Fits the frame inside the screen while keeping its aspect ratio, then centres it. For a
     * 1080x1920 screen and an 800x600 frame, the ratios are 1.35 and 3.2, so the scale is 1.35.
     * The scaled frame is 1080x810, giving offsetX 0 and offsetY (1920-810)/2 = 555.
     */
    public void updateIniFrame(short[] frame, int left, int top, int colorSize, int frameWidth, int frameHeight) {

        Log.d(TAG, "VNC: updateIniFrame");

        if (!mIsDestroying) {
            float scaleRatio = Math.min(
                    (float) mScreenSize.x / (float) frameWidth,
                    (float) mScreenSize.y / (float) frameHeight);
            mCanvas.setScale(scaleRatio);
            int offsetX = (mScreenSize.x - (int) (frameWidth * scaleRatio)) / 2;
            int offsetY = (mScreenSize.y - (int) (frameHeight * scaleRatio)) / 2;
            mCanvas.initCanvas(frame, offsetX, offsetY, frameWidth, frameHeight);
        }
    }

    /**
     * The remote side ended the session; the activity finishes 200 ms later through
     * MSG_VNC_FINISH.
     */
    public void updateFinish() {

        Log.d(TAG, "VNC: updateFinish");

        if (!mIsDestroying) {
            Handler handler = mHandler;
            if (handler != null) handler.sendEmptyMessageDelayed(MSG_VNC_FINISH, 200);
        }
    }

    /**
     * The bridge asks for the password through this callback; it returns the value set in
     * onCreate.
     */
    public String updatePass() {

        Log.d(TAG, "VNC: updatePassword");

        return devicePassword;
    }

    @Override
    public void updateOutOfMemory() {

        Log.d(TAG, "VNC: updateOutOfMemory");

        if (!mIsDestroying) {
            Handler handler = mHandler;
            if (handler != null) handler.sendEmptyMessage(MSG_VNC_OUT_OF_MEMORY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Screen coordinates are mapped back to frame pixels by subtracting the canvas image
        // offset and dividing by its scale. For example, with scale 1.35 and top 555, a y of 690
        // becomes 100.
        if (super.onTouchEvent(event)) {
            return true;
        }

        if (null != mGestureDetector) {
            mGestureDetector.onTouchEvent(event);

            // Releases the button when the finger lifts, ending a drag that onScroll pressed.
            // Points left of or above the image are ignored, but no right or bottom bound is
            // checked here.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                float xPos = (event.getX() - mCanvas.getImageLeft()) / mCanvas.getScale();
                float yPos = (event.getY() - mCanvas.getImageTop()) / mCanvas.getScale();
                if (xPos < 0 || yPos < 0) {
                    return true;
                }
                if (mConnectThread != null && mConnectThread.vnc != null) {
                    mConnectThread.vnc.sendMouseEvent((int) xPos, (int) yPos, VncBridgeJNI.MouseEvent.leftUp);
                }
            }
        }

        return true;
    }

    private class MonitorGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * A tap sends a press and release at one point, but only inside the image bounds and only
         * once the VNC bridge exists; the ripple uses screen coordinates.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float xPos = (e.getX() - mCanvas.getImageLeft()) / mCanvas.getScale();
            float yPos = (e.getY() - mCanvas.getImageTop()) / mCanvas.getScale();
            if (xPos >= 0 && xPos <= mCanvas.getImageWidth()
                    && yPos >= 0 && yPos <= mCanvas.getImageHeight()
                    && mConnectThread != null && mConnectThread.vnc != null) {
                mConnectThread.vnc.sendMouseEvent((int) xPos, (int) yPos, VncBridgeJNI.MouseEvent.leftDown);
                mConnectThread.vnc.sendMouseEvent((int) xPos, (int) yPos, VncBridgeJNI.MouseEvent.leftUp);
                mCanvas.animateRipple((int) e.getX(), (int) e.getY());
            }
            return true;
        }

        /**
         * Every scroll step resends a left-button press at the current finger position, so the
         * remote side sees a drag; onTouchEvent sends the matching release.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            float xPos = (e2.getX() - mCanvas.getImageLeft()) / mCanvas.getScale();
            float yPos = (e2.getY() - mCanvas.getImageTop()) / mCanvas.getScale();
            if (xPos < 0 || yPos < 0) {
                return true;
            }
            if (mConnectThread != null && mConnectThread.vnc != null) {
                mConnectThread.vnc.sendMouseEvent((int) xPos, (int) yPos, VncBridgeJNI.MouseEvent.leftDown);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    }

    /**
     * Sends a Base64-encoded JSON heartbeat to the device over UDP every 1.5 s, until the thread
     * is interrupted.
     */
    private class HeartThread extends Thread {

        /**
         * 10000 above the VNC port, so 15900.
         */
        private static final int mPort = DEVICE_PORT + 10000;
        private DatagramSocket mUdpSocket;

        @Override
        public void run() {
            DatagramPacket packageHeartBeat;
            JSONObject heart = new JSONObject();

            Log.d(TAG, "VPN: HeartThread start");

            try {
                heart.put("Ip", n2NIp);
                heart.put("ClientId", (int) APP_CLIENT_ID);
            } catch (Exception ignored) {
            }
            // Encoded once; the same packet is resent on every loop.
            byte[] temp = RemoteDeviceUtil.encodeBase64(heart.toString()).getBytes();
            packageHeartBeat = new DatagramPacket(temp, temp.length);

            try {
                // HostSetting.apply maps the device address first. A failed lookup is ignored here
                // and shows up later as a failing send.
                packageHeartBeat.setSocketAddress(new InetSocketAddress(
                        InetAddress.getByName(HostSetting.apply(deviceIp)), mPort));
            } catch (Exception ignored) {
            }

            PowerManager.WakeLock wl = createWakeLock(MonitorActivity.this,
                    "MonitorActivity.HeartThread");
            // Keep sending heartbeats; on socket failure reopen it unless interrupted
            while (true) {
                try {

                    // Polls once a second while the network is down; an interrupt here ends the
                    // thread through the InterruptedException handler.
                    while (!RemoteDeviceUtil.isNetworkAvailable(MonitorActivity.this)) {
                        Thread.sleep(1000);
                    }

                    mUdpSocket = new DatagramSocket();

                    // Only a close by quit or an error leaves this loop; after a plain close, the
                    // thrown Exception sends control to the reconnect handler.
                    while (!mUdpSocket.isClosed()) {

                        Log.d(TAG, "VPN: send a heartPackage");

                        mUdpSocket.send(packageHeartBeat);
                        Thread.sleep(1500);
                    }

                    throw new Exception();
                } catch (InterruptedException ignored) {

                    Log.d(TAG, "VPN: HeartThread finished");

                    releaseWakeLock(wl);
                    return;
                } catch (Exception ignored) {

                    // Closes the socket before deciding whether to reconnect, so no socket from a
                    // failed round stays open.
                    try {
                        mUdpSocket.close();
                    } catch (Exception ignored1) {
                    }

                    // Exits only if interrupted; otherwise the outer loop waits for the network
                    // and opens a new socket.
                    if (isInterrupted()) {

                        Log.d(TAG, "VPN: HeartThread finished");

                        releaseWakeLock(wl);
                        return;
                    }
                }
            }
        }

        /**
         * Closes the socket from another thread so a pending or next send fails; it does nothing
         * harmful if the socket was never created.
         */
        public void quit() {
            try {
                mUdpSocket.close();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Static and holding only a weak reference, so a pending connect does not keep the finished
     * activity reachable through the thread.
     */
    private static class StartConnectThread extends Thread {

        /**
         * Public so the activity can send input and free the native session; null means the
         * session is gone or was never opened.
         */
        public VncBridgeJNI vnc;

        private final WeakReference<MonitorActivity> mWeakReference;

        public StartConnectThread(MonitorActivity activity) {

            mWeakReference = new WeakReference<>(activity);

            Log.d(TAG, "VNC: new object");

            vnc = new VncBridgeJNI();
            // The activity becomes the observer before connecting, so frame, password and finish
            // callbacks can reach it during startConnect.
            vnc.addObserver(activity);
        }

        /**
         * Drops the message when the activity is collected or its handler was nulled in onDestroy.
         */
        private void sendToActivity(int what) {
            MonitorActivity activity = mWeakReference.get();
            Handler handler = activity != null ? activity.mHandler : null;
            if (handler != null) {
                handler.sendEmptyMessage(what);
            }
        }

        @Override
        public void run() {

            // Waits 1 s before connecting. If interrupted here it returns at once and leaves vnc
            // set for onDestroy to free.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            VncBridgeJNI.ConnectionError client_status;

            // Checked both before and after the blocking connect, since the activity may be
            // destroyed during either wait.
            if ((mWeakReference.get() == null || mWeakReference.get().mIsDestroying)) {

                Log.d(TAG, "VNC: delete object (cancel before connect)");

                vnc.finishVnc();
                vnc = null;
                return;
            }

            Log.d(TAG, "VNC: start connect ......");

            // Blocks until the connection succeeds or fails; on success the session keeps running
            // in the bridge after this thread ends.
            client_status = vnc.startConnect(HostSetting.apply(deviceIp), DEVICE_PORT, devicePassword, true);

            if (mWeakReference.get() == null || mWeakReference.get().mIsDestroying) {

                Log.d(TAG, "VNC: delete object (cancel after connect)");

                vnc.finishVnc();
                vnc = null;
                return;

            } else if (client_status == VncBridgeJNI.ConnectionError.ALLOK) {

                // Keeps vnc alive for touch input; onDestroy frees it later.
                Log.d(TAG, "VNC: connect SUCCESS");

                return;

            } else if (client_status == VncBridgeJNI.ConnectionError.NoServerFound) {

                // Only NoServerFound gets its own message; every other failure is reported as
                // unknown.
                sendToActivity(MSG_VNC_NOT_FOUND);
            } else {

                sendToActivity(MSG_VNC_UNKNOWN_ERROR);
            }

            // Reached only on a failed connect; the bridge is freed here because no session exists
            // to keep.
            Log.d(TAG, "VNC: delete object (connect fail)");

            vnc.finishVnc();
            vnc = null;
        }
    }
}
