// Stand-in for Mixpanel's servers, which can't be had here: a small HTTP server on 127.0.0.1 that
// keeps what the library posts to /track and /engage and answers /decide with stubs/decide.json.
// The tests start it and point the library at it through its MPConfig meta-data.
package com.mixpanel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MixpanelServer {
  private final HttpServer mServer;
  private final byte[] mDecideAnswer;
  /** By path: the JSON that each /track or /engage post carried, the query of each /decide. */
  private final Map<String, BlockingQueue<String>> mReceived = new ConcurrentHashMap<>();

  public MixpanelServer() throws IOException {
    mDecideAnswer = Files.readAllBytes(Paths.get("stubs", "decide.json"));
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
  }

  /** The next thing received on that path, or null when none comes within that time. */
  public String take(String path, long milliseconds) throws InterruptedException {
    return queue(path).poll(milliseconds, TimeUnit.MILLISECONDS);
  }

  private BlockingQueue<String> queue(String path) {
    return mReceived.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] answer;
    // Unlike Mixpanel's servers, /decide gets the same file whatever its query holds, and every
    // other path, unknown ones too, is answered as /track is.
    if (path.equals("/decide")) {
      queue(path).add(String.valueOf(exchange.getRequestURI().getQuery()));
      answer = mDecideAnswer;
    } else {
      // Only data fields in a posted body are read; data sent in the query string is ignored here.
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      for (String field : form.split("&")) {
        if (field.startsWith("data=")) {
          String data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
          queue(path).add(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
        }
      }
      answer = "1".getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(answer);
    }
  }
}
