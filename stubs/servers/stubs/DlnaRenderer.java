/*
 * STAND-IN for a DLNA TV (a UPnP MediaRenderer), a device that isn't here. It answers the SOAP
 * actions ui.DlnaPlayback sends, keeps the renderer's state and reports UPnP errors as a TV does
 * (HTTP 500 with a SOAP Fault and an errorCode):
 *   /AVTransport/control       SetAVTransportURI, Play, Pause, Stop, Seek
 *   /RenderingControl/control  GetVolume, SetVolume
 *   /description.xml           its device description (SSDP discovery itself is not run here)
 * On Play it fetches the first bytes of the current URI, as a TV does; a link it can't fetch fails
 * with 716. It can be set to refuse links that start with a given prefix (error 714), so that the
 * app's relay path runs.
 * Start: java stubs/servers/stubs/DlnaRenderer.java [port] [refused link prefix]   (127.0.0.1, default 8933)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer {
  private static final String AV = "urn:schemas-upnp-org:service:AVTransport:1";
  private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

  private final HttpServer server;
  private final String refusedPrefix;
  private String uri;
  private String metadata = "";
  private String state = "NO_MEDIA_PRESENT";
  private String position = "00:00:00";
  private int volume = 20;
  private int bytesFetched;

  public DlnaRenderer(int port, String refusedPrefix) throws IOException {
    this.refusedPrefix = refusedPrefix;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/AVTransport/control", exchange -> control(exchange, AV));
    server.createContext("/RenderingControl/control", exchange -> control(exchange, RC));
    server.createContext("/description.xml", this::description);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public synchronized String uri() {
    return uri;
  }

  public synchronized String metadata() {
    return metadata;
  }

  public synchronized String state() {
    return state;
  }

  public synchronized String position() {
    return position;
  }

  public synchronized int volume() {
    return volume;
  }

  /** Bytes read from the current URI at the last Play. */
  public synchronized int bytesFetched() {
    return bytesFetched;
  }

  public void stop() {
    server.stop(0);
  }

  private void description(HttpExchange exchange) throws IOException {
    // A UPnP device description also carries specVersion, a UDN, manufacturer and model fields,
    // and per service a serviceId, SCPDURL and eventSubURL; this one gives only the types, the
    // name and the two control URLs.
    String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
        + "<friendlyName>TV da Sala (stub)</friendlyName><serviceList>"
        + "<service><serviceType>" + AV + "</serviceType><controlURL>/AVTransport/control</controlURL></service>"
        + "<service><serviceType>" + RC + "</serviceType><controlURL>/RenderingControl/control</controlURL></service>"
        + "</serviceList></device></root>";
    send(exchange, 200, xml);
  }

  private synchronized void control(HttpExchange exchange, String service) throws IOException {
    String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!soapAction.startsWith(service + "#")) {
      fault(exchange, 401, "Invalid Action");
      return;
    }
    String action = soapAction.substring(service.length() + 1);
    String out = "";
    // InstanceID and the Speed and Channel arguments are never read, so any value passes, whereas
    // a UPnP renderer answers an unknown InstanceID with error 718.
    switch (action) {
      case "SetAVTransportURI":
        String link = unescape(field(body, "CurrentURI"));
        if (link.isEmpty()) {
          fault(exchange, 402, "Invalid Args");
          return;
        }
        if (refusedPrefix != null && link.startsWith(refusedPrefix)) {
          fault(exchange, 714, "Illegal MIME-type");
          return;
        }
        uri = link;
        metadata = unescape(field(body, "CurrentURIMetaData"));
        state = "STOPPED";
        position = "00:00:00";
        break;
      case "Play":
        if (uri == null) {
          fault(exchange, 701, "Transition not available");
          return;
        }
        bytesFetched = fetch(uri);
        if (bytesFetched <= 0) {
          fault(exchange, 716, "Resource not found");
          return;
        }
        state = "PLAYING";
        break;
      case "Pause":
        if (!state.equals("PLAYING")) {
          fault(exchange, 701, "Transition not available");
          return;
        }
        state = "PAUSED_PLAYBACK";
        break;
      case "Stop":
        state = uri == null ? "NO_MEDIA_PRESENT" : "STOPPED";
        break;
      case "Seek":
        String target = field(body, "Target");
        // Only two-digit HH:MM:SS targets pass and the Unit argument is ignored; UPnP REL_TIME
        // also allows one-digit hours and fractional seconds, which this stub refuses with 711.
        if (uri == null || !target.matches("\\d{2}:\\d{2}:\\d{2}")) {
          fault(exchange, 711, "Illegal seek target");
          return;
        }
        // position is only a stored value: it changes on Seek or a new URI and does not advance
        // while PLAYING, as it does on a TV.
        position = target;
        break;
      case "GetVolume":
        out = "<CurrentVolume>" + volume + "</CurrentVolume>";
        break;
      case "SetVolume":
        String desired = field(body, "DesiredVolume");
        if (!desired.matches("\\d{1,3}") || Integer.parseInt(desired) > 100) {
          fault(exchange, 402, "Invalid Args");
          return;
        }
        volume = Integer.parseInt(desired);
        break;
      default:
        fault(exchange, 401, "Invalid Action");
        return;
    }
    send(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + out
        + "</u:" + action + "Response>"));
  }

  /** Reads up to 64 KB of the link, as a TV buffers before it plays; 0 when it can't. */
  private static int fetch(String link) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
      connection.setRequestProperty("Range", "bytes=0-65535");
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      if (connection.getResponseCode() / 100 != 2) {
        return 0;
      }
      try (InputStream input = connection.getInputStream()) {
        return input.readNBytes(65_536).length;
      }
    } catch (IOException error) {
      return 0;
    }
  }

  private static String field(String body, String name) {
    Matcher match = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
    return match.find() ? match.group(1).trim() : "";
  }

  private static String unescape(String text) {
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&");
  }

  private static String envelope(String content) {
    return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content
        + "</s:Body></s:Envelope>";
  }

  private static void fault(HttpExchange exchange, int code, String description) throws IOException {
    send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
        + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
        + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
  }

  private static void send(HttpExchange exchange, int status, String xml) throws IOException {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    DlnaRenderer renderer = new DlnaRenderer(args.length > 0 ? Integer.parseInt(args[0]) : 8933,
        args.length > 1 ? args[1] : null);
    System.out.println("DLNA renderer stand-in on " + renderer.baseUrl() + "/description.xml");
  }
}
