/*
 * Callback for one upload: onBegin announces the region, server type and a length, onProgress
 * gives a percent, and onEnd gives the final code and text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;

public interface RsListener {
	public void onBegin(String regionName,String serverType,long raftLength);
	public void onProgress(int percent);
	public void onEnd(ServerInfo serverInfo,FileInfo fileItem,int resultCode, String resultString);
}
