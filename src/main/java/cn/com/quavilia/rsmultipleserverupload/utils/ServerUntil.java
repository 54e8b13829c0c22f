/*
 * Stores pairs of left and right serial numbers as one JSON object with two index-aligned arrays,
 * LeftSerialNos and RightSerialNos, turns that string back into a list, and finds the right number
 * paired with a given left number.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.SerialRelation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUntil {
    //    将字符串转化为集合
    public static List<SerialRelation> HandleStringToSRList(String serverNos) {
        List<SerialRelation> list = new ArrayList<>();
        // Null, empty or unparsable input yields an empty list rather than null.
        if (serverNos == null || serverNos.length() == 0) {
            return list;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(serverNos);
        } catch (JSONException e) {
            e.printStackTrace();
            return list;
        }
        try {
            // Pairs are built by index: {"LeftSerialNos":["A","B"],"RightSerialNos":["X","Y"]}
            // gives A→X and B→Y. A missing key or a shorter right array throws, which is caught,
            // and the pairs built so far are returned.
            JSONArray leftD = jsonObject.getJSONArray("LeftSerialNos");
            JSONArray rightD = jsonObject.getJSONArray("RightSerialNos");
//            leftD 与 rightD的长度相等此处不进行判断了，因为不存在这种可能
            for (int i = 0; i < leftD.length(); i++) {
                SerialRelation serialRelation = new SerialRelation();
                serialRelation.LeftSerialNo = leftD.getString(i);
                serialRelation.RightSerialNo = rightD.getString(i);
                list.add(serialRelation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    //    将集合转化为字符串
    public static String HandleSRListToString(List<SerialRelation> serialRelations) {
        // Inverse of HandleStringToSRList; an empty list still yields both keys, each with an
        // empty array.
        JSONObject jsonObject = new JSONObject();
        JSONArray leftD = new JSONArray();
        JSONArray rightD = new JSONArray();
        for (int i = 0; i < serialRelations.size(); i++) {
            leftD.put(serialRelations.get(i).LeftSerialNo);
            rightD.put(serialRelations.get(i).RightSerialNo);
        }
        try {
            jsonObject.put("LeftSerialNos", leftD);
            jsonObject.put("RightSerialNos", rightD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 获取主流水号的非主流水号
     */
    public static String GetOppositeSerialNoByMainServerNo(String mainServerNo, String serverNoString) {
        Log.i("非主流水号", "开始获取流水号，参数mainServerNo：" + mainServerNo + ",参数serverNoString：" + serverNoString);
        if (mainServerNo == null) {
            return null;
        }
        // Returns the right number of the first pair whose left number equals mainServerNo, or
        // null when mainServerNo is null, no pair matches, or the string does not parse.
        List<SerialRelation> listRelation = HandleStringToSRList(serverNoString);
        Log.i("非主流水号", "将字符串变为集合后集合的大小" + listRelation.size());
        for (int i = 0; i < listRelation.size(); i++) {
            if (listRelation.get(i).LeftSerialNo.equals(mainServerNo)) {
                return listRelation.get(i).RightSerialNo;
            }
        }
        return null;
    }

}
