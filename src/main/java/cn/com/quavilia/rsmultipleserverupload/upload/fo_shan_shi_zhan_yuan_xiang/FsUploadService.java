package cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang.LyUploadService;

/**
 * Base of this platform's uploaders. Requests go out as LyUploadService sends them
 * (sendJsonMessage: 0 on HTTP 200 with the body in response, -2000 on another status, -2002 on an
 * exception); the token is this platform's own.
 */
public class FsUploadService extends LyUploadService {
    /**
     * Static, so all of this platform's uploaders share it; kept apart from LyUploadService.token.
     */
    public static String token;

    public FsUploadService() {
    }

    public FsUploadService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }
}
