/*
 * Base for the Xmhm platform requests: it fixes the endpoint paths that subclasses append to the
 * inherited url. The three-argument constructor serves file uploads, and the secret-only
 * constructor serves the list queries.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

public class XmhmService extends UploadService {
    protected final String PATH_NAME_LOGIN = "login";
    protected final String PATH_NAME_PROJECT = "project/page";
    protected final String PATH_NAME_CONTRACT = "contract/Page";
    protected final String PATH_NAME_BRIDGE = "bridget/Page";
    protected final String PATH_NAME_PILE = "pile/Page";
    protected final String PATH_NAME_FILE = "base64/upload";
    protected final String PATH_NAME_DATA = "pile/uploadData";
    /**
     * Static, so one token and one validity check are shared by every Xmhm instance.
     */
    protected static Unit unit = new Unit();

    public XmhmService(RsListener uploadListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(uploadListener, fileInfo, serverInfo);
    }

    public XmhmService(String secret) {
        super(secret);
    }
}
