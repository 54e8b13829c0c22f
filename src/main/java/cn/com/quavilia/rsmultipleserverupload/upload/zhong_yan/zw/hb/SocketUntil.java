/*
 * Keeps one process-wide socket to a local port and its two streams in static fields.
 * getSocketAndStream reuses an open socket or reconnects with retries, then fetches any missing
 * stream. closeSocket resets all three to null so the next call reconnects.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.zw.hb;

import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketUntil {
	public static Socket socket = null;
	public static InputStream is = null;
	public static OutputStream os = null;
	public static boolean getSocketAndStream() {
		RsPreference rsPreference = new RsPreference();

		// 连接本机端口，失败则重试
	    int loop = 0;
		if (socket == null || socket.isClosed()) {
			// Streams of a closed socket can't be reused, so they are cleared here and fetched
			// again below.
			socket = null;
			is = null;
			os = null;
			// At most 30000 attempts, 10 ms apart, which is about 300 seconds; an interrupt
			// restores the flag and stops retrying.
			while(loop<30000 && socket == null){
				try {
					// getByName(null) gives the loopback address; the port defaults to 5555.
					socket = new Socket(InetAddress.getByName(null), rsPreference.getInt(
							"PORT", 5555));	
				} catch (Exception e) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
					loop++;
				}
			}
		}
		if(socket == null){
			return false;
		}
		if (is == null) {
			try {
				is = socket.getInputStream();
			} catch (IOException e) {
				return false;
			}
		}
		if(os == null){
			try {
				os = socket.getOutputStream();
			} catch (IOException e) {
				return false;
			}
		}
		
		return true;

	}
	public static void closeSocket(){
		if(is != null){
			try {
				is.close();
			} catch (IOException e) {
			}
			is = null;
		}
		if(os != null){
			try {
				os.close();
			} catch (IOException e) {
			}
			os = null;
		}
		if(socket != null){		
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
