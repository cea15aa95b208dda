/*
 * Runs a small HTTP server bound to the loopback address that ties each hand-over to a random
 * token. handOver reads the X-ray's DICOM header, keeps a Handover in a shared token map and
 * returns the page address carrying that token. Every later request goes through handle, which
 * looks the token up in the map to send the X-ray bytes or to take a posted plan, while other GETs
 * are served from PageFiles. takePlan runs PlanCheck, writes the accepted plan under the folder's
 * plans directory, passes it to the Library, records it on the Handover and reports it to the
 * explorer callback. The server starts in the constructor and runs until close.
 */
package com.telrovik.viewer.templating;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The templating server, on the loopback address only. It serves the page's files, the X-ray of
 * each hand-over under its token ({@code /xray?token=…}), and takes the plans posted back
 * ({@code POST /plan?token=…}) through {@link PlanCheck}.
 */
final class TemplatingServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplatingServer.class);

  /** Stores an accepted plan file in the study library and returns where it went. */
  @FunctionalInterface
  interface Library {
    Path store(Path plan) throws IOException;
  }

  private final HttpServer http;
  private final PageFiles page;
  private final Path folder;
  private final BiConsumer<Handover, Handover.Plan> intoExplorer;
  private final Library intoLibrary;
  private final Clock clock;
  /**
   * Tokens to hand-overs; handOver adds entries and nothing in this class removes them, so a
   * page's token keeps working for as long as the server runs.
   */
  private final Map<String, Handover> handovers = new ConcurrentHashMap<>();
  /**
   * Draws the 16 bytes behind each new token.
   */
  private final SecureRandom random = new SecureRandom();

  TemplatingServer(int port, PageFiles page, Path folder,
      BiConsumer<Handover, Handover.Plan> intoExplorer, Library intoLibrary, Clock clock)
      throws IOException {
    this.page = page;
    this.folder = folder;
    this.intoExplorer = intoExplorer;
    this.intoLibrary = intoLibrary;
    this.clock = clock;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // No executor is set, so requests are handled one at a time on the server's own thread.
    http.createContext("/", this::handle);
    http.start();
  }

  /** Keeps the X-ray under a new token and returns the page's address for it. */
  URI handOver(Path xray, Object owner) throws IOException {
    // The header is read before any token exists, so an unreadable file throws IOException out of
    // this method and leaves no entry in the map.
    Attributes header;
    try (DicomInputStream in = new DicomInputStream(xray.toFile())) {
      // Skipping bulk data and stopping at the pixel data keeps only header attributes in memory;
      // the X-ray's full bytes are read again from its path on each /xray request.
      in.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
      in.readFileMetaInformation();
      header = in.readDatasetUntilPixelData();
    }
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    // 16 bytes give a 32-character lowercase hex token, so bytes 0x0a, 0xff, … give a token that
    // starts with "0aff".
    String token = HexFormat.of().formatHex(bytes);
    handovers.put(token, new Handover(token, xray, header, clock.instant(), owner));
    // The address comes from the bound socket, so the URL carries the port actually in use, even
    // when the constructor was given port 0.
    InetSocketAddress address = http.getAddress();
    return URI.create("http://" + address.getAddress().getHostAddress() + ":" + address.getPort()
        + "/index.html?token=" + token);
  }

  /** The page that starts with a template placed; the query of {@code page} is kept. */
  static URI quickPage(URI page) {
    // Appends with "&", so the page address must already carry a query, as those from handOver do:
    // index.html?token=ab becomes index.html?token=ab&quick=1.
    return URI.create(page + "&quick=1");
  }

  void close() {
    // A delay of zero stops the server without waiting for exchanges still in progress.
    http.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    // The try-with-resources closes the exchange on every path, including when a step below
    // throws.
    try (exchange) {
      // Drops the leading slash, so /xray becomes "xray" and /index.html becomes "index.html".
      String name = exchange.getRequestURI().getPath().substring(1);
      Handover handover = null;
      String query = exchange.getRequestURI().getQuery();
      // A missing query gives no token, and if token= appears more than once the last one wins; an
      // unknown token leaves handover null, which /plan and /xray answer with 404.
      for (String parameter : query == null ? new String[0] : query.split("&")) {
        if (parameter.startsWith("token=")) {
          handover = handovers.get(parameter.substring("token=".length()));
        }
      }
      boolean post = "POST".equals(exchange.getRequestMethod());
      // The POST test comes before the name tests, so any post other than to /plan, even to /xray,
      // gets 405, and a plan's body is read in full before its token is checked.
      if (name.equals("plan") && post) {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (handover == null) {
          answer(exchange, 404, "no such hand-over");
        } else {
          takePlan(exchange, handover, body);
        }
      } else if (post) {
        answer(exchange, 405, "only plans are posted");
      } else if (name.equals("xray")) {
        if (handover == null) {
          answer(exchange, 404, "no such hand-over");
        } else {
          send(exchange, 200, "application/dicom", Files.readAllBytes(handover.xray()));
        }
      } else if (page.get(name) == null) {
        answer(exchange, 404, "not found");
      } else {
        send(exchange, 200, PageFiles.type(name), page.get(name));
      }
    }
  }

  private void takePlan(HttpExchange exchange, Handover handover, byte[] body) throws IOException {
    // PlanCheck sets both the outcome and, on refusal, the status and text sent back, so a refused
    // plan is never written to disk.
    PlanCheck.Result result = PlanCheck.check(body, handover);
    if (!result.accepted()) {
      answer(exchange, result.status(), result.error());
      return;
    }
    // A plan sent again with the same instance UID was filed the first time.
    if (handover.plan(result.sop()) != null) {
      answer(exchange, 200, "the plan was already saved");
      return;
    }
    Handover.Plan plan;
    try {
      // The plans directory is created on first use, and the file is named after the plan's
      // instance UID, so a given UID always maps to the same file.
      Path file = Files.createDirectories(folder.resolve("plans")).resolve(result.sop() + ".dcm");
      Files.write(file, body);
      // The Plan keeps the path returned by the Library; if writing or storing throws, a 500 is
      // sent and the plan is not recorded, so posting it again tries once more.
      plan = new Handover.Plan(result.sop(), result.series(), intoLibrary.store(file));
    } catch (IOException e) {
      LOGGER.error("Cannot store the templating plan {}", result.sop(), e);
      answer(exchange, 500, "the plan could not be stored: " + e.getMessage());
      return;
    }
    // The plan is recorded on the hand-over only after it is stored, and the explorer hears of it
    // only after that.
    handover.addPlan(plan);
    intoExplorer.accept(handover, plan);
    answer(exchange, 200, "the plan is saved in the study");
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException {
    send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // sendResponseHeaders takes -1 for no body and 0 for chunked output, so an empty body sends
    // -1, while a 13-byte text sends 13 and then writes those bytes.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
