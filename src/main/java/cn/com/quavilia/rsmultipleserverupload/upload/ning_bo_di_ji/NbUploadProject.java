/*
 * Fetches the list of test projects for the logged-in user and maps each entry of the data array
 * to a Project holding its id, code and name.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目类，上传请求类
 *
 */
public class NbUploadProject extends NbUploadService {

    /**
     * 获取工程项目列表
     * @return 工程项目列表
     */
    public List<Project> getProjectInfo() {
        // user is set only by a successful login, so without one no request is made and null is
        // returned.
        if (user == null) {
            return null;
        }
        List<Project> projList = new ArrayList<>();
        RequestContent rc = new RequestContent();
        // Type 2 sends the token header with no request body.
        rc.setType(2);
        rc.setUrl(mProjectIP);
        // 获取次数
        int count = 1;
        // count starts at 1, so the request is made once; null means the request, the success flag
        // or parsing failed, while an empty list means the server returned an empty data array.
        while (count > 0) {
            int result = sendMessage(rc, "获取项目");
            if (result == 0) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        if (jsonArray == null) {
                            return projList;
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A JSONException on any entry abandons the whole list and falls
                                // through to return null.
                                JSONObject objProj = (JSONObject) jsonArray.opt(i);

                                Project project = new Project();
                                project.setJy_jcdm_tid(objProj.getInt("jy_jcdm_tid"));
                                project.setJy_jcxmdm(objProj.getString("jy_jcxmdm"));
                                project.setJy_jcxmmc(objProj.getString("jy_jcxmmc"));

                                projList.add(project);
                            }
                            return projList;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            count--;
        }
        return null;
    }

}
