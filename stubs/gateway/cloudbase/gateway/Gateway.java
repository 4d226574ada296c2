// Stand-in for the CloudBase HTTP gateway, a cloud service that can't be reached here: a JDK
// HttpServer on 127.0.0.1 serving the routes that the CloudBase components call.
package cloudbase.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one environment: the requests of the network stand-in arrive as /{envId}/v1/...; an
 * unknown env ID gives 404 and a Bearer token other than the one it was started with gives 401.
 * Tables are in MariaDB (rdb) and PostgreSQL (pgdb), documents in memory, stored files in a folder
 * of its own, and functions are stubs/functions/{name}.js run with node.
 */
public final class Gateway {
  private static final String PORT_PROPERTY = "cloudbase.gateway.port";
  private static final Pattern TABLE = Pattern.compile("/v1/(rdb|pgdb)/rest/([^/]+)");
  private static final Pattern DOCUMENTS = Pattern.compile(
      "/v1/database/instances/\\(default\\)/databases/\\(default\\)/collections/([^/]+)/documents(?:/([^/]+))?");
  private static final Pattern STORAGE = Pattern.compile(
      "/v1/storages/(get-objects-upload-info|get-objects-download-info|delete-objects)");
  private static final Pattern FUNCTION = Pattern.compile("/v1/functions/([^/]+)");
  private static final Pattern OBJECT = Pattern.compile("/storage/(.+)");
  /**
   * main gets only the parsed event, with no context argument, whereas CloudBase calls a Node
   * function's main with the event and a context.
   */
  private static final String NODE_RUNNER = "let s='';process.stdin.on('data',d=>s+=d).on('end',async()=>{"
      + "const r=await require(process.argv[1]).main(JSON.parse(s||'{}'));"
      + "process.stdout.write(JSON.stringify(r===undefined?null:r))})";

  private final String envId;
  private final String token;
  private final String baseUrl;
  private final RestTables mariadb = RestTables.mariadb();
  private final RestTables postgresql = RestTables.postgresql();
  private final Map<String, Map<String, JSONObject>> collections = new ConcurrentHashMap<>();
  private final Path files = Files.createTempDirectory("cloudbase-storage");
  private final String secret = UUID.randomUUID().toString();

  private Gateway(String envId, String token, int port) throws IOException {
    this.envId = envId;
    this.token = token;
    this.baseUrl = "http://127.0.0.1:" + port + "/" + envId;
  }

  /** Starts the gateway for one env ID and token, with the network stand-in, once per JVM. */
  public static synchronized void start(String envId, String token) throws IOException {
    if (System.getProperty(PORT_PROPERTY) != null) {
      return;
    }
    // Plain HTTP on a loopback port chosen at start, whereas the CloudBase gateway is reached over
    // HTTPS at its own host; Network maps that host here.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    int port = server.getAddress().getPort();
    Gateway gateway = new Gateway(envId, token, port);
    server.createContext("/", gateway::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    URL.setURLStreamHandlerFactory(new Network(port));
    System.setProperty(PORT_PROPERTY, String.valueOf(port));
  }

  /** A response: status, JSON or raw body, and the Content-Range header when there is one. */
  record Reply(int status, byte[] body, String contentRange) {
    Reply(int status, Object json) {
      this(status, json.toString().getBytes(StandardCharsets.UTF_8), null);
    }
  }

  static Reply error(int status, String code, String message) {
    return new Reply(status, new JSONObject(Map.of("code", code, "message", message)));
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
      String path = parts.length > 2 ? "/" + parts[2] : "/";
      reply = !parts[1].equals(envId) ? error(404, "INVALID_ENV", "环境不存在: " + parts[1])
          : route(exchange, path);
    } catch (IllegalArgumentException | org.json.JSONException e) {
      reply = error(400, "INVALID_PARAM", String.valueOf(e.getMessage()));
    } catch (Exception e) {
      reply = error(500, "INTERNAL_ERROR", String.valueOf(e.getMessage()));
    }
    if (reply.contentRange() != null) {
      exchange.getResponseHeaders().set("Content-Range", reply.contentRange());
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply.body());
    }
  }

  private Reply route(HttpExchange exchange, String path) throws Exception {
    String method = exchange.getRequestMethod();
    byte[] body = exchange.getRequestBody().readAllBytes();
    String text = new String(body, StandardCharsets.UTF_8);
    List<String[]> query = parseQuery(exchange.getRequestURI().getRawQuery());
    Matcher m;
    if ((m = OBJECT.matcher(path)).matches()) {
      return object(method, decode(m.group(1)), body, exchange.getRequestHeaders().getFirst("Authorization"));
    }
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      return error(401, "INVALID_ACCESS_TOKEN", "AccessToken无效");
    }
    if ((m = TABLE.matcher(path)).matches()) {
      RestTables database = m.group(1).equals("rdb") ? mariadb : postgresql;
      return database.handle(method, decode(m.group(2)), query, text,
          String.valueOf(exchange.getRequestHeaders().getFirst("Prefer")));
    }
    if ((m = DOCUMENTS.matcher(path)).matches()) {
      return documents(method, decode(m.group(1)), m.group(2) == null ? null : decode(m.group(2)), query, text);
    }
    if ((m = STORAGE.matcher(path)).matches() && method.equals("POST")) {
      return storage(m.group(1), new JSONArray(text));
    }
    if ((m = FUNCTION.matcher(path)).matches() && method.equals("POST")) {
      return function(decode(m.group(1)), text);
    }
    return error(404, "NOT_FOUND", "接口不存在: " + method + " " + path);
  }

  static List<String[]> parseQuery(String rawQuery) {
    List<String[]> pairs = new ArrayList<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (!pair.isEmpty()) {
        pairs.add(new String[] {URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
      }
    }
    return pairs;
  }

  static String param(List<String[]> query, String name) {
    return query.stream().filter(p -> p[0].equals(name)).map(p -> p[1]).findFirst().orElse(null);
  }

  private static String decode(String segment) {
    return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  // ==================== NoSQL documents ====================

  private Reply documents(String method, String collection, String id, List<String[]> query, String body)
      throws Exception {
    Map<String, JSONObject> docs = collections.computeIfAbsent(collection, c -> new LinkedHashMap<>());
    synchronized (docs) {
      if (id != null) {
        JSONObject doc = docs.get(id);
        if (doc == null) {
          return error(404, "DOCUMENT_NOT_FOUND", "文档不存在: " + id);
        }
        if (method.equals("DELETE")) {
          docs.remove(id);
          return new Reply(200, new JSONObject().put("deleted", 1));
        }
        return new Reply(200, new JSONObject().put("data", doc));
      }
      String filterText = param(query, "filter");
      JSONObject filter = new JSONObject(filterText == null ? "{}" : filterText);
      List<JSONObject> matches = new ArrayList<>();
      for (JSONObject doc : docs.values()) {
        boolean match = true;
        for (String key : filter.keySet()) {
          // Only plain equality of stringified values, so 1 and "1" match and a query operator
          // object is compared as text; the CloudBase document database keeps types apart and
          // evaluates such operators.
          match &= String.valueOf(doc.opt(key)).equals(String.valueOf(filter.get(key)));
        }
        if (match) {
          matches.add(doc);
        }
      }
      switch (method) {
        case "GET":
          JSONObject result = new JSONObject().put("total", matches.size());
          return new Reply(200, "true".equals(param(query, "count")) ? result : result.put("data", new JSONArray(matches)));
        case "POST":
          JSONArray inserted = new JSONArray(body);
          JSONArray ids = new JSONArray();
          for (int i = 0; i < inserted.length(); i++) {
            String newId = UUID.randomUUID().toString().replace("-", "");
            docs.put(newId, inserted.getJSONObject(i).put("_id", newId));
            ids.put(newId);
          }
          return new Reply(200, new JSONObject().put("insertedIds", ids));
        case "PATCH":
          JSONObject set = new JSONObject(body).getJSONObject("$set");
          for (JSONObject doc : matches) {
            for (String key : set.keySet()) {
              doc.put(key, set.get(key));
            }
          }
          return new Reply(200, new JSONObject().put("updated", matches.size()));
        default:
          return error(405, "METHOD_NOT_ALLOWED", method);
      }
    }
  }

  // ==================== Storage ====================

  private Reply storage(String action, JSONArray items) throws Exception {
    JSONArray results = new JSONArray();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      JSONObject result = new JSONObject();
      if (action.equals("get-objects-upload-info")) {
        String objectId = item.getString("objectId");
        result.put("objectId", objectId)
            .put("cloudObjectId", "cloud://" + envId + ".files/" + objectId)
            .put("uploadUrl", objectUrl(objectId))
            .put("downloadUrl", objectUrl(objectId))
            .put("authorization", sign(objectId));
      } else {
        String cloudObjectId = item.getString("cloudObjectId");
        String prefix = "cloud://" + envId + ".files/";
        String objectId = cloudObjectId.startsWith(prefix) ? cloudObjectId.substring(prefix.length()) : null;
        result.put("cloudObjectId", cloudObjectId);
        if (objectId == null || !Files.isRegularFile(files.resolve(objectId))) {
          result.put("code", "OBJECT_NOT_EXIST").put("message", "文件不存在: " + cloudObjectId);
        } else if (action.equals("delete-objects")) {
          Files.delete(files.resolve(objectId));
        } else {
          result.put("downloadUrl", objectUrl(objectId));
        }
      }
      results.put(result);
    }
    return new Reply(200, results);
  }

  private String objectUrl(String objectId) {
    StringBuilder url = new StringBuilder(baseUrl).append("/storage");
    for (String segment : objectId.split("/")) {
      url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return url.toString();
  }

  private String sign(String objectId) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest((secret + "/" + objectId).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder("q-sign-sha256=");
    for (byte b : digest) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private Reply object(String method, String objectId, byte[] body, String authorization) throws Exception {
    Path file = files.resolve(objectId);
    if (method.equals("PUT")) {
      if (!sign(objectId).equals(authorization)) {
        return error(403, "SIGNATURE_MISMATCH", "上传签名无效");
      }
      Files.createDirectories(file.getParent());
      Files.write(file, body);
      return new Reply(200, new byte[0], null);
    }
    return Files.isRegularFile(file) ? new Reply(200, Files.readAllBytes(file), null)
        : error(404, "OBJECT_NOT_EXIST", "文件不存在: " + objectId);
  }

  // ==================== Functions ====================

  private Reply function(String name, String event) throws Exception {
    Path script = Paths.get("stubs", "functions", name + ".js").toAbsolutePath();
    if (!name.matches("[\\w-]+") || !Files.isRegularFile(script)) {
      return error(404, "FUNCTION_NOT_FOUND", "云函数不存在: " + name);
    }
    Process node = new ProcessBuilder("node", "-e", NODE_RUNNER, script.toString()).start();
    try (OutputStream in = node.getOutputStream()) {
      in.write(event.getBytes(StandardCharsets.UTF_8));
    }
    String output = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String errors = new String(node.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return node.waitFor() == 0 ? new Reply(200, output.getBytes(StandardCharsets.UTF_8), null)
        : error(500, "FUNCTION_EXECUTE_FAIL", errors.trim());
  }
}
