package com.telrovik.viewer.templating;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.gui.util.AppProperties;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.editor.image.ViewTransferHandler;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;
import org.weasis.dicom.explorer.library.StudyLibrary;

/**
 * Hands an X-ray from the viewer to the templating server and brings the returned
 * plans back into the study library and the explorer the X-ray came from.
 */
final class TemplatingService {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplatingService.class);

  /** Plain radiography modalities accepted for templating. */
  static final Set<String> MODALITIES = Set.of("CR", "DX", "DR", "RG");
  private static TemplatingServer server;

  private TemplatingService() {}

  /**
   * Returns why the image cannot be sent to templating, or null when it can. CT is
   * accepted only as a scout (by image type or series description).
   */
  static String refusal(MediaSeries<DicomImageElement> series, DicomImageElement image) {
    if (series == null || image == null) {
      return Messages.getString("TemplatingToolBar.noImage");
    }
    String modality = TagD.getTagValue(series, Tag.Modality, String.class);
    String seriesDescription = TagD.getTagValue(series, Tag.SeriesDescription, String.class);
    if ("CT".equals(modality)) {
      String imageType = text(TagD.getTagValue(image, Tag.ImageType));
      // A CT image passes only if it is a scout. Otherwise it is refused.
      if (!ctScout(imageType, seriesDescription)) {
        return Messages.getString("TemplatingToolBar.notScout");
      }
    } else if (modality == null || !MODALITIES.contains(modality)) {
      return Messages.getString("TemplatingToolBar.notXray")
          .formatted(modality == null ? "?" : modality);
    }
    /*
     * Images marked as unverified, in their comments or in the series description,
     * are refused.
     */
    String comments = TagD.getTagValue(image, Tag.ImageComments, String.class);
    // The match is case-sensitive. This check runs only after the modality checks pass, so a wrong
    // modality is reported first.
    if ((comments != null && comments.contains("UNVERIFIED"))
        || (seriesDescription != null && seriesDescription.contains("UNVERIFIED"))) {
      return Messages.getString("TemplatingToolBar.unverifiedStitch");
    }
    return null;
  }

  private static final Pattern SCOUT_WORDS = Pattern.compile(
      "TOPOGRAM|SCOUT|SURVIEW|SCANOGRAM|LOCALI[SZ]ER");

  static boolean ctScout(String imageType, String seriesDescription) {
    String it = imageType == null ? "" : imageType.toUpperCase(Locale.ROOT);
    String d = seriesDescription == null ? "" : seriesDescription.toUpperCase(Locale.ROOT);
    // The two texts are joined with a space so that a word cannot match across their boundary. A
    // null in either is treated as empty.
    return SCOUT_WORDS.matcher(it + " " + d).find();
  }

  private static String text(Object value) {
    if (value instanceof String[] array) {
      // A multi-valued Image Type is joined with the DICOM backslash separator, so a LOCALIZER
      // value in any position is still found.
      return String.join("\\", array);
    }
    return value == null ? null : value.toString();
  }

  static synchronized TemplatingServer server() throws IOException {
    if (server == null) {
      // The server is created once, on first use, under the class lock, and always on port 47210.
      server =
          new TemplatingServer(
              47210,
              PageFiles.load(TemplatingService.class.getClassLoader(),
                  "templating-web/"),
              AppProperties.buildAccessibleTempDirectory(new String[] {"templating"}),
              TemplatingService::intoExplorer,
              TemplatingService::intoLibrary,
              Clock.systemUTC());
    }
    return server;
  }

  static synchronized void stop() {
    if (server != null) {
      server.close();
      // Clearing the field lets the next call to server() start a new server.
      server = null;
    }
  }

  /** Writes what we send in Weasis' own form, then hands it over. */
  static URI handOver(
      MediaSeries<DicomImageElement> series, DicomImageElement image, boolean quick)
      throws IOException {
    TemplatingServer templatingServer = server();
    Path dir = AppProperties.buildAccessibleTempDirectory(new String[] {"templating", "xray"});
    Path copy = Files.createTempFile(dir, "xray-", ".dcm");

    if (!image.saveToFile(copy.toFile())) {
      throw new IOException(Messages.getString("TemplatingToolBar.noFile"));
    }
    // This runs after saveToFile, because it works on the file that was written.
    XrayFile.withFileMeta(copy);

    /*
     * The explorer model travels with the hand-over, so a returned plan is loaded
     * into the explorer the X-ray came from.
     */
    Object model = series.getTagValue(TagW.ExplorerModel);
    // The model may be null or something other than a DicomModel. In that case, intoExplorer only
    // logs the plan.
    URI page = templatingServer.handOver(copy, model);
    if (quick) {
      page = TemplatingServer.quickPage(page);
    }
    // Without the footer enabled, the page is asked to hide it.
    return ViewTransferHandler.isFooterEnabled() ? page : URI.create(page + "&footer=0");
  }

  /** Stores the returned plan as a derived instance in the study library. */
  private static Path intoLibrary(Path plan) throws IOException {
    return StudyLibrary.getInstance()
        .store()
        .saveDerived(file -> Files.copy(plan, file, StandardCopyOption.REPLACE_EXISTING))
        .instance()
        .file();
  }

  /**
   * Loads the plan into the explorer that owned the X-ray, on the explorer's loading
   * executor; without such an explorer the plan is only logged.
   */
  private static void intoExplorer(Handover h, Handover.Plan plan) {
    if (h.owner() instanceof DicomModel model) {
      // Loading is queued on the executor, so this callback returns without waiting for the plan
      // to appear.
      DicomModel.LOADING_EXECUTOR.execute(
          new LoadLocalDicom(
              new File[] {plan.file().toFile()},
              false,
              model,
              HangingProtocols.OpeningViewer.NONE));
    } else {
      LOGGER.warn("Templating plan {} saved without an explorer to show it in", plan.file());
    }
  }
}
