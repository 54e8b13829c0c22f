package cn.com.quavilia.rsmultipleserverupload.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.FailedFileActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FailedFileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;

import java.util.List;

/**
 * Each list screen binds a row of its data into its item layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

    /** A low-strain file of pile P9 from machine RS-1203 under serial number {@code serialNo}. */
    public static long saveFile(String serialNo) {
        FileInfo f = new FileInfo();
        f.setSerialNo(serialNo);
        f.setPileNo("P9");
        f.setMachineId("RS-1203");
        f.setFileName("P9.sss");
        f.setData(new byte[]{1, 2, 3});
        return FileInfoImpl.getInstance(RuntimeEnvironment.getApplication()).saveCommonFileInfo(f);
    }

    /** That file's record for server 本机 (a result-submitting server type), tested 2024-03-07, not uploaded yet. */
    public static void saveRecord(String serialNo, long fileId) {
        ServerInfo s = new ServerInfo();
        s.setFileId(fileId);
        s.setSerialNo(serialNo);
        s.setPileNo("P9");
        s.setMachinedId("RS-1203");
        s.setFileName("P9.sss");
        s.setFileType(2);
        s.setRegionName("本机");
        s.setServerType(Server.SERVER_TYPE_GJG);
        s.setIsUploaded(1);
        s.setTestTime("2024-03-07 10:00:00");
        s.setTestYear(2024);
        s.setTestMonth(3);
        s.setTestDay(7);
        s.setReceiveTime(System.currentTimeMillis());
        ServerInfoImpl.getInstance(RuntimeEnvironment.getApplication()).saveServerInfo(List.of(s));
    }

    /** Row {@code position} of the list {@code listId}, as the screen's own adapter draws it. */
    private static View row(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void failedFilesScreenShowsNameMachineAndReason() {
        FailedFileInfo f = new FailedFileInfo();
        f.setFilename("P7.sss");
        f.setMachineId("RS-1203");
        f.setReceiveTime(System.currentTimeMillis());
        f.setHaveShowed(FailedFileInfo.NO_SERVERS);
        FailedFileInfoImpl.getInstance(RuntimeEnvironment.getApplication()).insertOneRecorder(f);

        View row = row(Robolectric.buildActivity(FailedFileActivity.class).setup().get(), R.id.lv_failed_file_list, 0);
        assertEquals("1", text(row, R.id.img_failed_file_new));
        assertEquals("P7.sss", text(row, R.id.tv_failed_file_name));
        assertEquals("RS-1203", text(row, R.id.tv_failed_file_id));
        assertEquals("未选择服务器(NoServers)", text(row, R.id.tv_failed_file_time));
    }
}
