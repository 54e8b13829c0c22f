/*
 * Lets the user pick a server either by typing a keyword or by browsing a fixed list of numbered
 * type entries. When the search text is empty the list shows those type entries; otherwise it
 * shows the region names returned by WebServiceUtil.searchServer. Clicking a type entry replaces
 * the list with the servers of that type. Clicking a region name looks up its Server, passes it to
 * ServerSelectDialogUtil.backServer and closes the screen. The isTypeList flag, shared by the text
 * and click listeners, records which kind of row the list currently holds.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.ServerSuggestionListAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.ServerSelectDialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchServerActivity extends BaseActivity {
	
	private TextView textViewSearchServer; // 搜索框
	private ListView listViewSuggestionServers; // 搜索的服务器列表
	/**
	 * Rows currently shown; the click listener indexes it by the clicked position, so it must be
	 * the same list last handed to the adapter.
	 */
	private List<String> regionNameList = new ArrayList<String>();; // 搜索到的服务器
	/**
	 * Overwritten in onCreate by the "requestCode" intent extra, falling back to the same 0x1001
	 * when the extra is absent.
	 */
	private int requestCode = 0x1001;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_server);
		Intent it = getIntent();
		if(it !=null){
			requestCode = it.getIntExtra("requestCode", 0x1001);
		}
		findViews();
		initViews();
	}

	@Override
	public void findViews() {
		textViewSearchServer = (TextView) findViewById(R.id.textViewSearchServer);
		listViewSuggestionServers = (ListView) findViewById(R.id.listViewSuggestionServers);
	}

	@Override
	public void initViews() {

		// 可以根据关键字来搜索服务器
		textViewSearchServer.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty search text switches back to the type entries from searchTip; any other
				// text switches to region-name results for that keyword.
				regionNameList.clear();
				if (s.toString().equals("")) {
					isTypeList = true;
					regionNameList.addAll(Arrays.asList(searchTip));
				} else {
					isTypeList = false;
					regionNameList = WebServiceUtil.searchServer(s.toString());
				}
				// A fresh adapter is built on every text change, so the list always reflects the
				// current regionNameList.
				listViewSuggestionServers.setAdapter(new ServerSuggestionListAdapter(SearchServerActivity.this,regionNameList));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 点击可以显示该类型的服务器列表或回传该服务器参数
		listViewSuggestionServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In type mode a row such as "12:..." has its colon at index 2, so the prefix "12"
				// parses to type 12 and that type's servers replace the list.
				if (isTypeList) {
					String next = regionNameList.get(position);
					int colonIndex = next.indexOf(":");
					// Requires at least one character before the colon; rows with no colon, or a
					// leading colon, only show the not-found toast.
					if (colonIndex > 0) {
						try {
							int type = Integer.parseInt(next.substring(0, colonIndex));
							regionNameList = WebServiceUtil.searchServer(type);
							listViewSuggestionServers.setAdapter(new ServerSuggestionListAdapter(SearchServerActivity.this,regionNameList));
							isTypeList = false;
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showDarkToast(SearchServerActivity.this,"没有找到对应类型的服务器");
						}

					} else {
						ToastUtil.showDarkToast(SearchServerActivity.this,"没有找到对应类型的服务器");
					}
				} else {
					// In region mode the clicked row text is used as the region name for the
					// Server lookup.
					Server server = WebServiceUtil.getServerByRegionName(regionNameList.get(position));
					if (server != null) {
						ServerSelectDialogUtil.backServer(server);
						finish();
					} else {
						ToastUtil.showDarkToast(SearchServerActivity.this, "没有找到对应服务器的信息");
					}
				}
			}
		});
	}

	/**
	 * True only while the list shows searchTip entries; it starts false, so rows are read as
	 * region names until the text is emptied.
	 */
	private boolean isTypeList = false;

	/** 搜索提示信息 */
	private String searchTip[] = { "0:恒远UDP模式", "1:中山或横琴新华通", "2:上海协会",
			"3:恒远恒远API模式", "4:徐州", "5:广东省建科院原始文件", "6:合肥质监站", "7:蚌埠质监站",
			"8:现场管理系统（铁科院金化所）", "9:铁科院电子所（郑万线河南段）", "10:武汉铁辰",
			"11:中岩接口西安大学（账号密码固定）", "12:三和通用接口（Webservice）", "13:三和恒远接口",
			"14:唐都科技API（洛阳）", "15:湖南建研（海南）", "16:佛山元享（佛山市站、三和接口修改版）",
			"17:贵金古高速、贵州高速（华岩软件）", "18:三和东莞水务", "19:南通绕城高速",
			"20:浙江公路水运（西安新视窗）", "21:三和中岩接口", "22:三和广州新接口（中软）",
			"23:鹏业软件(四川)", };

	/**
	 * 返回
	 */
	public void backToHome(View view) {
		// Closes the screen without handing back any server.
		finish();
	}

}
