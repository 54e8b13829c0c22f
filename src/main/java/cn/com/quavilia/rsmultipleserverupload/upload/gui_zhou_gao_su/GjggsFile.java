/*
 * Writes the file's data to external storage, then posts it with the pile test fields as a
 * hand-built multipart form to the file endpoint, and passes the outcome and the server's Msg to
 * the listener. uploadFile calls saveDataToSdCard first, then repeats sendFile until one attempt
 * returns 0. sendFile fills the text fields and passes them to formUpload, which writes the
 * multipart body and reads the reply through changeInputStream. Each reply's Msg goes into the
 * inherited message field, which uploadFile hands to onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su;

import android.os.Environment;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GjggsFile extends GjggsService {
    /**
     * Separates the multipart parts; the Content-Type header announces it, and every delimiter
     * written in formUpload repeats it after "--".
     */
    private static final String BOUNDARY = "----------HV2ymHFg03ehbqgZCaKO6jyH"; //边界标识
    public GjggsFile(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();

        // A null return, from a directory or write failure, skips the upload and reports the
        // storage-permission message instead.
        File file = saveDataToSdCard();
        int iResult = -1;
        if (null != file && file.exists()) {
            // iCount runs from 5 down to 0, so sendFile runs at most six times, and the iResult
            // check stops the loop after the first attempt that returns 0.
            int iCount = 5;
            while (iCount >= 0) {
                if (iResult == 0)
                    break;
                iResult = sendFile(file);
                --iCount;
            }
            // message holds the Msg of the last reply that had one; if no attempt got such a reply
            // it is still null here, and onEnd gets an empty string.
            if (null == message) {
                message = "";
            }
            rsListener.onEnd(serverInfo, fileInfo, iResult, message);
        } else {
            rsListener.onEnd(serverInfo, fileInfo, -1, "无法将数据保存到存储卡，请检查本应用是否拥有存储权限");
        }
    }

    /**
     * 将   2017-05-05 08:07:22  转为 2017/05/05
     * @param testTime
     * @return
     */
    private String getTestDate(String testTime) {
        String format = "0000/00/00";
        if (null == testTime)
            return format;

        // Input shorter than the ten characters of a yyyy-MM-dd date goes straight to the
        // placeholder.
        if(testTime.length() < 10)
            return format;

        SimpleDateFormat orgFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date date = null;
        try {
            // The date and the time must both match from the start of the string; a bare
            // "2017-05-05" fails here, the exception is caught, and the result is "0000/00/00".
            date = orgFormat.parse(testTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (null == date)
            return format;

        return newFormat.format(date);
    }

    public int sendFile(File file) {
        int iResult = -1;

        String strUrl = this.url + IP_UPLOAD_FILE;
        Map<String, String> textParams = new HashMap<>();
        Map<String, File> fileparams = new HashMap<>();
        textParams.put("TestCode", serverInfo.getSerialNo());
        textParams.put("EquipmentCode", serverInfo.getMachinedId());
        textParams.put("PileCode", serverInfo.getPileNo());
        textParams.put("TestDate", getTestDate(serverInfo.getTestTime()));
        // Both pipe lengths are sent as the same pile length from the file info.
        textParams.put("DesignPipeLength", String.valueOf(fileInfo.getPileLength()));
        textParams.put("ActualPipeLength", String.valueOf(fileInfo.getPileLength()));
        // The integer diameter is divided by 1000 as a float, so 800 is sent as "0.8" and 1250 as
        // "1.25".
        textParams.put("PileDiameter", String.valueOf(getIntDiameter() / 1000.0f));
        // When sbeDoc is null the profile count is sent as 0.
        textParams.put("ProfileCount", String.valueOf(null != sbeDoc ? sbeDoc.secCount : 0));
        textParams.put("DesignStrengthGrade", getConcreteStrength());
        fileparams.put("File", file);

        String response = "";
        try {
            // A non-200 reply comes back as "", which the JSONObject constructor rejects. That, a
            // missing Msg or Success key, or a network error all land in the catch and leave -1.
            response = formUpload(strUrl, textParams, fileparams);
            Log.i("上传结果", response);
            JSONObject jsonObject = new JSONObject(response);
            // Msg is read before Success is checked, so message reflects this reply even when the
            // upload failed.
            message = jsonObject.getString("Msg");
            boolean bSuccess = jsonObject.getBoolean("Success");
            if (bSuccess) {
                iResult = 0;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return iResult;
    }

    /**
     * 上传文件和参数到服务器
     *
     * @param urlPath       上传服务器地址
     * @param textFieldSet  请求参数
     * @param fileFieldSet  上传文件
     */
    public static String formUpload(String urlPath, Map<String, String> textFieldSet,
                                    Map<String, File> fileFieldSet) throws Exception {

        // 数据分隔线
        String endline = "\r\n--" + GjggsFile.BOUNDARY + "--\r\n";
        // The buffer starts with the opening delimiter, and each text part adds its headers and
        // value and ends on the next delimiter, so the buffer always ends on a delimiter ready for
        // the next part.
        StringBuffer buffer = new StringBuffer("--" + BOUNDARY);

        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setDoInput(true);// 允许输入
        conn.setDoOutput(true);// 允许输出
        conn.setUseCaches(false);// 不允许使用缓存
        conn.setRequestMethod("POST");// 请求方式
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + GjggsFile.BOUNDARY);
        // Every request property is set above because none can be changed once the output stream
        // is opened.
        OutputStream out = conn.getOutputStream();
        // 拼接普通字段开始
        for (String key : textFieldSet.keySet()) {
            buffer.append("\r\n");
            buffer.append("Content-Disposition: form-data; name=\"");
            // 表单字段名
            buffer.append(key + "\"");
            buffer.append("\r\n");
            buffer.append("\r\n");// 空一行
            buffer.append(textFieldSet.get(key));
            buffer.append("\r\n");
            buffer.append("--");
            buffer.append(BOUNDARY);
        }
        // write将上面的内容发送到服务器
        out.write(buffer.toString().getBytes("UTF-8"));
        // 拼接文件字段
        for (String key : fileFieldSet.keySet()) {
            // 上传文件
            StringBuffer sb = new StringBuffer();
            sb.append("\r\n");
            sb.append("Content-Disposition:form-data; name=\"");
            // 表单字段名
            sb.append(key + "\"; ");
            sb.append("filename=\"");
            // 上传的文件名
            sb.append(fileFieldSet.get(key).getName() + "\"");
            sb.append("\r\n");
            sb.append("Content-Type:multipart/form-data");
            sb.append("\r\n\r\n");
            out.write(sb.toString().getBytes("utf-8"));
            // 获取文件对象，作为参数传递过来
            File file = fileFieldSet.get(key);
            // 开始读文件
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
            // The whole file is held in one array sized from its length, and one read call fills
            // it; the count that read returns is what gets written.
            byte[] b = new byte[(int) file.length()];
            int len = 0;
            len = in.read(b);
            // 写入文件数据
            out.write(b, 0, len);
            } finally {
                in.close();
            }
            // Ends the file part on a delimiter, the same state the text loop leaves.
            out.write(("\r\n--" + BOUNDARY).getBytes("utf-8"));

        }
        // "--" written straight after the last delimiter turns it into the closing delimiter of
        // the body.
        String endData = "--\r\n";
        // write写入到服务器
        out.write(endData.getBytes("UTF-8"));
        out.write(endline.getBytes("utf-8"));
        out.flush();
        out.close();
        try {
        // getResponseCode sends the request and waits for the status. Only a 200 body is read and
        // anything else returns "", while the finally block disconnects in every case, exceptions
        // included.
        int code = conn.getResponseCode();
        if (code == 200) {
            InputStream in = conn.getInputStream();
            try {
                String result = changeInputStream(in, "utf-8");
                return result;
            } finally {
                in.close();
            }
        }
        return "";
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 1 KB chunks and decodes all the bytes at once, so a
     * multibyte character split across chunks still decodes whole. A null stream or an IOException
     * gives "", and the caller closes the stream.
     */
    public static String changeInputStream(InputStream inputStream,
                                           String encode) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        String result = "";
        if (inputStream != null) {
            try {
                while ((len = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, len);
                }
                result = new String(outputStream.toByteArray(), encode);

            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Writes the data to QuaviLia/<machineId>/<serialNo>/<fileName> under external storage. Returns
     * null if the directory cannot be made or the write fails.
     */
    private File saveDataToSdCard() {
        File file = new File(Environment.getExternalStorageDirectory(), "QuaviLia" +
                File.separator + fileInfo.getMachineId() + File.separator + fileInfo.getSerialNo() + File.separator);
        String sFilePath = file.getAbsolutePath();

        // The loop body runs at most once and only lets either success branch break out.
        do {
            if (file.exists())
                break;
            if (file.mkdirs())
                break;

            return null;
        } while (true);

        file = new File(file.getAbsolutePath() + File.separator +
                fileInfo.getFileName());

        do {
            // 是否需要删除文件
            if (file.exists()) {
                // An earlier file of the same name is removed, so the saved copy holds only this
                // upload's data.
                file.delete();
            }

            try {
                byte[] bytes1 = fileInfo.getData((byte) 1);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(bytes1);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A null file makes uploadFile report the storage error instead of sending
                // anything.
                file = null;
            }

            // This unconditional break makes the write run exactly once.
            break;
        } while (true);
        return file;
    }
}
