package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

/**
 * One request for NbUploadService.sendMessage: where it goes, how it is sent and its JSON body.
 * type: 0 token and JSON body, 1 login (no token, response not logged), 2 token only, 3 JSON body
 * without token.
 */
public class RequestContent {
    private String url;
    private int type;
    private String body;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
