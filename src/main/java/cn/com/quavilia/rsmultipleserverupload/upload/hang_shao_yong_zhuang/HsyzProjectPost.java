/*
 * Queries the server's list of commissioned test tasks for a test type and marks a chosen task as
 * used. Both are POST requests with their parameters in the URL and no body. Each method builds
 * its URL, calls the inherited sendMessage, then parses the JSON kept in the inherited response
 * field, so a call must finish reading response before another request replaces it.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.HsyzProject;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HsyzProjectPost extends HsyzService {
    private static final int TEST_TYPE_ID_STRUCT = 1;
    public static final int TEST_TYPE_ID_PILE = 2;

    public static final String TEST_TYPE_DYB = "低应变试验";

    public HsyzProjectPost(Server server) {
        super(server);
    }

    /**
     * Returns the list of projects, an empty list when data has no elements, or null when the
     * request fails, the code is not 200 or any expected key is missing. A missing field in one
     * item discards the whole list rather than skipping that item.
     */
    public List<HsyzProject> getProjects(int typeId, String type) {
        StringBuilder fURL = new StringBuilder();
        fURL.append(server.ServerIP);
        fURL.append(":");
        fURL.append(server.ServerPort);
        fURL.append(IP_NAME_PROJECT);
        // IP_NAME_PROJECT already carries a '?' query, so further parameters are joined with '&'.
        // typeId and type are appended without URL encoding.
        fURL.append("&");
        // 试验类型ID
        fURL.append("sytypeid=").append(typeId).append("&");
        // 试验类型
        fURL.append("sytype=").append(type);
        int ret = sendMessage(fURL.toString(), null, "POST", MessageType.HANDLE_PROJECTS);
        if (ret != 0) {
            return null;
        }
        try {
            // sendMessage has already required code 200 for this message type; the body is parsed
            // again here to reach the data array.
            JSONObject response = new JSONObject(this.response);
            // 响应消息编码
            int code = response.getInt("code");
            if (code != 200) {
                return null;
            }
            // 响应消息数据
            JSONArray data = response.getJSONArray("data");
            Log.i("HsyzProjectPost", data.toString());
            List<HsyzProject> projects = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                // Each element must be a JSON object holding all seven string keys read below.
                JSONObject item = (JSONObject) data.opt(i);
                HsyzProject project = new HsyzProject();
                project.sgbwName = item.getString("sgbwName");
                project.sydate = item.getString("sydate");
                project.departname = item.getString("departname");
                project.SYLX = item.getString("SYLX");
                project.createTime = item.getString("createTime");
                project.projectName = item.getString("projectName");
                project.rwdno = item.getString("rwdno");
                projects.add(project);
            }
            return projects;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the request succeeds and the server answers code 200; the id goes
     * into the query unencoded.
     */
    public boolean submitProject(String projectId) {
        StringBuilder fURL = new StringBuilder();
        fURL.append(server.ServerIP);
        fURL.append(":");
        fURL.append(server.ServerPort);
        fURL.append(IP_PROJECT_SUBMIT);
        // 项目ID
        fURL.append("&");
        fURL.append("id=").append(projectId);
        int ret = sendMessage(fURL.toString(), null, "POST", MessageType.HANDLE_PROJECTS);
        if (ret != 0) {
            return false;
        }
        try {
            JSONObject response = new JSONObject(this.response);
            // 响应消息编码
            int code = response.getInt("code");
            return (code == 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
