/*
 * Fetches the list of sampling bills from the server and caches it in a static list shared by
 * every instance, then answers lookups, removals and type filters from that cache.
 * getOnsiteSamplingBills copies the credential body from VerificationTest.JSON and may add a
 * status field. It posts the request through sendMessage up to TRY_TIMES times and, on the first
 * true status, replaces the cache with each entry that parses. The static helpers only see what
 * the last successful fetch stored, less any entries removed since.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.doamin.OnsiteSamplingInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取待遇检测单列表
 * 当有静动测数据时，需要调用此方法，判定当前集合中是否存在此检测单
 * 若无此检测单，则需要同步获取
 */

public class GetOnsiteSamplingBills extends ZjjtBase {
    private final String requestName = "GetOnsiteSamplingBills";
    private int mTryTimes = 0;
    /**
     * Cleared only after a response with status true, so a failed fetch leaves the previous
     * entries in place.
     */
    private static List<OnsiteSamplingInfo> onsiteSamplingInfos = new ArrayList<>();
    /**
     * Rebuilt in full by getOnsiteSamplingInfosByTestType; it holds the same objects as the cache,
     * not copies.
     */
    public static List<OnsiteSamplingInfo> showList = new ArrayList<>();

    public enum SamplingStatus {
        TESTED, NOT_TEST, ALL
    }

    public void getOnsiteSamplingBills(SamplingStatus samplingStatus) {
        mTryTimes = 0;
        result = false;

        JSONObject json = null;
        try {
            json = new JSONObject(VerificationTest.JSON);
            // ALL has no case here, so its request carries only the org id and token; NOT_TEST
            // sends 0 and TESTED sends 1.
            switch (samplingStatus) {
                case NOT_TEST:
                    json.put("samplingSatus", 0);
                    break;
                case TESTED:
                    json.put("samplingSatus", 1);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        while (mTryTimes < TRY_TIMES) {
            try {
                result = sendMessage(requestName, json.toString());
                if (result == true) {
                    // The cache is cleared before the array is parsed; if resultData is not a JSON
                    // array, the JSONException is caught below, the cache stays empty and the
                    // attempt counts toward the retries.
                    onsiteSamplingInfos.clear();
                    JSONArray array = new JSONArray(resultData);
                    for (int i = 0; i < array.length(); i++) {
                        OnsiteSamplingInfo info = null;
                        try {
                            info = new OnsiteSamplingInfo(array.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed entry is skipped and the remaining entries are still
                            // loaded.
                            continue;
                        }
                        onsiteSamplingInfos.add(info);
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTryTimes++;
        }

        Log.i("获取未提交结果", "result:" + result + ",resultMessage:" + resultMessage + ",data:" + resultData);

    }

    /**
     * Linear scan by serial number; a null argument never matches, so it returns false.
     */
    public static boolean isExit(String serialNumber) {
        for (OnsiteSamplingInfo info : onsiteSamplingInfos) {
            if (info.SamplingSerialNumber.equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The iterator lets every matching entry be removed, including duplicates, without a
     * ConcurrentModificationException.
     */
    public static void remove(String serialNumber) {
        Iterator<OnsiteSamplingInfo> iterator = onsiteSamplingInfos.iterator();
        while (iterator.hasNext()) {
            OnsiteSamplingInfo info = iterator.next();
            if (info.SamplingSerialNumber.equals(serialNumber)) {
                iterator.remove();
            }
        }
    }

    /**
     * For example, testType 1 collects the entries whose StructureType maps to JY_TYPE; asking for
     * -1 collects entries with an unknown type.
     */
    public static void getOnsiteSamplingInfosByTestType(int testType) {
        showList.clear();
        for (OnsiteSamplingInfo info : onsiteSamplingInfos) {
            if (info.getType() == testType) {
                showList.add(info);
            }
        }
        if (testType == 1) {
            Log.i("静载报检单个数：", showList.size() + "");
        }
    }

    public static int getListSize() {
        return onsiteSamplingInfos.size();
    }
}
