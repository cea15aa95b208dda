/*
 * End-to-end tests of the templating handover over real HTTP. Before each test,
 * TemplatingService's static server field is replaced by reflection with a TemplatingServer on
 * port 0. It serves the real templating-web files and calls back into TemplatingService's private
 * intoExplorer and intoLibrary, so requests take the service's own path. Each test writes an X-ray
 * to the temp data folder, loads it into a fresh DicomModel with LoadLocalDicom, hands it over for
 * a page URI, then sends requests to that page. After each test the service is stopped and the
 * data property cleared.
 */
package com.telrovik.viewer.templating;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.core.api.gui.util.AppProperties;
import org.weasis.core.api.media.data.TagW;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;

/**
 * The templating jobs through TemplatingService, with its server made as {@code server()} makes it
 * but on a free port of the loopback address.
 */
class TemplatingJobsTest {

  /**
   * The data folder for each test; the X-ray file and the library are both looked for under it.
   */
  @TempDir Path data;
  private final HttpClient http = HttpClient.newHttpClient();

  @BeforeEach
  void serverOnAFreePort() throws Exception {
    // Points the application data folder at the temp directory before the server is built.
    System.setProperty(AppProperties.DATA_PROPERTY, data.toString());
    // The server field is static, so it is set with a null target.
    Field server = TemplatingService.class.getDeclaredField("server");
    server.setAccessible(true);
    server.set(null, new TemplatingServer(0,
        PageFiles.load(TemplatingService.class.getClassLoader(), "templating-web/"),
        AppProperties.buildAccessibleTempDirectory("templating"),
        (h, plan) -> {
          // The explorer callback cannot throw a checked IOException, so it is wrapped in
          // UncheckedIOException.
          try {
            call("intoExplorer", h, plan);
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        },
        plan -> (Path) call("intoLibrary", plan), Clock.systemUTC()));
  }

  @AfterEach
  void stop() {
    TemplatingService.stop();
    System.clearProperty(AppProperties.DATA_PROPERTY);
  }

  @Test
  void handOverServesThePageAndTheXray() throws Exception {
    DicomSeries series = load(TestDicom.xray("CR"));
    // The returned URI carries the token query that the later requests reuse.
    URI page = TemplatingService.handOver(series, first(series), false);

    assertTrue(InetAddress.getByName(page.getHost()).isLoopbackAddress());
    HttpResponse<String> html = http.send(HttpRequest.newBuilder(page).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, html.statusCode());
    assertTrue(html.body().contains(" data-release=\"r1\""));
    // The xray address is resolved against the page and given the page's query. The body must
    // equal the bytes of the file load() wrote.
    HttpResponse<byte[]> xray = http.send(
        HttpRequest.newBuilder(page.resolve("xray?" + page.getRawQuery())).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertArrayEquals(Files.readAllBytes(data.resolve("xray.dcm")), xray.body());
  }

  @Test
  void acceptedPlanIsStoredOnceAndLoadedIntoTheExplorer() throws Exception {
    Attributes header = TestDicom.xray("DX");
    DicomSeries series = load(header);
    URI page = TemplatingService.handOver(series, first(series), false);
    Attributes plan = TestDicom.plan(header);

    // Posting the same plan twice gives 200 both times, but the checks below find one stored file
    // and one catalog line.
    assertEquals(200, post(page, TestDicom.part10(plan)).statusCode());
    assertEquals(200, post(page, TestDicom.part10(plan)).statusCode());
    Path library = data.resolve("library");
    assertTrue(Files.exists(library.resolve("derived/1.2.3.4")
        .resolve(plan.getString(Tag.SeriesInstanceUID))
        .resolve(plan.getString(Tag.SOPInstanceUID) + ".dcm")));
    assertEquals(1, Files.readAllLines(library.resolve("catalog.tsv")).size());
    // Waits for an empty task on the loading executor before looking in the model, where the load
    // started by intoExplorer should by then have put the plan's series.
    DicomModel.LOADING_EXECUTOR.submit(() -> {}).get();
    DicomModel model = (DicomModel) series.getTagValue(TagW.ExplorerModel);
    assertNotNull(model.getSeriesNode(plan.getString(Tag.SeriesInstanceUID)));
  }

  @Test
  void planOfAnotherStudyAndNonDicomAreRefused() throws Exception {
    Attributes header = TestDicom.xray("CR");
    DicomSeries series = load(header);
    URI page = TemplatingService.handOver(series, first(series), false);
    Attributes plan = TestDicom.plan(header);
    // The plan now names another study: the 422 body must mention StudyInstanceUID, plain text
    // gets 415, and neither may create the library folder.
    plan.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.5");

    HttpResponse<String> otherStudy = post(page, TestDicom.part10(plan));
    assertEquals(422, otherStudy.statusCode());
    assertTrue(otherStudy.body().contains("StudyInstanceUID"));
    assertEquals(415, post(page, "a plan".getBytes()).statusCode());
    assertTrue(Files.notExists(data.resolve("library")));
  }

  @Test
  void deactivatingTheFactoryStopsTheServer() throws Exception {
    DicomSeries series = load(TestDicom.xray("CR"));
    URI page = TemplatingService.handOver(series, first(series), false);

    // Deactivating the toolbar factory stops the server, so the next request fails with
    // IOException.
    new TemplatingToolBarFactory().deactivate();

    assertThrows(IOException.class, () -> http.send(HttpRequest.newBuilder(page).build(),
        HttpResponse.BodyHandlers.discarding()));
  }

  private DicomSeries load(Attributes header) throws IOException {
    // Always the same file, data/xray.dcm, which the xray endpoint test compares against.
    Path file = TestDicom.write(data.resolve("xray.dcm"), header);
    DicomModel model = new DicomModel();
    new LoadLocalDicom(new File[] {file.toFile()}, false, model,
        HangingProtocols.OpeningViewer.NONE).run();
    return (DicomSeries) model.getSeriesNode(header.getString(Tag.SeriesInstanceUID));
  }

  private static DicomImageElement first(DicomSeries series) {
    // getFirst throws if the series has no images.
    return series.getMedias(null, null).getFirst();
  }

  private HttpResponse<String> post(URI page, byte[] body) throws Exception {
    // Posts to the plan address beside the page, carrying the page's token query.
    return http.send(HttpRequest.newBuilder(page.resolve("plan?" + page.getRawQuery()))
        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** Calls TemplatingService's own (private) method that server() hands the server. */
  private static Object call(String name, Object... args) throws IOException {
    // Matches by name only and invokes the first match, with a null target since the method is
    // static. An IOException thrown inside is rethrown as it is, any other cause is wrapped in
    // IllegalStateException, and a name that is not found gives NoSuchMethodError.
    for (Method method : TemplatingService.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        try {
          return method.invoke(null, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof IOException io) {
            throw io;
          }
          throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new NoSuchMethodError(name);
  }
}
