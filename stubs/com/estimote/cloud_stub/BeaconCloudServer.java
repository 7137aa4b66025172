// Stand-in for the beacon cloud (the mesh management and proximity REST API that
// com.estimote.cloud_plugin calls; the real one cannot be reached here): a small HTTP server on
// 127.0.0.1, on a free port, keeping apps, devices, meshes with their message buffers and settings
// versions, pending commands and asset-tracking reports in memory, seeded from
// beacon-cloud-seed.json beside this file. Point the module at it with
// CloudManagerConfiguration.cloudEndpointBaseURL = getBaseUrl(), cloudEndpointPort = getPort().
// Start alone: main() (see the README).
package com.estimote.cloud_stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okio.ByteString;
import okio.Okio;

public final class BeaconCloudServer implements Closeable {

  public static final String SEED = "stubs/com/estimote/cloud_stub/beacon-cloud-seed.json";

  private static final Pattern MESH_BUFFER = Pattern.compile("/v3/mesh/(-?\\d+)/message_buffer");
  private static final Pattern COMMANDS = Pattern.compile("/v3/devices/([^/]+)/commands");
  private static final Pattern CONFIRM_COMMANDS = Pattern.compile("/v3/devices/([^/]+)/commands/confirm");
  private static final Pattern DEVICE = Pattern.compile("/v3/devices/([^/]+)");

  private static final class Mesh {
    byte[] messageBuffer;
    int settingsVersion;
  }

  /** A status code and a JSON body (none for 204). */
  private static final class Reply {
    final int code;
    final String body;

    Reply(int code, String body) {
      this.code = code;
      this.body = body;
    }
  }

  private HttpServer server;
  /** Authorization header values of the known apps. */
  private final Set<String> authorizations = new HashSet<>();
  private final Map<Long, Mesh> meshes = new LinkedHashMap<>();
  private final Map<String, JsonObject> devices = new LinkedHashMap<>();
  private final Map<String, List<String>> pendingCommands = new HashMap<>();
  private final List<JsonObject> reports = new ArrayList<>();

  public BeaconCloudServer(Path seed) throws IOException {
    JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
    for (JsonElement app : data.getAsJsonArray("apps")) {
      String idAndToken = app.getAsJsonObject().get("app_id").getAsString() + ":" + app.getAsJsonObject().get("app_token").getAsString();
      authorizations.add("Basic " + ByteString.encodeUtf8(idAndToken).base64());
    }
    for (JsonElement element : data.getAsJsonArray("meshes")) {
      JsonObject json = element.getAsJsonObject();
      Mesh mesh = new Mesh();
      mesh.messageBuffer = ByteString.decodeBase64(json.get("message_buffer").getAsString()).toByteArray();
      mesh.settingsVersion = json.get("settings_version").getAsInt();
      meshes.put(json.get("mesh_identifier").getAsLong(), mesh);
    }
    for (JsonElement element : data.getAsJsonArray("devices")) {
      JsonObject device = element.getAsJsonObject();
      List<String> commands = new ArrayList<>();
      for (JsonElement command : device.remove("commands").getAsJsonArray()) commands.add(command.getAsString());
      String id = device.get("identifier").getAsString();
      devices.put(id, device);
      pendingCommands.put(id, commands);
    }
  }

  public void start() throws IOException {
    // Port 0 lets the system pick a free port on each start, so getPort() is only valid after
    // start(), unlike the real cloud's fixed endpoint.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1";
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The asset-tracking reports received so far. */
  public synchronized List<JsonObject> getReports() {
    return new ArrayList<>(reports);
  }

  /** A device as the cloud now holds it, or null. */
  public synchronized JsonObject getDevice(String id) {
    JsonObject device = devices.get(id);
    return device == null ? null : device.deepCopy();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8();
    Reply reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
        exchange.getRequestHeaders().getFirst("Authorization"), body);
    if (reply.body == null) {
      exchange.sendResponseHeaders(reply.code, -1);
    } else {
      byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(reply.code, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
    exchange.close();
  }

  private synchronized Reply dispatch(String method, String path, String authorization, String body) {
    if (!authorizations.contains(authorization)) return error(401, "unknown app or token");
    try {
      Matcher m;
      if (method.equals("GET") && path.equals("/v2/mesh")) return json(200, meshesList());
      if (method.equals("POST") && path.equals("/v2/mesh/confirm")) return json(200, confirmMeshSettings(parse(body).getAsJsonArray()));
      if (method.equals("GET") && path.equals("/v2/devices")) return json(200, allDevices());
      if (method.equals("POST") && path.equals("/v3/asset_tracking/reports")) return json(201, data(addReport(parse(body).getAsJsonObject())));
      if ((m = MESH_BUFFER.matcher(path)).matches()) {
        Mesh mesh = meshes.get(Long.parseLong(m.group(1)));
        if (mesh == null) return error(404, "no mesh " + m.group(1));
        if (method.equals("PUT")) {
          mesh.messageBuffer = ByteString.decodeHex(parse(body).getAsJsonObject().get("message_buffer").getAsString()).toByteArray();
        }
        return json(200, data(messageBuffer(mesh)));
      }
      if ((m = CONFIRM_COMMANDS.matcher(path)).matches() && method.equals("POST")) {
        List<String> pending = pendingCommands.get(m.group(1));
        if (pending == null) return error(404, "no device " + m.group(1));
        for (JsonElement done : parse(body).getAsJsonObject().getAsJsonArray("commands")) pending.remove(done.getAsString());
        return new Reply(204, null);
      }
      if ((m = COMMANDS.matcher(path)).matches()) {
        List<String> pending = pendingCommands.get(m.group(1));
        if (pending == null) return error(404, "no device " + m.group(1));
        if (method.equals("DELETE")) {
          pending.clear();
          return new Reply(204, null);
        }
        JsonArray commands = new JsonArray();
        for (String command : pending) commands.add(command);
        return json(200, data(commands));
      }
      if ((m = DEVICE.matcher(path)).matches()) {
        JsonObject device = devices.get(m.group(1));
        if (device == null) return error(404, "no device " + m.group(1));
        if (method.equals("POST")) updateSettings(device, parse(body).getAsJsonObject());
        return json(200, data(device));
      }
      return error(404, method + " " + path + " is not a route of the beacon cloud");
    } catch (RuntimeException e) {
      return error(400, "bad request: " + e);
    }
  }

  private JsonArray meshesList() {
    JsonArray list = new JsonArray();
    for (Map.Entry<Long, Mesh> mesh : meshes.entrySet()) {
      JsonArray members = new JsonArray();
      for (JsonObject device : devices.values()) {
        if (mesh.getKey().equals(meshIdOf(device))) members.add(device.get("identifier"));
      }
      JsonObject config = new JsonObject();
      config.addProperty("mesh_identifier", mesh.getKey());
      config.add("devices", members);
      list.add(config);
    }
    return list;
  }

  private JsonArray allDevices() {
    JsonArray list = new JsonArray();
    for (JsonObject device : devices.values()) list.add(device);
    return list;
  }

  private JsonObject messageBuffer(Mesh mesh) {
    JsonObject buffer = new JsonObject();
    buffer.addProperty("message_buffer", ByteString.of(mesh.messageBuffer).base64());
    buffer.addProperty("settings_version", mesh.settingsVersion);
    return buffer;
  }

  /** A device succeeds when it is in a mesh whose settings version it confirms; it then holds that version. */
  private JsonObject confirmMeshSettings(JsonArray requests) {
    JsonArray successes = new JsonArray();
    JsonArray errors = new JsonArray();
    for (JsonElement element : requests) {
      JsonObject request = element.getAsJsonObject();
      String id = request.get("identifier").getAsString();
      JsonObject device = devices.get(id);
      Mesh mesh = device == null ? null : meshes.get(meshIdOf(device));
      if (mesh != null && mesh.settingsVersion == request.get("settings_version").getAsInt()) {
        meshAdvertiser(device).addProperty("settings_version", mesh.settingsVersion);
        successes.add(id);
      } else {
        errors.add(id);
      }
    }
    JsonObject response = new JsonObject();
    response.add("successes", successes);
    response.add("errors", errors);
    return response;
  }

  /** Stores the settings versions sent for the device's mesh advertisers, by their index (from 1). */
  private void updateSettings(JsonObject device, JsonObject update) {
    if (!device.get("identifier").equals(update.get("identifier"))) throw new IllegalArgumentException("identifier differs from the path");
    JsonObject advertisers = device.getAsJsonObject("settings").getAsJsonObject("advertisers");
    if (!advertisers.has("mesh")) advertisers.add("mesh", new JsonArray());
    JsonArray stored = advertisers.getAsJsonArray("mesh");
    for (JsonElement element : update.getAsJsonObject("settings").getAsJsonObject("advertisers").getAsJsonArray("mesh")) {
      JsonObject sent = element.getAsJsonObject();
      int index = sent.get("index").getAsInt();
      while (stored.size() < index) stored.add(new JsonObject());
      JsonObject slot = stored.get(index - 1).getAsJsonObject();
      slot.addProperty("index", index);
      slot.add("settings_version", sent.get("settings_version"));
    }
  }

  private JsonObject addReport(JsonObject report) {
    if (!report.has("report") || !report.has("settings_version") || !report.has("collected_at")) {
      throw new IllegalArgumentException("a report needs report, settings_version and collected_at");
    }
    reports.add(report);
    JsonObject created = new JsonObject();
    created.addProperty("id", reports.size());
    return created;
  }

  private static JsonObject meshAdvertiser(JsonObject device) {
    JsonArray mesh = device.getAsJsonObject("settings").getAsJsonObject("advertisers").getAsJsonArray("mesh");
    return mesh == null || mesh.size() == 0 ? null : mesh.get(0).getAsJsonObject();
  }

  private static Long meshIdOf(JsonObject device) {
    JsonObject advertiser = meshAdvertiser(device);
    return advertiser == null || !advertiser.has("mesh_identifier") ? null : advertiser.get("mesh_identifier").getAsLong();
  }

  private static JsonElement parse(String body) {
    return new JsonParser().parse(body);
  }

  private static JsonObject data(JsonElement content) {
    JsonObject wrapped = new JsonObject();
    wrapped.add("data", content);
    return wrapped;
  }

  private static Reply json(int code, JsonElement body) {
    return new Reply(code, body.toString());
  }

  private static Reply error(int code, String message) {
    JsonObject body = new JsonObject();
    body.addProperty("error", message);
    return json(code, body);
  }

  public static void main(String[] args) throws Exception {
    BeaconCloudServer cloud = new BeaconCloudServer(Paths.get(args.length > 0 ? args[0] : SEED));
    cloud.start();
    System.out.println("Beacon cloud stand-in on " + cloud.getBaseUrl() + ":" + cloud.getPort()
        + " (set CloudManagerConfiguration.cloudEndpointBaseURL and cloudEndpointPort to these); Ctrl-C stops it");
    Thread.currentThread().join();
  }
}
