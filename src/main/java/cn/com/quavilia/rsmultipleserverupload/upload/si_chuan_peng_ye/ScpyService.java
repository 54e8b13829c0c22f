/*
 * Defines a variant of UploadService that adds, as protected constants, four remote method-name
 * strings and three integer test-type codes (11, 10 and 9), and overrides no behaviour. Both
 * constructors only forward their arguments to the matching UploadService constructor.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

public class ScpyService extends UploadService {
    protected final String METHOD_NAME_PILE_INFO = "GetCheckItem";
    protected final String METHOD_NAME_START = "UploadCheckBeginData";
    protected final String METHOD_NAME_DETAIL = "UploadCheckingData";
    protected final String METHOD_NAME_END = "UploadCheckEndData";
    protected final int TEST_TYPE_SB = 11;

    protected final int TEST_TYPE_DY = 10;
    protected final int TEST_TYPE_GY = 9;

    public ScpyService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    public ScpyService(String regionName) {
        super(regionName);
    }
}
