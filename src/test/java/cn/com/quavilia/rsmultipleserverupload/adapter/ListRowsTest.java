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
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;

/**
 * Each list screen binds a row of its data into its item layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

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
