package cn.com.quavilia.rsmultipleserverupload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDataType;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDcData;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsSbData;

/**
 * The dialogs and panels the screens inflate open from their layouts and are wired to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialogsTest {

    private static String ones(String rest, String... keys) {
        StringBuilder b = new StringBuilder("{");
        for (String k : keys) b.append('"').append(k).append("\":1,");
        return b.append(rest).append('}').toString();
    }

    private static ActivityController<RsDataShowActivity> showData(RsDataType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RsDataShowActivity.class).putExtra("rsDataType", type);
        return Robolectric.buildActivity(RsDataShowActivity.class, intent).setup().windowFocusChanged(true);
    }

    private static String dc(int high) {
        return "{\"BaseData\":" + ones("\"GpsIsValid\":false,\"IsHighStrainTest\":" + high, "MachineId", "SerialNo", "PileNo",
                "PileDiameter", "GpsLongitude", "GpsLatitude", "ConcreteStrength", "ShangGangZheng", "TestTime", "PileLength",
                "PileVelocity", "HammerWeight", "SectionArea", "Density", "LengthUnderSensor", "HammerDropHeight", "BottomArea",
                "SectionCircum", "LowFilter", "DepthIn", "Jc", "Vs") + ",\"Channels\":[]}";
    }

    @Test
    public void dataScreenPanelsMatchTheDataAndDriveTheView() throws Exception {
        StringBuilder nodes = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            nodes.append(i == 0 ? "" : ",").append(ones("\"Data\":[3,-5]", "Depth", "EllipsisTime", "Gain", "Frequency",
                    "FirstPeakValue", "FirstPeakTime"));
        }
        String section = ones("\"SampleLength\":2,\"NodesCount\":20,\"Nodes\":[" + nodes + "]", "SectionName", "TestMode",
                "TubeDistance", "Step", "ZeroTime", "SampleInterval", "XcHeight");
        RsDataShowActivity.rsSbData = new RsSbData("{\"BaseData\":" + ones("\"SectionCount\":1", "MachineId", "SerialNo",
                "PileNo", "TestTime", "PileLength", "PileDiameter", "ConcreteStrength", "TubeCount", "Step", "Angle",
                "GpsIsValid", "GpsLongitude", "GpsLatitude", "ShangGangZheng") + ",\"SectionData\":[" + section + "]}");
        ActivityController<RsDataShowActivity> c = showData(RsDataType.SB);
        View data = c.get().findViewById(R.id.rsDataShowView);
        assertEquals(20 * 50 + 110, data.getLayoutParams().height);
        c.get().findViewById(R.id.radioButtonYxt).performClick();
        assertEquals(20 * 10 + 170, data.getLayoutParams().height);
        c.destroy();

        RsDataShowActivity.rsDcData = new RsDcData(dc(0));
        c = showData(RsDataType.DC);
        assertNotNull(c.get().findViewById(R.id.checkBoxJF));
        c.destroy();

        RsDataShowActivity.rsDcData = new RsDcData(dc(1));
        c = showData(RsDataType.DC);
        assertNull(c.get().findViewById(R.id.checkBoxJF));
        assertNotNull(c.get().findViewById(R.id.checkBoxFX));
        c.destroy();
    }
}
