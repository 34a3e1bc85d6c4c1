/*
 * STAND-IN for the activation server, a licence server that can't be had here. It registers
 * devices for real (it makes and remembers each device id, installation token and activation code)
 * and ALWAYS REFUSES authorization: every known token is answered "pending". No setting or request
 * makes it authorize. It answers the two calls core.ActivationApi makes:
 *   POST /api/devices/register   -> {deviceId, token, activation: {code, trialHours}}
 *   GET  /api/activation          (Authorization: Bearer <token>) -> pending, or 401 for an unknown token
 * Start: java stubs/servers/stubs/ActivationServer.java [port]   (listens on 127.0.0.1, default 8931)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ActivationServer {
  private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final Pattern EXISTING_CODE = Pattern.compile("\"existingCode\"\\s*:\\s*\"([A-Z0-9]+)\"");

  private record Device(String id, String code) {}

  private final SecureRandom random = new SecureRandom();
  private final Map<String, Device> byToken = new ConcurrentHashMap<>();
  private final Map<String, Device> byCode = new ConcurrentHashMap<>();
  private final HttpServer server;

  public ActivationServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/devices/register", this::register);
    server.createContext("/api/activation", this::activation);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** How many devices it has registered. */
  public int devices() {
    return byCode.size();
  }

  public void stop() {
    server.stop(0);
  }

  private void register(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")) {
      send(exchange, 405, "{\"message\":\"Use POST.\"}");
      return;
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!body.trim().startsWith("{")) {
      send(exchange, 400, "{\"message\":\"Corpo JSON inválido.\"}");
      return;
    }
    // A device that sends the code it was given keeps its id and code and gets a new token.
    Matcher existing = EXISTING_CODE.matcher(body);
    Device device = existing.find() ? byCode.get(existing.group(1)) : null;
    if (device == null) {
      device = new Device(UUID.randomUUID().toString(), newCode());
      byCode.put(device.code(), device);
    }
    String token = token();
    byToken.put(token, device);
    send(exchange, 201, "{\"deviceId\":\"" + device.id() + "\",\"token\":\"" + token + "\","
        + "\"activation\":{\"code\":\"" + device.code() + "\",\"status\":\"pending\",\"trialHours\":0},"
        + "\"whatsapp\":null}");
  }

  private void activation(HttpExchange exchange) throws IOException {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    Device device = header != null && header.startsWith("Bearer ") ? byToken.get(header.substring(7)) : null;
    if (device == null) {
      send(exchange, 401, "{\"message\":\"Token de instalação desconhecido.\"}");
      return;
    }
    long now = System.currentTimeMillis() / 1000;
    send(exchange, 200, "{\"activation\":{\"status\":\"pending\",\"authorized\":false,\"code\":\""
        + device.code() + "\",\"serverTime\":" + now + ",\"trialEndsAt\":null},\"lease\":null}");
  }

  private String newCode() {
    while (true) {
      StringBuilder code = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
      }
      if (!byCode.containsKey(code.toString())) {
        return code.toString();
      }
    }
  }

  private String token() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    ActivationServer server = new ActivationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8931);
    System.out.println("Activation stand-in (always pending) on http://127.0.0.1:" + server.port());
  }
}
