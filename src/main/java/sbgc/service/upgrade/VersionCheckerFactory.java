package sbgc.service.upgrade;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sbgc.common.FirmwareInfoImpl;
import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.utils.DateUtil;
import sbgc.utils.Log;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

/**
 * Asks the update server for the latest firmware version and the firmwares offered to this
 * board. The server's address is the setting "update.server.url" (default: the project's
 * address). The request is
 * <pre>GET &lt;server&gt;/firmware/versions?sn=..&amp;board=..&amp;firmware=..&amp;beta=..&amp;experimental=..&amp;compatible_only=..</pre>
 * and the reply is XML:
 * <pre>&lt;firmwares latest="2702"&gt;
 *   &lt;firmware version="2702" id="12" title=".." date="yyyy-MM-dd" gui_version="2702" gui_url=".." flags="0"&gt;description&lt;/firmware&gt;
 * &lt;/firmwares&gt;</pre>
 */
public class VersionCheckerFactory {
    static final Log logger = Log.getLogger(VersionCheckerFactory.class.getName());

    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int READ_TIMEOUT_MS = 30000;

    public static String getServerUrl() {
        return Settings.get("update.server.url", CallaLinApp.PROJECT_URI);
    }

    /**
     * Runs one check and reports it to the listener; a failure throws after onEndCheck. The flag
     * tells a check that the user started from one started on connect. Returns true when the
     * check ran.
     */
    public static boolean check(IVersionCheckerListener listener, boolean userInitiated) throws Exception {
        logger.info("Checking for new firmware" + (userInitiated ? "" : " in the background") + "..");
        listener.onStartCheck();
        try {
            BoardInfo board = BoardInfo.getBoardInfo();
            String query = "beta=" + Settings.is("firmware_update.check_beta")
                + "&experimental=" + Settings.is("firmware_update.experimental")
                + "&compatible_only=" + Settings.is("firmware_update.compatible_only", true);
            if (board != null) {
                query += "&board=" + board.boardVer + "&firmware=" + board.getFrwVer() + param("sn", board.getDeviceId());
            }
            Document doc;
            InputStream in = open("/firmware/versions?" + query).getInputStream();
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            Element root = doc.getDocumentElement();
            listener.onLatestFirmwareVersion(VersionFactory.getVersion(Integer.parseInt(root.getAttribute("latest"))));

            ArrayList<IFirmwareInfo> firmwares = new ArrayList<IFirmwareInfo>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            NodeList items = root.getElementsByTagName("firmware");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                String date = e.getAttribute("date");
                String title = e.getAttribute("title");
                firmwares.add(new FirmwareInfoImpl(
                    Integer.parseInt(e.getAttribute("version")),
                    Integer.parseInt(e.getAttribute("id")),
                    title.length() > 0 ? title : null,
                    e.getTextContent(),
                    date.length() > 0 ? dateFormat.parse(date) : null,
                    e.hasAttribute("gui_version") ? Integer.parseInt(e.getAttribute("gui_version")) : -1,
                    e.getAttribute("gui_url"),
                    e.hasAttribute("flags") ? Integer.parseInt(e.getAttribute("flags")) : 0
                ));
            }
            listener.onVersionsLoaded(firmwares);

            Settings.set("last.version.check.date", DateUtil.format(new Date(), "yyyy.MM.dd"));
            Settings.save();
            return true;
        } finally {
            listener.onEndCheck();
        }
    }

    /** "&amp;name=value", URL-encoded; empty for a null value. */
    static String param(String name, String value) throws Exception {
        return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
    }

    /** Opens a GET request to the update server; an HTTP error throws with the server's text. */
    static HttpURLConnection open(String pathAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + pathAndQuery).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String msg = conn.getResponseMessage();
            InputStream err = conn.getErrorStream();
            if (err != null) {
                msg = new String(err.readAllBytes(), "UTF-8").trim();
                err.close();
            }
            throw new Exception("Update server: HTTP " + conn.getResponseCode() + " " + msg);
        }
        return conn;
    }
}
