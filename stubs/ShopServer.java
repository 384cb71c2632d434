/*
 * A stand-in for the shop's server, which can't be had here. It serves the two posts the app makes,
 * over HTTPS on port 443 for shop-server.example, with the keys and products of stubs/shop-data.txt.
 * The name and its certificate reach this machine by settings alone: stubs/hosts and
 * stubs/shop-server.p12 (see the README). Run alone, as root: java stubs/ShopServer.java
 */
package com.list.j2mart.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ShopServer {

  private static final Set<String> keys = new HashSet<>();
  private static final Map<String, String> products = new HashMap<>();
  /** What app_spda_update.php recorded: the item's name under its key and code. */
  public static final Map<String, String> recorded = new ConcurrentHashMap<>();
  private static HttpsServer server;

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("Shop server stand-in on https://shop-server.example:443");
  }

  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    for (String line : Files.readAllLines(Paths.get("stubs/shop-data.txt"))) {
      String[] fields = line.split(" ", 3);
      if (fields[0].equals("key")) {
        keys.add(fields[1]);
      } else if (fields[0].equals("product")) {
        products.put(fields[1], fields[2]);
      }
    }
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/shop-server.p12")) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/app/barcode_lookup.php", exchange -> reply(exchange, lookup(form(exchange))));
    https.createContext("/app/app_spda_update.php", exchange -> reply(exchange, update(form(exchange))));
    https.start();
    server = https;
  }

  /** The product's name after the marker, for a known key and product. */
  static String lookup(Map<String, String> form) {
    String name = products.get(form.get("b_code"));
    return keys.contains(form.get("at")) && name != null ? "ok##b_name" + name : "not found";
  }

  /** Records the confirmed item under its key and answers with what it recorded. */
  static String update(Map<String, String> form) {
    String key = form.get("mart_id");
    if (!keys.contains(key)) {
      return "unknown key";
    }
    String code = form.get("it_code");
    recorded.put(key + " " + code, form.get("it_name").trim());
    return "ok##app_spda_update" + recorded.get(key + " " + code) + " (" + code + ") saved";
  }

  private static Map<String, String> form(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
      String[] nameValue = pair.split("=", 2);
      form.put(URLDecoder.decode(nameValue[0], UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
    }
    return form;
  }

  private static void reply(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
