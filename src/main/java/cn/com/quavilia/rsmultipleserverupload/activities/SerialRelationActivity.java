/*
 * Edits the serial-number relation list of one additional server, chosen by the "index" extra,
 * against the main server held in WebServiceUtil. initViews parses that server's SerialNoRelation
 * string into SerialRelation objects through ServerUntil and shows them in the list. Adding and
 * deleting rows change only that in-memory list. shutdown and doKeyBack write the list back as a
 * string into the same shared server object, then set result code 100 and finish.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.AddedRealationAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.SerialRelation;
import cn.com.quavilia.rsmultipleserverupload.utils.ServerUntil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.List;

public class SerialRelationActivity extends BaseActivity {
	
	private TextView tv_server_relation_main_server,tv_server_relation_adjunctive_server;
	private ListView lv_server_relation_list;
	private EditText et_server_relation_main_server,et_server_relation_adjunctive_server;
	/**
	 * Stays null when the additional server at index is null. Otherwise it is the list the adapter
	 * wraps, so edits followed by notifyDataSetChanged appear on screen.
	 */
	private List<SerialRelation> srList = null;
	private AddedRealationAdapter mAddedRealtionAdapter = null;
	/**
	 * Position in WebServiceUtil.additionalServers; it must lie within that list's range, because
	 * every get(index) call depends on it.
	 */
	private int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relation_add);
		index = getIntent().getIntExtra("index", 0);
		findViews();
		initViews();
	}

	@Override
	public void findViews() {
		tv_server_relation_main_server = (TextView) findViewById(R.id.tv_server_relation_main_server);
		tv_server_relation_adjunctive_server = (TextView) findViewById(R.id.tv_server_relation_adjunctive_server);
		lv_server_relation_list = (ListView) findViewById(R.id.lv_server_relation_list);
		// A long press opens a one-item delete dialog; position is captured as final, so the
		// dialog removes the row that was pressed.
		lv_server_relation_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SerialRelationActivity.this);
		        builder.setItems(new String[] { "删除" },
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which)
		            {
		                srList.remove(position);
		                if(mAddedRealtionAdapter != null){
		                	mAddedRealtionAdapter.notifyDataSetChanged();
		                }
		            }
		        });
		        builder.setCancelable(true);
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();
				return false;
			}
		});
		et_server_relation_main_server = (EditText) findViewById(R.id.et_server_relation_main_server);
		et_server_relation_adjunctive_server = (EditText) findViewById(R.id.et_server_relation_adjunctive_server);
	}

	@Override
	public void initViews() {
		// A missing main server only shows a toast; the additional-server part below still loads.
		if(WebServiceUtil.mainServer != null){
			tv_server_relation_main_server.setText(WebServiceUtil.mainServer.RegionName);
		}else{
			Toast.makeText(SerialRelationActivity.this, "无主服务器，请返回设置", Toast.LENGTH_SHORT).show();
		}
		if(WebServiceUtil.additionalServers.get(index) != null){
			tv_server_relation_adjunctive_server.setText(WebServiceUtil.additionalServers.get(index).RegionName);
			// Converts the stored relation string into editable objects; the reverse conversion
			// happens when the screen is left.
			srList = ServerUntil.HandleStringToSRList(WebServiceUtil.additionalServers.get(index).SerialNoRelation);
			mAddedRealtionAdapter = new AddedRealationAdapter(SerialRelationActivity.this, srList);
			lv_server_relation_list.setAdapter(mAddedRealtionAdapter);
		}else{
			Toast.makeText(SerialRelationActivity.this, "附加服务器为空，请返回设置", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 返回按钮监听
	 * */
	public void shutdown(View view){
		Intent intent = new Intent(SerialRelationActivity.this, ServerConfigActivity.class);
		if(WebServiceUtil.additionalServers.get(index) != null){
			// Writes the edited list back into the shared server object before finishing, because
			// the result intent carries no extras and the caller must read the change from
			// WebServiceUtil.
			WebServiceUtil.additionalServers.get(index).SerialNoRelation = ServerUntil.HandleSRListToString(srList);
		}
		setResult(100, intent);
		// Applies the slide-back animation for the transition away from this screen.
		overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
		finish();
	}

	@Override
	public void doKeyBack() {
		// The back key repeats the same write-back and result steps as shutdown.
		Intent intent = new Intent(SerialRelationActivity.this, ServerConfigActivity.class);
		if(WebServiceUtil.additionalServers.get(index) != null){
			WebServiceUtil.additionalServers.get(index).SerialNoRelation = ServerUntil.HandleSRListToString(srList);
		}
		setResult(100, intent);
		overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
		finish();
	}

	/**
	 * 添加确认监听
	 * */
	public void addSureRelation(View view){
		// Guards the steps below, because srList and the adapter are never set up when there is no
		// additional server.
		if(WebServiceUtil.additionalServers.get(index) == null){
			Toast.makeText(SerialRelationActivity.this, "附加服务器为空，请返回设置", Toast.LENGTH_SHORT).show();
			return;
		}
		String mainSerialNoStr = et_server_relation_main_server.getText().toString();
		String adjunctiveSerialNoStr = et_server_relation_adjunctive_server.getText().toString();
		// Rejects only the case where both fields are empty. For example, main "A12" with an empty
		// adjunctive number is accepted.
		if(mainSerialNoStr.equals("")&&adjunctiveSerialNoStr.equals("")){
			Toast.makeText(SerialRelationActivity.this, "两个流水号不能同时为空", Toast.LENGTH_SHORT).show();
		}else{
			boolean isContain = false;
			// Duplicates are detected by LeftSerialNo alone. A second "A12" is refused even with a
			// different right-hand number, and because an empty main number is allowed, only one
			// entry with an empty main number can exist.
			for(int i = 0; i < srList.size(); i++){
				if(mainSerialNoStr.equals(srList.get(i).LeftSerialNo)){
					Toast.makeText(SerialRelationActivity.this, "流水号"+mainSerialNoStr+"的对应关系已存在", Toast.LENGTH_SHORT).show();
					isContain = true;
					break;
				}
			}
			if(!isContain){
				SerialRelation sr = new SerialRelation();
				sr.LeftSerialNo = mainSerialNoStr;
				sr.RightSerialNo = adjunctiveSerialNoStr;
				srList.add(sr);
				mAddedRealtionAdapter.notifyDataSetChanged();
				Toast.makeText(SerialRelationActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				// Clears both inputs after a successful add; they are kept after a duplicate, so
				// the user can correct them.
				et_server_relation_main_server.setText("");
				et_server_relation_adjunctive_server.setText("");
			}
		}
	}

}
