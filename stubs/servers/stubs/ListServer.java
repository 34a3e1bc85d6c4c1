/*
 * STAND-IN for the outside servers the app reads lists from: an Xtream Codes panel and plain list,
 * guide and media hosting. It serves its own catalog (stubs/servers/catalog.tsv) on this machine:
 *   /player_api.php?username&password[&action]  the panel calls the app makes (credential check;
 *       get_live/vod/series_categories, get_live_streams, get_vod_streams, get_series,
 *       get_vod_info&vod_id, get_series_info&series_id)
 *   /get.php?username&password     the same catalog as an M3U list (live, movies, episodes)
 *   /list.m3u                      that list without credentials, for a plain link
 *   /xmltv.php, /guide.xml, /guide.xml.gz   the XMLTV guide (plain or gzip), around the current hour
 *   /live|movie|series/<user>/<password>/<id>.<ext>, /hls/stream.m3u8, /hls/segment0.ts
 *       media (a generated 2 s WAV tone; Range requests answered with 206)
 *   /logo/<name>.png               a generated cover image
 * Start: java stubs/servers/stubs/ListServer.java [port] [catalog]   (127.0.0.1, default 8932)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public final class ListServer {
  private final List<String[]> rows = new ArrayList<>();
  private final String user;
  private final String password;
  private final HttpServer server;
  /** Requests per path, so a caller can see what was fetched. */
  private final Map<String, AtomicInteger> hits = new HashMap<>();
  /**
   * The same generated WAV tone is served for every live, movie, episode and HLS segment path,
   * whatever the extension or the video Content-Type it is sent with, so players get audio bytes,
   * not a real stream.
   */
  private final byte[] media = tone();

  public ListServer(int port, Path catalog) throws IOException {
    for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.startsWith("#")) {
        rows.add(line.split("\t"));
      }
    }
    String[] account = of("account").get(0);
    user = account[1];
    password = account[2];
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public synchronized int hits(String path) {
    AtomicInteger count = hits.get(path);
    return count == null ? 0 : count.get();
  }

  public void stop() {
    server.stop(0);
  }

  private List<String[]> of(String kind) {
    List<String[]> found = new ArrayList<>();
    for (String[] row : rows) {
      if (row[0].equals(kind)) {
        found.add(row);
      }
    }
    return found;
  }

  /** Whether the catalog holds this id for this kind (an episode's id is its second field). */
  private boolean has(String kind, String id) {
    for (String[] row : of(kind)) {
      if (row[kind.equals("episode") ? 2 : 1].equals(id)) {
        return true;
      }
    }
    return false;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    synchronized (this) {
      hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
    }
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    boolean signedIn = user.equals(query.get("username")) && password.equals(query.get("password"));
    String[] parts = path.split("/");
    try {
      if (path.equals("/player_api.php")) {
        playerApi(exchange, query, signedIn);
      } else if (path.equals("/get.php") || path.equals("/list.m3u")) {
        if (path.equals("/get.php") && !signedIn) {
          send(exchange, 401, "text/plain", "Credenciais inválidas".getBytes(StandardCharsets.UTF_8));
        } else {
          send(exchange, 200, "audio/x-mpegurl", m3u().getBytes(StandardCharsets.UTF_8));
        }
      } else if (path.equals("/xmltv.php") || path.equals("/guide.xml")) {
        send(exchange, 200, "application/xml", xmltv());
      } else if (path.equals("/guide.xml.gz")) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
          gzip.write(xmltv());
        }
        send(exchange, 200, "application/gzip", zipped.toByteArray());
      } else if (path.equals("/hls/stream.m3u8")) {
        // The playlist is fixed and closed with EXT-X-ENDLIST, so it plays as one finished
        // two-second segment, not as a live playlist that a panel keeps extending.
        String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:2.0,\nsegment0.ts\n#EXT-X-ENDLIST\n";
        send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/hls/segment0.ts")) {
        media(exchange);
      } else if (parts.length == 5 && List.of("live", "movie", "series").contains(parts[1])) {
        if (!parts[2].equals(user) || !parts[3].equals(password)) {
          send(exchange, 403, "text/plain", new byte[0]);
        } else if (has(Map.of("live", "live", "movie", "vod", "series", "episode").get(parts[1]),
            parts[4].substring(0, Math.max(0, parts[4].lastIndexOf('.'))))) {
          media(exchange);
        } else {
          send(exchange, 404, "text/plain", new byte[0]);
        }
      } else if (path.startsWith("/logo/")) {
        send(exchange, 200, "image/png", cover(path));
      } else {
        send(exchange, 404, "text/plain", "Não encontrado".getBytes(StandardCharsets.UTF_8));
      }
    } catch (RuntimeException error) {
      send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
    }
  }

  private void playerApi(HttpExchange exchange, Map<String, String> query, boolean signedIn)
      throws IOException {
    String action = query.getOrDefault("action", "");
    if (!signedIn) {
      send(exchange, action.isEmpty() ? 200 : 401, "application/json", bytes("{\"user_info\":{\"auth\":0}}"));
      return;
    }
    String json;
    switch (action) {
      case "":
        // A real panel's answer also carries fields such as exp_date and max_connections in
        // user_info, and the protocol and timezone in server_info; only username, auth, status,
        // url and port are sent here.
        json = "{\"user_info\":{\"username\":" + q(user) + ",\"auth\":1,\"status\":\"Active\"},"
            + "\"server_info\":{\"url\":\"127.0.0.1\",\"port\":\"" + server.getAddress().getPort() + "\"}}";
        break;
      case "get_live_categories":
      case "get_vod_categories":
      case "get_series_categories":
        String kind = action.substring(4, action.indexOf("_categories"));
        StringBuilder categories = new StringBuilder("[");
        for (String[] row : of("category")) {
          if (row[1].equals(kind)) {
            categories.append(categories.length() > 1 ? "," : "").append("{\"category_id\":")
                .append(q(row[2])).append(",\"category_name\":").append(q(row[3])).append(",\"parent_id\":0}");
          }
        }
        json = categories.append("]").toString();
        break;
      case "get_live_streams":
        StringBuilder live = new StringBuilder("[");
        for (String[] row : of("live")) {
          live.append(live.length() > 1 ? "," : "").append("{\"num\":").append(row[1])
              .append(",\"name\":").append(q(row[3])).append(",\"stream_type\":\"live\",\"stream_id\":")
              .append(row[1]).append(",\"stream_icon\":").append(q("/logo/" + row[1] + ".png"))
              .append(",\"epg_channel_id\":").append(q(row[4])).append(",\"category_id\":").append(q(row[2]))
              .append("}");
        }
        json = live.append("]").toString();
        break;
      case "get_vod_streams":
        StringBuilder vod = new StringBuilder("[");
        for (String[] row : of("vod")) {
          vod.append(vod.length() > 1 ? "," : "").append("{\"name\":").append(q(row[3]))
              .append(",\"stream_type\":\"movie\",\"stream_id\":").append(row[1])
              .append(",\"stream_icon\":").append(q(baseUrl() + "/logo/" + row[1] + ".png"))
              .append(",\"category_id\":").append(q(row[2])).append(",\"container_extension\":")
              .append(q(row[4])).append("}");
        }
        json = vod.append("]").toString();
        break;
      case "get_series":
        StringBuilder series = new StringBuilder("[");
        for (String[] row : of("series")) {
          series.append(series.length() > 1 ? "," : "").append(seriesInfo(row))
              .append(",\"series_id\":").append(row[1]).append(",\"category_id\":").append(q(row[2])).append("}");
        }
        json = series.append("]").toString();
        break;
      case "get_vod_info":
        // Movie info here has only name and plot, and movie_data only the id and container; a real
        // panel also sends fields such as duration and images, which the app never gets from this
        // stub.
        json = "{\"info\":[],\"movie_data\":null}";
        for (String[] row : of("vod")) {
          if (row[1].equals(query.get("vod_id"))) {
            json = "{\"info\":{\"name\":" + q(row[3]) + ",\"plot\":" + q(row[5]) + "},\"movie_data\":{\"stream_id\":"
                + row[1] + ",\"container_extension\":" + q(row[4]) + "}}";
          }
        }
        break;
      case "get_series_info":
        json = "{\"info\":[],\"episodes\":[]}";
        for (String[] row : of("series")) {
          if (row[1].equals(query.get("series_id"))) {
            Map<String, StringBuilder> seasons = new HashMap<>();
            for (String[] episode : of("episode")) {
              if (episode[1].equals(row[1])) {
                StringBuilder season = seasons.computeIfAbsent(episode[3], key -> new StringBuilder());
                season.append(season.length() > 0 ? "," : "").append("{\"id\":").append(q(episode[2]))
                    .append(",\"episode_num\":").append(episode[4]).append(",\"title\":").append(q(episode[5]))
                    .append(",\"container_extension\":").append(q(episode[6])).append("}");
              }
            }
            StringBuilder episodes = new StringBuilder("{");
            seasons.forEach((number, list) ->
                episodes.append(episodes.length() > 1 ? "," : "").append(q(number)).append(":[").append(list).append("]"));
            json = "{\"info\":" + seriesInfo(row) + "},\"episodes\":" + episodes.append("}") + "}";
          }
        }
        break;
      default:
        send(exchange, 400, "application/json", bytes("{\"error\":\"unknown action\"}"));
        return;
    }
    send(exchange, 200, "application/json", bytes(json));
  }

  /** A series' fields, its object left open for more. */
  private String seriesInfo(String[] row) {
    return "{\"name\":" + q(row[3]) + ",\"cover\":" + q("/logo/series-" + row[1] + ".png") + ",\"plot\":" + q(row[4]);
  }

  private String m3u() {
    String base = baseUrl();
    Map<String, String> groups = new HashMap<>();
    for (String[] row : of("category")) {
      groups.put(row[1] + ":" + row[2], row[3]);
    }
    StringBuilder list = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php\"\n");
    String credentials = "/" + user + "/" + password + "/";
    for (String[] row : of("live")) {
      list.append("#EXTINF:-1 tvg-id=\"").append(row[4]).append("\" tvg-logo=\"/logo/").append(row[1])
          .append(".png\" group-title=\"").append(groups.get("live:" + row[2])).append("\",").append(row[3])
          .append('\n').append(base).append("/live").append(credentials).append(row[1]).append(".ts\n");
    }
    for (String[] row : of("vod")) {
      list.append("#EXTINF:-1 tvg-logo=\"").append(base).append("/logo/").append(row[1])
          .append(".png\" group-title=\"").append(groups.get("vod:" + row[2])).append("\",").append(row[3])
          .append('\n').append(base).append("/movie").append(credentials).append(row[1]).append('.')
          .append(row[4]).append('\n');
    }
    for (String[] row : of("series")) {
      for (String[] episode : of("episode")) {
        if (episode[1].equals(row[1])) {
          list.append("#EXTINF:-1 tvg-logo=\"").append(base).append("/logo/series-").append(row[1])
              .append(".png\" group-title=\"").append(groups.get("series:" + row[2])).append("\",")
              .append(String.format("%s S%02dE%02d", row[3], Integer.parseInt(episode[3]), Integer.parseInt(episode[4])))
              .append('\n').append(base).append("/series").append(credentials).append(episode[2]).append('.')
              .append(episode[6]).append('\n');
        }
      }
    }
    return list.toString();
  }

  private byte[] xmltv() {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Times are not fixed: each request rebuilds the guide from the current UTC hour plus the
    // catalog's minute offsets, so the programmes always surround now, unlike a real guide whose
    // times stay put.
    long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n");
    for (String[] row : of("live")) {
      xml.append("  <channel id=\"").append(row[4]).append("\"><display-name>").append(x(row[3]))
          .append("</display-name></channel>\n");
    }
    for (String[] row : of("programme")) {
      long start = hour + Long.parseLong(row[2]) * 60_000L;
      long stop = start + Long.parseLong(row[3]) * 60_000L;
      xml.append("  <programme start=\"").append(format.format(new Date(start))).append("\" stop=\"")
          .append(format.format(new Date(stop))).append("\" channel=\"").append(row[1]).append("\"><title>")
          .append(x(row[4])).append("</title><desc>").append(x(row[5])).append("</desc></programme>\n");
    }
    return bytes(xml.append("</tv>\n").toString());
  }

  /** Media bytes with the byte ranges players and TVs ask for. */
  private void media(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath();
    String type = name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".mkv") ? "video/x-matroska" : "video/mp4";
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    String range = exchange.getRequestHeaders().getFirst("Range");
    int from = 0;
    int to = media.length - 1;
    if (range != null && range.startsWith("bytes=")) {
      // Only start-end and open-ended start- ranges are read. A suffix range such as bytes=-500
      // leaves bounds[0] empty, fails to parse and is answered 500 by handle, whereas a standard
      // HTTP server returns the last 500 bytes.
      String[] bounds = range.substring(6).split("-", -1);
      from = Integer.parseInt(bounds[0]);
      if (!bounds[1].isEmpty()) {
        to = Math.min(to, Integer.parseInt(bounds[1]));
      }
      if (from > to) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
        send(exchange, 416, type, new byte[0]);
        return;
      }
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
    }
    byte[] part = java.util.Arrays.copyOfRange(media, from, to + 1);
    send(exchange, range == null ? 200 : 206, type, part);
  }

  /** Two seconds of a 440 Hz tone as 8 kHz, 16-bit mono WAV. */
  private static byte[] tone() {
    int samples = 16_000;
    ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    for (int i = 0; i < samples; i++) {
      wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000.0) * 8000));
    }
    return wav.array();
  }

  /** A solid cover whose colour follows its name. */
  private static byte[] cover(String path) throws IOException {
    BufferedImage image = new BufferedImage(160, 240, BufferedImage.TYPE_INT_RGB);
    Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        image.setRGB(x, y, color.getRGB());
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private static String q(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String x(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    boolean head = exchange.getRequestMethod().equals("HEAD");
    if (head) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    }
    exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
    if (!head) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8932;
    Path catalog = Path.of(args.length > 1 ? args[1] : "stubs/servers/catalog.tsv");
    ListServer server = new ListServer(port, catalog);
    System.out.println("List / Xtream stand-in on " + server.baseUrl() + " (user " + server.user
        + ", password " + server.password + ")");
  }
}
