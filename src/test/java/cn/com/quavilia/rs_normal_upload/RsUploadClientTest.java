package cn.com.quavilia.rs_normal_upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import app.comm.ConnectedThread;
import app.comm.instrument.InstrumentStandIn;
import app.comm.protocol.BluetoothManager;
import app.comm.protocol.ByteUtil;
import app.comm.protocol.GpsLocator;
import app.comm.protocol.Packet;
import app.comm.protocol.PacketBuffer;
import app.comm.protocol.SocketManager;
import cn.com.quavilia.rs_normal_upload.listener.GpsListener;
import cn.com.quavilia.rs_normal_upload.listener.RsConnectListener;
import cn.com.quavilia.rs_normal_upload.listener.RsReceivedListener;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * RsUploadClient driven with the calls HomeActivity makes, against the stand-in instrument; what
 * arrives goes to FileSave as HomeActivity's onFinished hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class RsUploadClientTest {
    /**
     * writeSss puts the low-strain file here, and JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These lists are written from the instrument thread, the client's threads and the main looper
     * while the test thread reads them, hence copy-on-write lists.
     */
    private final List<String> found = new CopyOnWriteArrayList<>(), connected = new CopyOnWriteArrayList<>(),
            errors = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {name, bytes, type} as onFinished got it, in arrival order; assertReceived
     * expects the .sss first and the .sbe second.
     */
    private final List<Object[]> files = new CopyOnWriteArrayList<>();
    private final List<Long> saved = new CopyOnWriteArrayList<>();
    /**
     * Set by onSuccess and passed to saveFile, so it is still "" for any file that arrives before
     * the connect report.
     */
    private String machineId = "";
    private RsUploadClient client;
    private FileSave fileSave;
    private InstrumentStandIn instrument;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        // Cleared before the client is built so that getInstance below builds one bound to this
        // test's application instead of returning one from an earlier test.
        forgetSingletons();
        HostSetting.host = "127.0.0.1:1"; // the client's time sync stays on this machine
        client = RsUploadClient.getInstance(app, "传输助手");
        Server server = new Server();
        server.RegionName = "本机";
        WebServiceUtil.mainServer = server;
        // Empties the stored file rows so the row count asserted later counts only this test's
        // files.
        FileInfoImpl.getInstance(app).delete();
        fileSave = FileSave.getInstance(app, new FileSave.OnFileSaveListener() {
            public void onSaveFailed(String fileName, String reason) { errors.add(reason); }
            public void onSaveSuccess(long fileId, String filename) { saved.add(fileId); }
        });
        client.setConnectListener(new RsConnectListener() {
            public void onLogMessage(String message) {}
            public void onSearchStart() {}
            // Recorded as type:machineId, for example 2:st08d-00a1 for a Wi-Fi find, which the
            // tests compare as text.
            public void onMachineFound(int type, String machineId) { found.add(type + ":" + machineId); }
            public void onSuccess(String id) {
                connected.add(id);
                machineId = id;
            }
            public void onFail(int failCode, String msg) { errors.add(msg); }
            public void onNormal(int normalCode, String msg) {}
        });
        client.setReceiveListener(new RsReceivedListener() {
            public void onStart(String name) {}
            public void onReceiving(int max, int current) {}
            // Every finished file is recorded and then saved, so saved grows by one per file
            // unless FileSave reports a failure into errors.
            public void onFinished(String name, byte[] bytes, byte type) {
                files.add(new Object[]{name, bytes, type});
                fileSave.saveFile(type, bytes, name, machineId);
            }
            public void onError(int status, String errorMsg) { errors.add(errorMsg); }
            public void onRsmReceived(int length, int dataType, String content) {}
        });
    }

    @After
    public void tearDown() throws Exception {
        // The client and the instrument are closed first and the statics cleared afterwards, so no
        // link or host setting carries into the next test.
        client.close();
        if (instrument != null) instrument.close();
        forgetSingletons();
        WebServiceUtil.mainServer = null;
        HostSetting.host = null;
    }

    /** The link's helpers are process-wide singletons; each test's application gets its own. */
    private static void forgetSingletons() throws Exception {
        RsUploadClient.instance = null;
        SocketManager.instance = null;
        // BluetoothManager and GpsLocator are reset by reflection, since their instance fields
        // need setAccessible, unlike the two assigned directly above.
        Field bt = BluetoothManager.class.getDeclaredField("instance");
        bt.setAccessible(true);
        bt.set(null, null);
        Field gps = GpsLocator.class.getDeclaredField("instance");
        gps.setAccessible(true);
        gps.set(null, null);
    }

    @Test
    public void wifiSearchFindsTheInstrumentConnectsAndReceivesAFileAndASoundTest() throws Exception {
        File sss = writeSss();
        instrument = new InstrumentStandIn("st08d-00a1");
        // search(2) is the Wi-Fi search, as the 2: prefix the test expects in found shows.
        client.search(2);
        // The instrument side runs on its own thread. announce lets the search find it, connect
        // opens the link once the client picks it and run sends the files. The loop then keeps the
        // link up until both files are saved or an error arrives.
        FutureTask<Void> session = start(() -> {
            instrument.announce("127.0.0.1");
            instrument.connect("127.0.0.1");
            instrument.run("RS-ST08D", sss);
            while (saved.size() < 2 && errors.isEmpty()) Thread.sleep(20);
            return null;
        });
        await(() -> !found.isEmpty());
        assertEquals("2:st08d-00a1", found.get(0));
        client.connectWifi("st08d-00a1");
        await(session::isDone);
        session.get();
        // The reported id is upper case while the announced one is lower case, so only connected
        // shows ST08D-00A1.
        assertEquals("[ST08D-00A1]", connected.toString());
        // Over Wi-Fi with RS-ST08D the .sbe must carry edition 7; the Bluetooth test expects 6 for
        // RS-ST01E.
        assertReceived(sss, (byte) 7);

        // Saving the first file a second time must fail with the duplicate message and leave
        // exactly the two rows from the session.
        fileSave.saveFile((byte) files.get(0)[2], (byte[]) files.get(0)[1], (String) files.get(0)[0], machineId); // received again
        assertEquals("[重复的文件]", errors.toString());
        assertEquals(2, FileInfoImpl.getInstance(RuntimeEnvironment.getApplication()).getAllFileInfoSimply().size());
    }

    @Test
    public void wifiConnectToAStoredMachineMatchesItsIdInAnyCase() throws Exception {
        instrument = new InstrumentStandIn("st08d-00a1");
        // The stored id is upper case and the announcement lower case. The test passes if announce
        // returns without throwing within await's 30 seconds, since get rethrows any failure.
        client.connect(2, "ST08D-00A1");
        FutureTask<Void> picked = start(() -> {
            instrument.announce("127.0.0.1");
            return null;
        });
        await(picked::isDone);
        picked.get();
    }

    @Test
    public void bluetoothSearchConnectsAndReceivesTheSameOverTheSocket() throws Exception {
        File sss = writeSss();
        instrument = new InstrumentStandIn("st01e-00b2");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("st01e-00b2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        client.search(1);
        // Runs what search posted to the main looper before the found broadcast is sent.
        idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, "st01e-00b2"));
        await(() -> !found.isEmpty());
        assertEquals("1:st01e-00b2", found.get(0));
        client.connectBlue("st01e-00b2");
        // Waits for both the Bluetooth link thread and the connect report; unlike Wi-Fi, the
        // reported id keeps the device name's lower case.
        await(() -> client.communicationThread instanceof ConnectedThread && !connected.isEmpty());
        assertEquals("[st01e-00b2]", connected.toString());
        BluetoothSocket socket = ((ConnectedThread) client.communicationThread).socket;
        // The instrument reads what the app writes to the shadow socket's output and feeds its
        // replies into the socket's input, so the same session runs over Bluetooth.
        instrument.use(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        FutureTask<Void> session = start(() -> {
            instrument.run("RS-ST01E", sss);
            while (saved.size() < 2 && errors.isEmpty()) Thread.sleep(20); // stays linked: the pipe breaks when its writer ends
            return null;
        });
        await(session::isDone);
        session.get();
        assertReceived(sss, (byte) 6);
    }

    @Test
    public void pagedSingleHammerFileKeepsEachPageAndAcksEachChunkAtItsOffset() throws Exception {
        byte[][] pages = {singleHammerPage(3), singleHammerPage(5)}; // same head and length
        // The chunk head is the file's path in GB2312, zero-padded to 72 bytes; the client names
        // the file K12.sss from it.
        byte[] head = Arrays.copyOf("D:\\DATA\\K12.sss".getBytes("GB2312"), 72);
        Method reply = InstrumentStandIn.class.getDeclaredMethod("reply", int.class, int.class, byte[].class);
        reply.setAccessible(true); // the stand-in's own framing and checks of the app's reply
        List<Integer> acks = new CopyOnWriteArrayList<>();
        instrument = new InstrumentStandIn("st08d-00a1");
        client.connect(2, "ST08D-00A1");
        FutureTask<Void> session = start(() -> {
            instrument.announce("127.0.0.1");
            instrument.connect("127.0.0.1");
            reply.invoke(instrument, 96, 'p', "RS-ST08D".getBytes("GB2312"));
            for (byte[] page : pages) {
                // Each page goes in CHUNK-sized pieces, each sent as the 72-byte head, the page
                // length, the piece's offset and the piece. The four acks from two pages show that
                // a 1974-byte page takes two pieces here.
                for (int off = 0; off < page.length; off += InstrumentStandIn.CHUNK) {
                    PacketBuffer chunk = new PacketBuffer();
                    chunk.writeBytes(head);
                    chunk.writeInt(page.length);
                    chunk.writeInt(off);
                    chunk.writeBytes(Arrays.copyOfRange(page, off, Math.min(page.length, off + InstrumentStandIn.CHUNK)));
                    // The int at byte 76 of each reply's data is collected in chunk order for the
                    // check below.
                    acks.add(ByteUtil.readInt(((Packet) reply.invoke(instrument, 68, 'q', chunk.toByteArray())).data, 76));
                }
            }
            reply.invoke(instrument, 67, 0x53, new byte[0]);
            while (files.isEmpty()) Thread.sleep(20);
            return null;
        });
        await(session::isDone);
        session.get();
        // For each page the first chunk is answered with 0 and the last with the page length 1974,
        // so the second page starts again from 0 rather than continuing.
        assertEquals("[0, 1974, 0, 1974]", acks.toString());
        // The expected merge is one 720-byte head plus each page's 1254-byte channel block (a
        // 54-byte head and 600 two-byte samples). That makes 720+2508 = 3228 bytes, with the
        // section count at 345 raised to 2.
        byte[] both = new byte[720 + 2 * 1254];
        System.arraycopy(pages[0], 0, both, 0, 1974);
        System.arraycopy(pages[1], 720, both, 1974, 1254);
        both[345] = 2;
        assertEquals("K12.sss", files.get(0)[0]);
        assertArrayEquals(both, (byte[]) files.get(0)[1]);
    }

    @Test
    public void gpsListenerSetAfterTheProviderIsEnabledIsToldItIsAvailable() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Switching the provider off and on, then idling, delivers the enable before any listener
        // is set.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        List<String> heard = new CopyOnWriteArrayList<>();
        client.setGpsListener(new GpsListener() {
            public void onNoGpsPermission() { heard.add("no permission"); }
            public void onNotSupportLocation() { heard.add("not supported"); }
            public void onGpsServiceAvailable() { heard.add("available"); }
            public void onGpsServiceDisable() { heard.add("disabled"); }
            public void onGps(double longitude, double latitude) { heard.add("fix"); }
        });
        // The listener set afterwards is told available at once, and nothing else.
        assertEquals("[available]", heard.toString());
    }

    /** One page of a paged single-hammer file: the .sss head, then a 54-byte channel head (as Machine.assemblePages takes it) and 600 samples. */
    private static byte[] singleHammerPage(int sample) {
        // 1974 bytes: a 720-byte head, a 54-byte channel head and 600 two-byte samples starting at
        // 774.
        byte[] d = new byte[720 + 54 + 1200];
        System.arraycopy("RS-V2.01(WP)".getBytes(), 0, d, 0, 12);
        d[345] = 1;
        // The sample count 600 sits at 728, byte 8 of the channel head.
        System.arraycopy(ByteUtil.shortToBytes((short) 600), 0, d, 728, 2);
        // Only the first byte of each sample is set, to sample*i cut to a byte. Pages built with 3
        // and 5 therefore differ in their data while their heads match.
        for (int i = 0; i < 600; i++) d[774 + 2 * i] = (byte) (sample * i);
        return d;
    }

    /**
     * The .sss arrives whole, the sound-wave test as an .sbe of the given edition that SbeDoc reads
     * back, and FileSave keeps both.
     */
    private void assertReceived(File sss, byte edition) throws Exception {
        // Neither the client nor FileSave may have reported a failure.
        assertEquals("[]", errors.toString());
        for (int i = 0; i < 2; i++) {
            // Each saved row's original data must equal the bytes onFinished received, in the same
            // order.
            FileInfo row = FileInfoImpl.getInstance(RuntimeEnvironment.getApplication()).getFileInfoByFileId(saved.get(i));
            assertArrayEquals((byte[]) files.get(i)[1], row.getData(FileInfo.DATA_TYPE_ORIGIN));
        }
        assertEquals("K12.sss", files.get(0)[0]);
        // The .sss must arrive byte for byte as written to disk, with type byte 'A'; the .sbe
        // comes with 'a'.
        assertArrayEquals(Files.readAllBytes(sss.toPath()), (byte[]) files.get(0)[1]);
        assertEquals((byte) 'A', files.get(0)[2]);
        assertEquals("一号桩.sbe", files.get(1)[0]);
        assertEquals((byte) 'a', files.get(1)[2]);
        // The .sbe is parsed back, and its fields must match the sound-wave test the instrument
        // sends.
        SbeDoc sbe = new SbeDoc((byte[]) files.get(1)[1]);
        assertEquals(edition, sbe.edition);
        assertEquals("一号桩|12.5|3|3|1200", sbe.pileNo + "|" + sbe.pileLength + "|" + sbe.tubeCount + "|"
                + sbe.secCount + "|" + sbe.pileDiameterHeight);
        assertEquals(30.6, sbe.gpsLatitude, 1e-9);
        SbeDoc.NodeData deepest = sbe.sections[0].nodes[0];
        assertEquals(4, sbe.sections[0].nodes.length);
        assertEquals("12000|800|190.0|512", deepest.depth + "|" + deepest.trl + "|" + deepest.time + "|" + deepest.wave.length);
    }

    /** A one-channel low-strain file of 1024 samples, so it goes in three chunks. */
    private File writeSss() throws Exception {
        // 2832 bytes: a 720-byte head, a 64-byte channel head and 1024 two-byte samples from 784.
        byte[] d = new byte[720 + 64 + 2048];
        System.arraycopy("RS-V2.01(WP)".getBytes("GB2312"), 0, d, 0, 12);
        System.arraycopy("K12".getBytes("GB2312"), 0, d, 148, 3);
        System.arraycopy(ByteUtil.shortToBytes((short) 30), 0, d, 164, 2);
        System.arraycopy(ByteUtil.shortToBytes((short) 2024), 0, d, 176, 2);
        d[178] = 5;
        d[182] = 6;
        System.arraycopy(ByteUtil.floatToBytes(12.5f), 0, d, 337, 4);
        System.arraycopy(ByteUtil.floatToBytes(3800f), 0, d, 341, 4);
        // One section, whose 1024-sample count sits at 728, byte 8 of its channel head, where
        // SwithDataUtil reads it.
        d[345] = 1;
        System.arraycopy(ByteUtil.floatToBytes(20f), 0, d, 724, 4);
        System.arraycopy(ByteUtil.shortToBytes((short) 1024), 0, d, 728, 2);
        // Samples vary (i*7 in each low byte), so a lost or reordered chunk would change the bytes
        // compared in assertReceived.
        for (int i = 0; i < 1024; i++) d[784 + 2 * i] = (byte) (i * 7);
        File f = tmp.newFile("K12.sss");
        Files.write(f.toPath(), d);
        return f;
    }

    private static FutureTask<Void> start(Callable<Void> work) {
        // Wrapping the work in a FutureTask lets get() rethrow, on the test thread, whatever the
        // worker thread threw.
        FutureTask<Void> task = new FutureTask<>(work);
        new Thread(task).start();
        return task;
    }

    private static void idle() {
        // Runs the tasks queued on Robolectric's main looper; broadcasts and posted callbacks wait
        // there until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 30 seconds and otherwise fails with timed out. Each round
        // idles the main looper so the awaited condition can come true.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
