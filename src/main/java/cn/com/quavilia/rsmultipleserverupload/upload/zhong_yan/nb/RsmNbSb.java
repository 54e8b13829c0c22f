/*
 * Adds nothing to RsmNbService; its one constructor hands listener, file and server info straight
 * to the parent's three-argument constructor.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

public class RsmNbSb extends RsmNbService {

    public RsmNbSb(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }
}
