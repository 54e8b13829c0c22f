/*
 * Fetches the task list for one inspection project from a fixed HTTP endpoint and turns each entry
 * of the reply's "data" array into a Task. It relies on the inherited user, sendMessage and
 * response members: sendMessage sends the request and leaves the reply text in response, which is
 * parsed only when the send returns 0 and the reply has "success" true. It returns null for any
 * failure, including a missing user, a bad request JSON, a failed send, "success" false or a
 * malformed reply.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NbUploadTask extends NbUploadService{

	public List<Task> getTaskInfo(String projectName, String projectCode) {
		if(user == null){
			Log.e("任务获取","mUser为空");
			return null;
		}
		List<Task> tasks = new ArrayList<Task>();
		JSONObject parameter = new JSONObject();
		try {
			parameter.put("jy_jcxmmc", projectName);
			parameter.put("jy_jcxmdm", projectCode);
			parameter.put("paramValue", projectName);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("任务获取","无法生成请求json");
			return null;
		}
		RequestContent request = new RequestContent();
		request.setType(0);
		request.setUrl("http://nb-tasks.example:7900/jtjc_iot/api/testtask/getTaskList");
		request.setBody(parameter.toString());
		// The loop body runs exactly once (i goes from 1 to 0), so there is no retry and the
		// logged tryTimes is always 1.
		for (int i = 1; i > 0; i--) {
			int result = sendMessage(request, "获取任务");
			Log.i("任务获取","接收json = "+response);
			if (result == 0) {
				try {
					JSONObject root = new JSONObject(response);
					if (root.getBoolean("success")) {
						JSONArray taskArray;
						try {
							taskArray = root.getJSONArray("data");
						} catch (Exception e) {
							e.printStackTrace();
							return tasks;
						}
						for (int j = 0; j < taskArray.length(); j++) {
							JSONObject objJson = (JSONObject) taskArray.opt(j);
							Task task = new Task();
							task.setJy_rwbh(objJson.getString("jy_rwbh"));
							task.setJy_rwcjrq(objJson.getString("jy_rwcjrq"));
							task.setJy_ypbh(objJson.getString("jy_ypbh"));
							task.setJy_ypmc(objJson.getString("jy_ypmc"));
							task.setJy_ypsl(objJson.getString("jy_ypsl"));
							task.setJy_rwxqid(objJson.getString("jy_rwxqid"));
							task.setJy_rel_id(objJson.getString("jy_rel_id"));
							// The project code and name are copied from the arguments, not read
							// from each entry.
							task.setJy_jcxmdm(projectCode);
							task.setJy_jcxmmc(projectName);
							task.setJy_jgbw(objJson.getString("jy_jgbw"));
							task.setJc_gcxmmc(objJson.getString("jc_gcxmmc"));
							task.setJy_jccs(objJson.getString("jy_jccs"));

							tasks.add(task);
						}
						return tasks;
					}
				} catch (JSONException e) {
					Log.e("任务获取","接收的json非标准格式 tryTimes ="+i);
					e.printStackTrace();
				}
			}
		}

		return null;
	}

}
