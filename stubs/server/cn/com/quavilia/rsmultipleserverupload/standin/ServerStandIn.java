package cn.com.quavilia.rsmultipleserverupload.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in for the regional platforms and the cloud that can't be had here, and for a FlashAir
 * card in a PIT instrument and the two time servers. It speaks their protocols as the app's own
 * clients speak them: the cloud's server list over SOAP, each platform's logins, list queries and
 * uploads (HTTP JSON, form and multipart, HTTPS form, SOAP, UDP, TCP), the card's command.cgi and
 * files. Every request and file it gets is kept in FOLDER/received, one numbered file each, with
 * the answer it gave. Lists come from FOLDER/lists/NAME.json (JSON arrays, filtered by the query's
 * fields); logins pass only an account of lists/accounts.json, Dongguan's ID checks only the IDs of
 * lists/dgsw_customers.json and dgsw_machines.json. The card comes from FOLDER/card (MACHINE_ID/NAME.PTE;
 * SD_WLAN/machine.par is written when missing), ids echo what was sent or are numbered, tokens are fresh.
 * The server list has one entry per server type UploadUtil dispatches through the list (the
 * rest, -2, -3, 18 and 20, sit at the fixed addresses that utils.HostSetting points here), with
 * platform type T under http://127.0.0.1:PORT/tT (Sichuan under https), UDP for type 0 and TCP
 * for type 4 (the app reaches the latter at the loopback port in its PORT preference).
 *
 * Usage: ServerStandIn FOLDER [HTTP_PORT [TCP_PORT]]
 */
public class ServerStandIn {
    /** The cloud list's TransferFlag and the server type the app makes of it. */
    static final int[][] TYPES = {{0, 0}, {9, 1}, {5, 2}, {1, 3}, {8, 4}, {10, 6}, {11, 7}, {3, 8}, {12, 9},
            {14, 10}, {16, 11}, {17, 12}, {19, 13}, {20, 14}, {13, 15}, {22, 16}, {23, 17}, {24, 19}, {25, 21}, {18, -4}};
    /**
     * Where the path (and "?query", or "#method" for SOAP) matches, the answer: "json", "gbk" (JSON
     * in GB2312) or "soap:ELEMENT", and its template ($ID, $ID(f) echoing field f, $TOKEN, $NOW,
     * $DATE, $LATER, $F(f), $LIST(name), $PAGE(name), $ROW(name), $KNOWN(name), $ADDR, $SERVERS); a
     * fourth entry answers when $ROW or $KNOWN finds no row.
     */
    static final String[][] ROUTES = {
            {"/service\\.asmx#ServerShortInfoJsonListV3", "soap:ServerShortInfoJsonListV3Result", "$SERVERS"},
            {"/rest/api3\\.do.*", "json", "{\"ret\":[\"SUCCESS::调用成功\"],\"data\":{\"t\":\"$NOW\"}}"},
            {"/client\\.action.*", "json", "{\"code\":\"0\",\"currentTime2\":\"$NOW\"}"},
            // Ningbo (-2), Zhejiang traffic (8's extra step), Hangshao (-3), Nanning (18), Zhongnan (20)
            {"/jtjc_iot/login.*", "json", "$KNOWN(accounts){\"success\":true,\"msg\":\"\",\"token\":\"$TOKEN\",\"data\":{\"tid\":\"$ID\",\"loginname\":\"$F(loginname)\",\"name\":\"$F(loginname)\",\"orgTid\":\"$ID\"}}", "{\"success\":false,\"msg\":\"登录失败（用户名或密码错误）\"}"},
            {".*/getTaskList", "json", "{\"success\":true,\"code\":0,\"msg\":\"\",\"data\":$LIST(nb_tasks)}"},
            {".*/getTestItemList", "json", "{\"success\":true,\"code\":0,\"msg\":\"\",\"data\":$LIST(nb_projects)}"},
            {"/(api/test|jtjc_iot/pile)/.*", "json", "{\"success\":true,\"code\":0,\"msg\":\"\",\"data\":{\"jy_lsh\":\"$ID(jy_lsh)\"}}"},
            {"/api/JDCJ/GetOnsiteSamplingBills", "json", "{\"status\":true,\"msg\":\"\",\"data\":$LIST(zjjt_bills)}"},
            {"/api/JDCJ/.*", "json", "{\"status\":true,\"msg\":\"\",\"data\":\"\"}"},
            {"/hsyglgc/hnthtConsignController\\.do\\?consign&.*", "json", "{\"code\":200,\"msg\":\"\",\"data\":$LIST(hsyz_projects)}"},
            {"/(hsyglgc|rest/txd).*", "json", "{\"code\":200,\"success\":true,\"msg\":\"\"}"},
            {"/api/login", "json", "$KNOWN(accounts){\"code\":0,\"msg\":\"\",\"data\":{\"token\":\"$TOKEN\"}}", "{\"code\":-10,\"msg\":\"登录账号、密码错误\",\"data\":{\"token\":\"\"}}"},
            {"/api/(origFileUpload|jx/.*|sediment.*)", "json", "{\"code\":0,\"msg\":\"\",\"data\":{\"basicinfoId\":\"$ID(basicinfoId)\"}}"},
            {"/api/index/.*", "json", "{\"code\":1,\"msg\":\"\"}"},
            // the listed platforms, /tTYPE
            {"/t(1|2|6|7|9|15)/?#.*", "soap:return", "0"},
            {"/t3/?#GetSysLogin", "soap:return", "$KNOWN(accounts)true", "false"},
            {"/t3/?#.*", "soap:return", "{\"MsgNum\":\"0\",\"MsgContent\":\"\",\"BasicInfoId\":\"$ID(BasicInfoId)\"}"},
            {"/t16/?#sendLowStartMsg", "soap:return", "0"},
            {"/t16/?#.*", "soap:return", "{\"msgNum\":0,\"msgContent\":\"\",\"basicInfoId\":\"$ID(BasicInfoId)\"}"},
            {"/t8/api/Ticket", "json", "$KNOWN(accounts){\"code\":0,\"expire_in\":86400,\"expire_time\":\"$LATER\",\"ticket\":\"$TOKEN\"}", "{\"code\":-4,\"msg\":\"账号或密码错误\"}"},
            {"/t8/api/.*", "json", "{\"code\":0,\"msg\":\"\"}"},
            {"/t(10|19)/api/login", "json", "$KNOWN(accounts){\"code\":0,\"msg\":\"\",\"data\":{\"expireDate\":\"$LATER\",\"token\":\"$TOKEN\"}}", "{\"code\":-10,\"msg\":\"登录账号、密码错误\",\"data\":{\"token\":\"\"}}"},
            {"/t(10|19)/api/.*", "json", "{\"code\":0,\"msg\":\"\",\"data\":{\"basicinfoId\":\"$ID(basicinfoId)\"}}"},
            {"/t11/API/Obtaintoken", "json", "$KNOWN(accounts){\"success\":\"true\",\"errMsg\":\"\",\"data\":\"$TOKEN\"}", "{\"success\":\"false\",\"errMsg\":\"账号或密码错误\",\"data\":\"\"}"},
            {"/t11/API/.*", "json", "{\"success\":\"true\",\"errMsg\":\"\",\"data\":\"\"}"},
            {"/t12/.*", "json", "{\"Success\":true,\"Msg\":\"\"}"},
            {"/t13/.*", "json", "{\"code\":0,\"msg\":\"\",\"serialNo\":\"$ID(serialNo)\"}"},
            {"/t14/SysConfigWebApi/api/v1/Visitor/GetToken.*", "json", "$KNOWN(accounts){\"issucess\":true,\"result\":{\"status\":10000,\"message\":\"\",\"token\":\"$TOKEN\"}}", "{\"issucess\":true,\"result\":{\"status\":10001,\"message\":\"key无效\"}}"},
            {"/t14/.*", "json", "{\"issucess\":true,\"result\":{\"status\":10000,\"message\":\"\"}}"},
            {"/t17/GetCheckItem", "gbk", "{\"ErrorCode\":0,\"Msg\":\"\",\"Data\":$ROW(scpy_piles)}", "{\"ErrorCode\":1,\"Msg\":\"无检测项目\"}"},
            {"/t17/.*", "gbk", "{\"ErrorCode\":0,\"Msg\":\"\"}"},
            {"/t21/login", "json", "$KNOWN(accounts){\"code\":0,\"description\":\"\",\"data\":{\"bentleyTitle\":\"$F(account)\",\"token\":\"$TOKEN\",\"unit\":{\"unitType\":\"1\",\"unitName\":\"$F(account)\",\"unitCode\":\"$F(account)\",\"unitId\":\"$ID\"}}}", "{\"code\":1,\"description\":\"账号或密码错误\"}"},
            {"/t21/project/page", "json", "{\"code\":0,\"description\":\"\",\"data\":$PAGE(xmhm_projects)}"},
            {"/t21/contract/Page", "json", "{\"code\":0,\"description\":\"\",\"data\":$PAGE(xmhm_contracts)}"},
            {"/t21/bridget/Page", "json", "{\"code\":0,\"description\":\"\",\"data\":$PAGE(xmhm_bridges)}"},
            {"/t21/pile/Page", "json", "{\"code\":0,\"description\":\"\",\"data\":$PAGE(xmhm_piles)}"},
            {"/t21/base64/upload", "json", "{\"code\":0,\"description\":\"\",\"data\":{\"addr\":\"$ADDR\"}}"},
            {"/t21/.*", "json", "{\"code\":0,\"description\":\"\"}"},
            {"/t-4/xcjc/data/getNowDate", "json", "{\"status\":0,\"description\":\"\",\"data\":\"$DATE\"}"},
            {"/t-4/xcjc/data/downPlanData", "json", "{\"status\":0,\"description\":\"\",\"data\":$LIST(dgsw_plans)}"},
            {"/t-4/xcjc/data/checkAuth.*", "json", "$KNOWN(dgsw_customers){\"status\":0,\"description\":\"\"}", "{\"status\":1,\"description\":\"机构ID未注册\"}"},
            {"/t-4/xcjc/data/checkMachine.*", "json", "$KNOWN(dgsw_machines){\"status\":0,\"description\":\"\"}", "{\"status\":1,\"description\":\"设备未授权\"}"},
            {"/t-4/.*", "json", "{\"status\":0,\"description\":\"\"}"},
    };
    static final String PASSWORD = "standin";
    static final File ks = new File(System.getProperty("java.io.tmpdir"), "rs-server-standin.p12");
    private static KeyStore loaded;

    public final File received, lists, card;
    private final AtomicInteger count = new AtomicInteger(), ids = new AtomicInteger();
    private HttpServer http, cardServer;
    private HttpsServer https;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private String cardState = "";
    private final Map<String, byte[]> udpFiles = new ConcurrentHashMap<>();

    public ServerStandIn(File folder) {
        received = new File(folder, "received");
        lists = new File(folder, "lists");
        card = new File(folder, "card");
        received.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn s = new ServerStandIn(new File(args[0]))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 8090, args.length > 2 ? Integer.parseInt(args[2]) : 5555);
        System.out.println("stand-in: run the app with -Drs.host=" + s.host() + " (utils.HostSetting); UDP " + s.udpPort()
                + ", TCP " + s.tcpPort() + " (the app's PORT preference), HTTPS " + s.httpsPort() + ", FlashAir card at "
                + s.cardHost() + "; trust store " + keystore() + " (password " + PASSWORD + "); received files in " + s.received);
    }

    /** Starts every part; port 0 takes free ports, else HTTP on port, HTTPS on port+1, the card on port+2, UDP on port. */
    public ServerStandIn start(int port, int tcpPort) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, port), 50);
        https = HttpsServer.create(new InetSocketAddress(lo, port == 0 ? 0 : port + 1), 50);
        cardServer = HttpServer.create(new InetSocketAddress(lo, port == 0 ? 0 : port + 2), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        HttpHandler platform = ex -> {
            try {
                platform(ex);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        };
        http.createContext("/", platform);
        https.createContext("/", platform);
        cardServer.createContext("/", this::card);
        for (HttpServer h : new HttpServer[]{http, https, cardServer}) {
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        udp = new DatagramSocket(port, lo);
        tcp = new ServerSocket(tcpPort, 50, lo);
        thread(this::udpLoop);
        thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket s = tcp.accept();
                    thread(() -> tcpSession(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        cardServer.stop(0);
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    /** The value for utils.HostSetting (rs.host). */
    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public String cardHost() {
        return "127.0.0.1:" + cardServer.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** Makes this JVM's HttpsURLConnection trust the stand-in's certificate. */
    public static void trust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(context(false).getSocketFactory());
    }

    // ---------------------------------------------------------------- the platforms over HTTP(S)

    private void platform(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/"), query = ex.getRequestURI().getRawQuery();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), text = new String(body, StandardCharsets.UTF_8);
        int n = count.incrementAndGet();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("path", path);
        StringBuilder log = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n");
        form(query, fields);
        String key = path + (query == null ? "" : "?" + query), addr = "";
        if (type.contains("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), n, fields, log);
        } else if (text.trim().startsWith("<")) {
            Element method = soap(text, fields);
            key = path + "#" + method.getLocalName();
            log.append(text);
        } else if (text.trim().startsWith("{")) {
            JSONObject jo = JSON.parseObject(text, Feature.OrderedField);
            flat(jo, fields);
            flat(jo.getJSONObject("params"), fields);
            if (jo.containsKey("fileData")) {
                addr = save(n, jo.getString("fileName"), Base64.getDecoder().decode(jo.getString("fileData")));
                log.append("fileName=").append(jo.getString("fileName")).append(", file kept as ").append(addr);
            } else {
                log.append(JSON.toJSONString(jo, true));
            }
        } else {
            form(text, fields);
            log.append(URLDecoder.decode(text, StandardCharsets.UTF_8));
        }
        String[] route = null;
        for (String[] r : ROUTES) {
            if (key.matches(r[0])) {
                route = r;
                break;
            }
        }
        String reply = route == null ? "" : fill(route[2], fields, addr);
        if (reply == null) {
            reply = route[3];
        }
        byte[] out;
        if (route == null) {
            out = new byte[0];
        } else if (route[1].startsWith("soap:")) {
            String e = route[1].substring(5), m = key.substring(key.indexOf('#') + 1);
            out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><" + m + "Response><" + e + ">" + reply.replace("&", "&amp;").replace("<", "&lt;") + "</" + e
                    + "></" + m + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.getResponseHeaders().add("Set-Cookie", "SessionId=" + n + "; path=/");
        } else {
            Charset cs = route[1].equals("gbk") ? Charset.forName("GB2312") : StandardCharsets.UTF_8;
            out = reply.getBytes(cs);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=" + cs.name());
        }
        log.append("\n--- answer ").append(route == null ? "404" : "200").append(" ---\n").append(reply).append('\n');
        save(n, key.replaceAll("\\?.*", "").replaceAll("[^\\w.-]+", "_") + ".txt", log.toString().getBytes(StandardCharsets.UTF_8));
        ex.sendResponseHeaders(route == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String fill(String template, Map<String, String> fields, String addr) {
        Matcher m = Pattern.compile("\\$(\\w+)(?:\\((\\w+)\\))?").matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1), arg = m.group(2), v;
            switch (name) {
                case "ID":
                    v = arg != null && fields.containsKey(arg) ? fields.get(arg) : String.valueOf(ids.incrementAndGet());
                    break;
                case "TOKEN":
                    v = Long.toHexString(Double.doubleToLongBits(Math.random())) + count.get();
                    break;
                case "NOW":
                    v = String.valueOf(System.currentTimeMillis());
                    break;
                case "DATE":
                case "LATER":
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, name.equals("LATER") ? 1 : 0);
                    v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
                    break;
                case "F":
                    v = fields.getOrDefault(arg, "");
                    break;
                case "ADDR":
                    v = "http://" + host() + "/received/" + addr;
                    break;
                case "SERVERS":
                    v = servers().toString();
                    break;
                default:
                    v = rows(arg, fields, name);
                    if (v == null) {
                        return null;
                    }
            }
            String q = JSON.toJSONString(v);
            m.appendReplacement(sb, Matcher.quoteReplacement(name.matches("LIST|PAGE|ROW|SERVERS") ? v : q.substring(1, q.length() - 1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * LIST: the rows of lists/NAME.json whose fields hold the query's values; PAGE: one page of them; ROW: the first;
     * KNOWN: "" when a row's every field equals the query's field of that name (its path is the field "path").
     */
    private String rows(String list, Map<String, String> fields, String how) {
        JSONArray all, rows = new JSONArray();
        try {
            all = JSON.parseArray(new String(Files.readAllBytes(new File(lists, list + ".json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            all = new JSONArray();
        }
        for (int i = 0; i < all.size(); i++) {
            JSONObject row = all.getJSONObject(i);
            boolean match = true;
            if (how.equals("KNOWN")) {
                match = row.entrySet().stream().allMatch(e -> String.valueOf(e.getValue()).equals(fields.get(e.getKey())));
            } else {
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    match &= f.getValue().isEmpty() || !row.containsKey(f.getKey()) || String.valueOf(row.get(f.getKey())).contains(f.getValue());
                }
            }
            if (match) {
                rows.add(row);
            }
        }
        if (how.equals("KNOWN")) {
            return rows.isEmpty() ? null : "";
        }
        if (how.equals("ROW")) {
            return rows.isEmpty() ? null : JSON.toJSONString(rows.get(0));
        }
        if (how.equals("LIST")) {
            return rows.toString();
        }
        int size = Integer.parseInt(fields.getOrDefault("size", "20")), from = (Integer.parseInt(fields.getOrDefault("page", "1")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) {
            page.add(rows.get(i));
        }
        return "{\"total\":" + rows.size() + ",\"rows\":" + page + "}";
    }

    /** The cloud's server list: one entry per server type it can name, each at this machine. */
    private JSONArray servers() {
        JSONArray list = new JSONArray();
        for (int[] t : TYPES) {
            String base = "http://" + host() + "/t" + t[1], port = "";
            if (t[1] == 0 || t[1] == 4) {
                base = "127.0.0.1";
                port = String.valueOf(t[1] == 0 ? udpPort() : tcpPort());
            } else if (t[1] == 17) {
                base = "https://127.0.0.1:" + httpsPort() + "/t17";
            }
            JSONObject s = new JSONObject(true);
            s.put("RegionName", t[1] == 1 ? "郑万高铁河南段" : t[1] == 8 ? "浙江交通监管" : "本机平台" + t[1]);
            s.put("WebIp", "127.0.0.1");
            s.put("WebPort", String.valueOf(http.getAddress().getPort()));
            s.put("ServerIp", base);
            s.put("DtuPort", port);
            s.put("Flag", 0);
            s.put("WebFlag", true);
            s.put("Province", "本机");
            s.put("TransferFlag", t[0]);
            list.add(s);
        }
        return list;
    }

    private static Element soap(String xml, Map<String, String> fields) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()
                    .getElementsByTagNameNS("*", "Body").item(0);
            Element method = first(body.getFirstChild());
            for (Element p = first(method.getFirstChild()); p != null; p = first(p.getNextSibling())) {
                fields.put(p.getLocalName() == null ? p.getTagName() : p.getLocalName(), p.getTextContent());
            }
            return method;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element first(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static void flat(JSONObject jo, Map<String, String> fields) {
        if (jo != null) {
            for (Map.Entry<String, Object> e : jo.entrySet()) {
                if (!(e.getValue() instanceof JSONObject || e.getValue() instanceof JSONArray)) {
                    fields.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
    }

    private static void form(String text, Map<String, String> fields) {
        if (text != null) {
            for (String kv : text.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    fields.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** Splits a multipart body at "--boundary": text parts go to the fields, files are kept as they came. */
    private void multipart(byte[] body, String boundary, int n, Map<String, String> fields, StringBuilder log) throws IOException {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find()) {
                continue;
            }
            String content = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            if (file.find() && file.start() < head) {
                String kept = save(n, new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                        content.getBytes(StandardCharsets.ISO_8859_1));
                log.append(name.group(1)).append(": file of ").append(content.length()).append(" bytes kept as ").append(kept).append('\n');
            } else {
                String v = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                fields.put(name.group(1), v);
                log.append(name.group(1)).append('=').append(v).append('\n');
            }
        }
    }

    private synchronized String save(int n, String name, byte[] data) throws IOException {
        String file = String.format("%04d %s", n, name.replaceAll("[/\\\\]", "_"));
        Files.write(new File(received, file).toPath(), data);
        return file;
    }

    // ---------------------------------------------------------------- UDP (type 0)

    /**
     * Login packets (0xAB 96 or 0x40) are answered in kind. Data packets (0xAB 97 with a 12-byte
     * file sign, 0x41 with a 72-byte one) are answered with their header, whose start index says
     * which part arrived; once all of a file is in, it is kept and the answer's start index is the
     * file length.
     */
    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                if (d.length < 22 || d[0] != (byte) 0xAB) {
                    continue;
                }
                int sign = d[1] == 97 ? 12 : d[1] == 0x41 ? 72 : 0, head = 28 + sign;
                byte[] answer = d;
                if (sign > 0 && d.length >= head + 2) {
                    String id = (new String(d, 2, 16, "GB2312") + " " + new String(d, 20, sign, "GB2312")).replace("\0", "").trim();
                    int total = readInt(d, 20 + sign), start = readInt(d, 24 + sign);
                    byte[] file = udpFiles.computeIfAbsent(id, k -> new byte[total + (total + 7) / 8]);
                    System.arraycopy(d, head, file, start, d.length - head - 2);
                    for (int i = start; i < start + d.length - head - 2; i++) {
                        file[total + i / 8] |= 1 << (i % 8);
                    }
                    answer = Arrays.copyOf(d, head + 2);
                    boolean complete = true;
                    for (int i = 0; i < total; i++) {
                        complete &= (file[total + i / 8] & (1 << (i % 8))) != 0;
                    }
                    if (complete) {
                        if (udpFiles.remove(id) != null) {
                            save(count.incrementAndGet(), "udp " + id.replaceAll("\\s+", " ").replaceAll("[^\\w. -]", "_"), Arrays.copyOf(file, total));
                        }
                        answer[24 + sign] = (byte) total;
                        answer[25 + sign] = (byte) (total >> 8);
                        answer[26 + sign] = (byte) (total >> 16);
                        answer[27 + sign] = (byte) (total >> 24);
                    }
                }
                udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    private static int readInt(byte[] d, int i) {
        return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
    }

    // ---------------------------------------------------------------- TCP (type 4)

    /**
     * Frames of a 31-byte header (kind, sign, mission, pile, section, depth, package number, body
     * length, checksums) and a body. It opens with a parameter START naming a new mission, beats
     * every 200 ms, confirms each frame the app sends, and at the app's FINISH answers FINISH,
     * keeps the frames as text and closes.
     */
    private void tcpSession(Socket s) {
        int mission = ids.incrementAndGet(), n = count.incrementAndGet();
        StringBuilder log = new StringBuilder("TCP mission " + mission + "\n");
        try (Socket socket = s) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            frame(out, 1, 1, mission, 0);
            thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        Thread.sleep(200);
                        frame(out, 0, 8, mission, 0);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            byte[] head = new byte[31];
            while (readFully(in, head)) {
                byte[] body = new byte[(head[27] & 0xFF) | (head[28] & 0xFF) << 8];
                if (!readFully(in, body)) {
                    break;
                }
                int no = (head[25] & 0xFF) | (head[26] & 0xFF) << 8;
                if (head[0] == 0) {
                    continue;
                }
                log.append("kind ").append(head[0]).append(" sign ").append(head[1]).append(" package ").append(no).append(": ")
                        .append(head[0] == 1 ? new String(body, "GBK") : body.length + " bytes of wave data").append('\n');
                frame(out, head[0], 5, mission, no);
                if (head[1] == 7) {
                    frame(out, 2, 7, mission, no);
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        try {
            save(n, "tcp mission " + mission + ".txt", log.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static void frame(OutputStream out, int kind, int sign, int mission, int no) throws IOException {
        byte[] f = new byte[31];
        f[0] = (byte) kind;
        f[1] = (byte) sign;
        for (int i = 0; i < 4; i++) {
            f[2 + i] = (byte) (mission >> (8 * i));
        }
        f[25] = (byte) no;
        f[26] = (byte) (no >> 8);
        int sum = 0;
        for (byte b : f) {
            sum += b;
        }
        f[29] = (byte) (sum % 256);
        synchronized (out) {
            out.write(f);
            out.flush();
        }
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        for (int got = 0, r; got < b.length; got += r) {
            if ((r = in.read(b, got, b.length - got)) < 0) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- the FlashAir card

    /** machine.par: Base64 of {"MachineId","MAC"} (see utils.CryptUtil), for the first machine folder on the card. */
    private synchronized void writeMachinePar() throws IOException {
        File par = new File(card, "SD_WLAN/machine.par");
        File[] dirs = card.listFiles(f -> f.isDirectory() && !f.getName().equals("SD_WLAN"));
        if (par.exists() || dirs == null || dirs.length == 0) {
            return;
        }
        par.getParentFile().mkdirs();
        String mac = String.format("02%010X", dirs[0].getName().hashCode() & 0xFFFFFFFFL);
        JSONObject jo = new JSONObject(true);
        jo.put("MachineId", dirs[0].getName());
        jo.put("MAC", mac);
        Files.write(par.toPath(), Base64.getEncoder().encode(jo.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private void card(HttpExchange ex) throws IOException {
        writeMachinePar();
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        Map<String, String> q = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), q);
        byte[] out;
        if (path.equals("/command.cgi")) {
            File dir = new File(card, q.getOrDefault("DIR", "/"));
            File[] files = dir.listFiles();
            StringBuilder sb = new StringBuilder();
            switch (q.getOrDefault("op", "")) {
                case "100":
                    sb.append("WLANSD_FILELIST\r\n");
                    for (File f : files == null ? new File[0] : files) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date(f.lastModified()));
                        sb.append(q.get("DIR").equals("/") ? "" : q.get("DIR")).append(',').append(f.getName()).append(',')
                                .append(f.isDirectory() ? 0 : f.length()).append(',').append(f.isDirectory() ? 16 : 32).append(',')
                                .append((c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DATE)).append(',')
                                .append(c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2).append("\r\n");
                    }
                    break;
                case "101":
                    sb.append(files == null ? 0 : files.length);
                    break;
                case "102":
                    // A real FlashAir answers op=102 from the card's own update flag. Here the
                    // answer is 1 when a snapshot differs from the one kept at the previous op=102
                    // call, and 0 otherwise. The snapshot holds every name, size and modification
                    // time under the card folder, and the previous call may come from any client.
                    // The first call after start always gives 1, since cardState begins empty.
                    String state = state(card);
                    sb.append(state.equals(cardState) ? 0 : 1);
                    cardState = state;
                    break;
                case "106":
                    // A real FlashAir answers op=106 with its own wireless MAC address. Here the
                    // address is the MAC field of SD_WLAN/machine.par instead. When that file is
                    // missing, writeMachinePar fills the field with 02 followed by the hex of the
                    // first machine folder's name hash.
                    String par = new String(Files.readAllBytes(new File(card, "SD_WLAN/machine.par").toPath()), StandardCharsets.UTF_8);
                    sb.append(JSON.parseObject(new String(Base64.getDecoder().decode(par.trim()), StandardCharsets.UTF_8)).getString("MAC"));
                    break;
            }
            out = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(card, path);
            if (!f.isFile()) {
                keepCard(ex, path, "404 ---\n");
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            try (InputStream in = new FileInputStream(f)) {
                out = in.readAllBytes();
            }
        }
        keepCard(ex, path, "200 ---\n" + (path.equals("/command.cgi") ? new String(out, StandardCharsets.UTF_8) : "the file, " + out.length + " bytes"));
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Keeps a card request in received/ with the answer it gave, as the platforms' requests are kept. */
    private void keepCard(HttpExchange ex, String path, String answer) throws IOException {
        save(count.incrementAndGet(), "card" + path.replaceAll("[^\\w.-]+", "_") + ".txt",
                (ex.getRequestMethod() + " " + ex.getRequestURI() + "\n--- answer " + answer + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String state(File f) {
        StringBuilder sb = new StringBuilder(f.getName() + f.length() + f.lastModified());
        File[] files = f.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File c : files) {
                sb.append('|').append(state(c));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- TLS and threads

    /** A self-signed certificate for 127.0.0.1, made once with the JDK's keytool and kept in the temp folder. */
    static synchronized File keystore() throws Exception {
        if (!ks.exists()) {
            File tmp = File.createTempFile("rs-server-standin", ".p12");
            tmp.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", tmp.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = load(tmp);
            store.setCertificateEntry("trust", store.getCertificate("standin"));
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                store.store(out, PASSWORD.toCharArray());
            }
            tmp.renameTo(ks);
        }
        return ks;
    }

    private static KeyStore load(File f) throws Exception {
        if (f.equals(ks) && loaded != null) {
            return loaded;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return f.equals(ks) ? (loaded = store) : store;
    }

    private static SSLContext context(boolean server) throws Exception {
        KeyStore store = load(keystore());
        SSLContext ctx = SSLContext.getInstance("TLS");
        if (server) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            ctx.init(kmf.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            ctx.init(null, tmf.getTrustManagers(), null);
        }
        return ctx;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "server stand-in");
        t.setDaemon(true);
        t.start();
    }
}
