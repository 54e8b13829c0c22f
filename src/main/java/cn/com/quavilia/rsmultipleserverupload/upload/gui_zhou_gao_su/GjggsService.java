/*
 * Shared base for the file and result uploads that holds the endpoint paths and the last server
 * message, and turns the server address into a root URL ending in "/". The endpoint paths can then
 * be appended directly. For example, "host:8080" becomes "host:8080/".
 */
package cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

public class GjggsService extends UploadService {

    protected final String CHAR_SET = "UTF-8";
    protected final String IP_UPLOAD_FILE = "api/PileCheckApi/PostPileCheckInfo";
    protected final String IP_UPLOAD_RESULT = "api/PileCheckApi/PostApplyData";
    protected String message = null;
    public String response = "";

    public GjggsService(ServerInfo serverInfo) {
        // If no server matches the region, url stays unset, and uploadResultInfo reports failure
        // without sending.
        server = WebServiceUtil.getServerByRegionName(serverInfo.getRegionName());
        if (server != null) {
            url = server.ServerIP;
            if (!url.endsWith("/")) {
                url = url + "/";
            }
        }
    }

    public GjggsService(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
        // server is dereferenced here, so the superclass constructor must leave it non-null.
        url = server.ServerIP;
        if (!url.endsWith("/")) {
            url = url + "/";
        }
    }
}
