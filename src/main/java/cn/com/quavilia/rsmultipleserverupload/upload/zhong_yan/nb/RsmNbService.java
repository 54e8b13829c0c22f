/*
 * Base for the nb services. sendJsonMessage posts a UTF-8 JSON string over HttpURLConnection to
 * the server's WebIP plus a path, keeps the reply body in response, and returns 0 or a negative
 * code for the stage that failed. Subclasses read response after a 0 and share the static mLoginer
 * filled by login.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RsmNbService extends UploadService {

    protected RsListener mListener;
    protected byte[] mData;
    protected FileInfo fileInfo;
    protected ServerInfo serverInfo;
    /**
     * Static, so one login is held for all instances at once.
     */
    public static Loginer mLoginer;
    protected String response = "";

    public static final String CHAR_SET = "UTF-8";

    private final int TIME_OUT = 10 * 1000;   //超时时间

    public RsmNbService() {
    }

    public RsmNbService(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
    }

    /**
     * Before each step, result is set to that step's code, so the catch returns the stage where
     * the exception hit. A null server gives -1, a refused connection at getOutputStream gives -4,
     * and an HTTP error status thrown by getInputStream gives -5. The same 10-second limit applies
     * to both connecting and reading.
     */
    public int sendJsonMessage(String jsonMessage, String method, String RequestMethod){
        int result = -1;

        URL url = null;
        HttpURLConnection connection = null;
        try {
            // The path is appended with no separator added.
            url = new URL(this.server.WebIP + method);

            result = -2;
            connection = (HttpURLConnection) url.openConnection();
            result = -3;
            connection.setRequestMethod(RequestMethod);//设置请求类型
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIME_OUT);//设置超时时间
            connection.setReadTimeout(TIME_OUT);
            result = -4;
            OutputStream outputStream = connection.getOutputStream();	//建立连接
            result = -6;
            outputStream.write(jsonMessage.getBytes(CHAR_SET));     //写入请求文本
            result = -5;
            DataInputStream inputStream =  new DataInputStream(connection.getInputStream());
            result = -7;
            ByteArrayOutputStream datas = new ByteArrayOutputStream();

            byte[] tempData = new byte[4 * 1024];
            int len = -1;

            result = -8;
            // Reads in 4 KB chunks until end of stream; response is replaced only after the full
            // body decodes, so any failure keeps the previous reply.
            while ((len = inputStream.read(tempData)) != -1) {
                datas.write(tempData, 0, len);
            }
            //关闭各种东西
            outputStream.close();
            inputStream.close();
            connection.disconnect();

            this.response = new String(datas.toByteArray(), CHAR_SET);
        } catch (Exception e) {
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return 0;
    }
}
