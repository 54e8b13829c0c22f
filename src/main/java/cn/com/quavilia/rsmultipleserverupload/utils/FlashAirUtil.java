/*
 * Talks to an HTTP device reached by IP address. Each public method builds a URL with getAddress
 * and reads the whole response body through getResponseByIP, and a failed request becomes null or
 * -1. getMachinedIdByIP and getMac take the IP as a parameter. getFileList, getFileQuantity,
 * getUpdate and getFileData read the IP from the static equipment field, so that field must be set
 * before they are called. getFileList walks the root listing, then the listing of each directory,
 * and keeps entries mentioning .PTE, parsing their comma fields with the getFile* helpers. The
 * public methods are synchronized on the single instance, so their requests run one at a time.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.ApEquipment;
import cn.com.quavilia.rsmultipleserverupload.domain.FlashAirFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FlashAirUtil {

    private static FlashAirUtil instance;

    /**
     * Creates the one instance on first use; synchronizing the static method stops two threads
     * from each building their own.
     */
    public synchronized static FlashAirUtil getInstance() {
        if (instance == null) {
            instance = new FlashAirUtil();
        }
        return instance;
    }

    /**
     * Shared target device. getFileList, getFileQuantity, getUpdate and getFileData dereference it
     * without a null check, so it has to be assigned before any of them runs.
     */
    public static ApEquipment equipment;

    private FlashAirUtil() {
    }

    public synchronized String getMachinedIdByIP(String ip) {
        // The body is decoded with the platform default charset, unlike getMac, which decodes as
        // UTF-8.
        byte[] data = getResponseByIP(getAddress(ip, "SD_WLAN/machine.par"));
        if (data == null) {
            return null;
        }
        return new String(data);
    }

    /**
     * 通过IP获取FlashAir的MAC地址
     *
     * @param ip
     * @return 成功返回MAC地址字符串，失败返回null
     */
    public synchronized String getMac(String ip) {
        byte[] data = getResponseByIP(getAddress(ip, "command.cgi?op=106"));
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public synchronized List<FlashAirFile> getFileList() {
        Log.i("文件列表", "################");
        List<FlashAirFile> fileList = new ArrayList<FlashAirFile>();
        // A failed root request returns null, while a reachable device with no matching files
        // yields an empty list.
        byte[] data = getResponseByIP(getAddress(equipment.getIP(), "command.cgi?op=100&DIR=/"));
        if (data == null) {
            return null;
        }
        String response = new String(data);
        String[] info = response.split("\n");
        for (int i = 0; i < info.length; i++) {
            info[i] = info[i].replace("\r", "");
            String[] oneInfo = info[i].split(",");
            // Lines with fewer than two comma fields, such as a blank trailing line, carry no name
            // and are skipped.
            if (oneInfo.length < 2) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            // Fields 1 through length-5 are rejoined with commas, so a directory name that itself
            // contains commas survives the split, and the last four fields are dropped. Example:
            // "/,A,B,0,16,1,2" has 7 fields, j runs from 1 to 2, and the result is "A,B".
            for (int j = 1; j < oneInfo.length - 4; j++) {
                if (j != 1) {
                    sb.append(",");
                }
                sb.append(oneInfo[j]);
            }
            Log.i("文件列表", "根目录——————》" + sb.toString());
            // The directory name is URL-encoded before it is appended, so spaces and reserved
            // characters do not break the query string.
            data = getResponseByIP(getAddress(equipment.getIP(), "command.cgi?op=100&DIR=/"
                    + handleFileName(sb.toString())));
            if (data == null) {
                continue;
            }
            String directoryFile = new String(data);
            // Directories whose listing never mentions .PTE, in any letter case, are skipped
            // without further parsing.
            if (!directoryFile.toUpperCase().contains(".PTE")) {
                continue;
            }
            // Removing every occurrence of the directory text stops commas inside that name from
            // being collected by getFileName, which joins fields starting at field 1.
            directoryFile = directoryFile.replace(sb.toString(), "");
            Log.i("文件列表", "目录下的文件列表：" + directoryFile);
            String[] fileInfo = directoryFile.split("\n");
            for (int j = 0; j < fileInfo.length; j++) {
                fileInfo[j] = fileInfo[j].replace("\r", "");
                if (!fileInfo[j].toUpperCase().contains(".PTE")) {
                    continue;
                }
                String[] oneFileInfo = fileInfo[j].split(",");
                oneFileInfo[oneFileInfo.length - 1] = oneFileInfo[oneFileInfo.length - 1]
                        .replace("\r", "");
                FlashAirFile file = new FlashAirFile();
                file.setDirectory(sb.toString());
                file.setFileName(getFileName(oneFileInfo));
                file.setFileSize(getFileSize(oneFileInfo));
                file.setAttribute(getFileAttribute(oneFileInfo));
                file.setDate(getFileDate(oneFileInfo));
                file.setTime(getFileTime(oneFileInfo));
                file.setMachineId(equipment.getMachineId());
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * 获取FlashAir中设备目录下的文件数量
     *
     * @return 成功返回文件数量，失败返回-1
     */
    public synchronized int getFileQuantity() {
        byte[] data = getResponseByIP(getAddress(equipment.getIP(),
                "command.cgi?op=101&DIR=/" + equipment.getMachineId()));
        if (data == null) {
            Log.i("获取的文件的列表", "为空（data==null）");
            return -1;
        }
        String fileQuantity = new String(data);
        // A body that is not a bare integer, for example one with trailing whitespace, makes
        // parseInt throw NumberFormatException instead of returning -1.
        return Integer.parseInt(fileQuantity);
    }

    /**
     * 获取op=102命令的返回值
     *
     * @return 失败返回-1
     */
    public synchronized int getUpdate() {
        byte[] data = getResponseByIP(getAddress(equipment.getIP(), "command.cgi?op=102"));
        if (data == null) {
            return -1;
        }
        String update = new String(data);
        // Same rule as getFileQuantity: -1 only for a failed request, and an exception for a
        // non-numeric body.
        return Integer.parseInt(update);
    }

    /**
     * 请求失败则返回null
     *
     * @param flashAirFile
     * @return 文件数据
     */
    public synchronized byte[] getFileData(FlashAirFile flashAirFile) {
        // Directory and file name are encoded separately and joined with a literal slash, because
        // encoding the joined path would turn that slash into %2F. Example: directory "A B" and
        // file "x.PTE" give "A+B/x.PTE".
        String directory = handleFileName(flashAirFile.getDirectory());
        String fileName = handleFileName(flashAirFile.getFileName());
        byte[] data = getResponseByIP(getAddress(equipment.getIP(), directory + "/" + fileName));
        if (data == null) {
            return null;
        }
        return data;
    }

    /**
     * URL编码
     *
     * @param folderName
     * @return 编码后的名称，编码失败返回原名称
     */
    private String handleFileName(String folderName) {
        // Null passes through unchanged. Form encoding turns spaces into '+' and most other
        // non-alphanumeric characters into %XX sequences. If UTF-8 is reported as unsupported, the
        // raw name is returned.
        if (folderName == null) {
            return null;
        }
        try {
            folderName = URLEncoder.encode(folderName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return folderName;
    }

    /**
     * 获取响应数据
     *
     * @param address URL地址
     * @return 成功返回数据，失败返回null
     */
    private byte[] getResponseByIP(String address) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // Connection setup is limited to 5000 ms. getInputStream throws for HTTP error
            // statuses, and the catch below turns that into null like any other failure.
            conn = (HttpURLConnection) (new URL(address)).openConnection();
            conn.setConnectTimeout(5000);
            conn.connect();
            is = conn.getInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, so the whole body is held in memory
            // before it is returned.
            while (true) {
                int len = is.read(b);
                if (len == -1) {
                    break;
                }
                bos.write(b, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on both the success path and the failure path; errors from close are ignored so
            // that disconnect still happens.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e2) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 拼装请求的URL
     *
     * @param ip
     * @param command
     * @return 请求地址
     */
    private String getAddress(String ip, String command) {
        return "http://" + ip + "/" + command;
    }


    /**
     * Joins fields from index 1 up to and including the first one ending in PTE (any case),
     * putting the commas back. Example: ["/", "a", "b.PTE", "10", ...] gives "a,b.PTE". If no
     * field ends that way, indexing runs past the array end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getFileName(String[] info) {
        int i = 1;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (!info[i].toUpperCase().endsWith("PTE")) {
                sb.append(info[i]);
                sb.append(",");
                i++;
            } else {
                break;
            }
        }
        sb.append(info[i]);
        return sb.toString();
    }

    /**
     * Like the other getFile* helpers, this finds the first field ending in PTE and reads a fixed
     * offset after it: +1 size, +2 attribute, +3 date, +4 time.
     */
    private long getFileSize(String[] oneFileInfo) {
        int i = 0;
        while (true) {
            if (!oneFileInfo[i].toUpperCase().endsWith("PTE")) {
                i++;
            } else {
                break;
            }
        }
        return Long.parseLong(oneFileInfo[i + 1]);
    }

    private String getFileAttribute(String[] oneFileInfo) {
        int i = 0;
        while (true) {
            if (!oneFileInfo[i].toUpperCase().endsWith("PTE")) {
                i++;
            } else {
                break;
            }
        }
        return oneFileInfo[i + 2];
    }

    /**
     * The date field is returned as the raw parsed number; no calendar conversion happens here.
     */
    private long getFileDate(String[] oneFileInfo) {
        int i = 0;
        while (true) {
            if (!oneFileInfo[i].toUpperCase().endsWith("PTE")) {
                i++;
            } else {
                break;
            }
        }
        return Long.parseLong(oneFileInfo[i + 3]);
    }

    private long getFileTime(String[] oneFileInfo) {
        int i = 0;
        while (true) {
            if (!oneFileInfo[i].toUpperCase().endsWith("PTE")) {
                i++;
            } else {
                break;
            }
        }
        return Long.parseLong(oneFileInfo[i + 4]);
    }
}
