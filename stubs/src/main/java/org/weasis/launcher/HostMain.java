package org.weasis.launcher;

import com.formdev.flatlaf.FlatDarkLaf;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.gui.InsertableFactory;
import org.weasis.core.api.gui.util.GuiExecutor;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.MediaSeriesGroup;
import org.weasis.core.ui.editor.SeriesViewerFactory;
import org.weasis.core.ui.editor.ViewerOpenOptions;
import org.weasis.core.ui.editor.ViewerPluginBuilder;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.core.ui.util.UICore;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.HiddenSpecialElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.explorer.DicomExplorer;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;
import org.weasis.dicom.viewer2d.View2dContainer;
import org.weasis.dicom.viewer3d.View3DFactory;
import org.weasis.opencv.data.PlanarImage;

/**
 * Stand-in for the host program's start, and no more: loads the DICOM files and folders given as
 * arguments into a {@link DicomModel}, opens the main window with a 2D viewer of each series (the
 * first selected, a 3D viewer too for each CT), and lets the plug-ins' toolbar and tool factories
 * serve the containers their {@code @Component} properties name.
 */
public final class HostMain {

  private static final Logger LOGGER = LoggerFactory.getLogger(HostMain.class);

  /**
   * The plug-ins' factories. The host finds them through their {@code @Component} annotations;
   * here they are listed, and one not in the build is skipped.
   */
  static final List<String> FACTORIES =
      List.of(
          "com.telrovik.viewer.bones.BoneGrowToolFactory",
          "com.telrovik.viewer.bones.BoneExportToolFactory",
          "com.telrovik.viewer.bones.DesignToolFactory",
          "com.telrovik.viewer.bones.pipeline.Make3dToolFactory",
          "com.telrovik.viewer.stitching.StitchToolBarFactory",
          "com.telrovik.viewer.templating.TemplatingToolBarFactory");

  private HostMain() {}

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: HostMain <DICOM file or folder>..."); // NON-NLS
      System.exit(2);
    }
    PlanarImage.loadNative();
    File[] files = new File[args.length];
    for (int i = 0; i < args.length; i++) {
      files[i] = new File(args[i]);
    }
    DicomModel model = new DicomModel();
    try {
      DicomModel.LOADING_EXECUTOR
          .submit(new LoadLocalDicom(files, true, model, HangingProtocols.OpeningViewer.NONE))
          .get();
    } catch (ExecutionException e) {
      throw new IllegalStateException("Loading failed", e.getCause());
    }
    List<DicomSeries> series = new ArrayList<>();
    for (MediaSeriesGroup patient : model.getChildren(null)) {
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        for (MediaSeriesGroup s : model.getChildren(study)) {
          if (s instanceof DicomSeries dicomSeries) {
            series.add(dicomSeries);
          }
        }
      }
    }
    LOGGER.info("Loaded {} series from {}", series.size(), List.of(args));
    SwingUtilities.invokeAndWait(() -> start(model, series));
  }

  private static void start(DicomModel model, List<DicomSeries> series) {
    FlatDarkLaf.setup();
    UICore core = UICore.getInstance();
    JFrame window = core.createWindow("Telrovik viewer (host stand-in)", new DicomExplorer(model)); // NON-NLS
    window.setSize(1400, 900);
    window.setLocationRelativeTo(null);
    window.setVisible(true);
    for (String name : FACTORIES) {
      addFactory(core, name);
    }
    // A segmentation loaded later (e.g. the bones written by the bones panel) may bring new offers.
    model.addPropertyChangeListener(
        e -> {
          if (e instanceof ObservableEvent event
              && event.getActionCommand() == ObservableEvent.BasicAction.UPDATE
              && event.getNewValue() instanceof HiddenSpecialElement) {
            GuiExecutor.execute(core::offerAgain);
          }
        });
    ViewerPlugin<?> first = null;
    for (DicomSeries s : series) {
      View2dContainer viewer = new View2dContainer(s);
      core.addViewer(viewer);
      first = first == null ? viewer : first;
      if ("CT".equals(TagD.getTagValue(s, Tag.Modality, String.class))) { // NON-NLS
        open3d(core, model, s);
      }
    }
    if (first != null) {
      first.setSelectedAndGetFocus();
    }
  }

  /** A CT series also opens in a 3D viewer, through the 3D viewer's factory, if it reads it. */
  @SuppressWarnings("unchecked")
  private static void open3d(UICore core, DicomModel model, DicomSeries series) {
    SeriesViewerFactory factory = core.getViewerFactory(View3DFactory.class);
    if (factory.canReadSeries(series)) {
      MediaSeries<MediaElement> any = (MediaSeries<MediaElement>) (MediaSeries<?>) series;
      new ViewerPluginBuilder(factory, List.of(any), model, ViewerOpenOptions.defaults()).open();
    }
  }

  /** Registers the factory for the containers its {@code @Component} properties name (value true). */
  private static void addFactory(UICore core, String className) {
    Class<?> type;
    try {
      type = Class.forName(className);
    } catch (ClassNotFoundException e) {
      LOGGER.info("{} is not in the build: skipped", className);
      return;
    }
    try {
      ComponentInfo info = ComponentInfo.of(type);
      Set<String> containers = new LinkedHashSet<>();
      // Only the plain name=value form is read, so a typed property as Declarative Services allows
      // it, such as name:Boolean=true, gives a container name that keeps the :Boolean part.
      // Properties given through a component property type annotation or a properties file are
      // never seen here, though Declarative Services applies them.
      for (String property : info.properties()) {
        int eq = property.indexOf('=');
        if (eq > 0 && "true".equals(property.substring(eq + 1).trim())) { // NON-NLS
          containers.add(property.substring(0, eq).trim());
        }
      }
      InsertableFactory factory = (InsertableFactory) type.getConstructor().newInstance();
      core.addInsertableFactory(factory, containers);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> deactivate(factory, info.deactivate())));
      LOGGER.info("{} serves {}", className, containers);
    } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
      LOGGER.error("Cannot start {}", className, e);
    }
  }

  /** What the host does when it stops a component: call its {@code @Deactivate} methods. */
  private static void deactivate(Object component, List<String> methods) {
    for (String name : methods) {
      try {
        // Only a method with no parameters is found. Declarative Services also calls a deactivate
        // method that takes the component context, bundle context, properties or reason. Here such
        // a method fails with NoSuchMethodException, which is only logged.
        Method method = component.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(component);
      } catch (ReflectiveOperationException | RuntimeException e) {
        LOGGER.error("Cannot deactivate {}", component.getClass().getName(), e);
      }
    }
  }

  /**
   * The {@code @Component} properties and {@code @Deactivate} methods of a class. The OSGi
   * annotations are kept in the class file only (CLASS retention), so they are read from it.
   */
  record ComponentInfo(List<String> properties, List<String> deactivate) {

    private static final String COMPONENT = "Lorg/osgi/service/component/annotations/Component;";
    private static final String DEACTIVATE = "Lorg/osgi/service/component/annotations/Deactivate;";

    static ComponentInfo of(Class<?> type) throws IOException {
      String resource = "/" + type.getName().replace('.', '/') + ".class";
      try (InputStream in = type.getResourceAsStream(resource)) {
        if (in == null) {
          throw new IOException("No class file for " + type.getName());
        }
        return new ClassFile(new DataInputStream(in)).read();
      }
    }
  }

  /** Reads just enough of a class file to find annotations on the class and its methods. */
  private static final class ClassFile {
    private final DataInputStream in;
    private Object[] pool;
    private final List<String> properties = new ArrayList<>();
    private final List<String> deactivate = new ArrayList<>();

    ClassFile(DataInputStream in) {
      this.in = in;
    }

    ComponentInfo read() throws IOException {
      if (in.readInt() != 0xCAFEBABE) {
        throw new IOException("Not a class file");
      }
      in.readUnsignedShort();
      in.readUnsignedShort();
      readPool();
      in.readUnsignedShort(); // access
      in.readUnsignedShort(); // this
      in.readUnsignedShort(); // super
      in.skipNBytes(2L * in.readUnsignedShort()); // interfaces
      for (int kind = 0; kind < 2; kind++) { // fields, then methods
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
          in.readUnsignedShort();
          String name = (String) pool[in.readUnsignedShort()];
          in.readUnsignedShort();
          readAttributes(kind == 1 ? name : null, false);
        }
      }
      readAttributes(null, true);
      return new ComponentInfo(List.copyOf(properties), List.copyOf(deactivate));
    }

    private void readPool() throws IOException {
      int count = in.readUnsignedShort();
      pool = new Object[count];
      for (int i = 1; i < count; i++) {
        int tag = in.readUnsignedByte();
        switch (tag) {
          case 1 -> pool[i] = in.readUTF();
          case 7, 8, 16, 19, 20 -> in.skipNBytes(2);
          case 15 -> in.skipNBytes(3);
          case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipNBytes(4);
          case 5, 6 -> {
            in.skipNBytes(8);
            i++;
          }
          default -> throw new IOException("Unknown constant pool tag " + tag);
        }
      }
    }

    private void readAttributes(String method, boolean onClass) throws IOException {
      int count = in.readUnsignedShort();
      for (int i = 0; i < count; i++) {
        String name = (String) pool[in.readUnsignedShort()];
        int length = in.readInt();
        if ((onClass || method != null)
            && ("RuntimeInvisibleAnnotations".equals(name) || "RuntimeVisibleAnnotations".equals(name))) {
          int annotations = in.readUnsignedShort();
          for (int a = 0; a < annotations; a++) {
            readAnnotation(onClass, method);
          }
        } else {
          in.skipNBytes(length);
        }
      }
    }

    private void readAnnotation(boolean onClass, String method) throws IOException {
      String type = (String) pool[in.readUnsignedShort()];
      if (method != null && ComponentInfo.DEACTIVATE.equals(type)) {
        deactivate.add(method);
      }
      int pairs = in.readUnsignedShort();
      for (int p = 0; p < pairs; p++) {
        String element = (String) pool[in.readUnsignedShort()];
        boolean wanted = onClass && ComponentInfo.COMPONENT.equals(type) && "property".equals(element);
        readValue(wanted);
      }
    }

    private void readValue(boolean collect) throws IOException {
      int tag = in.readUnsignedByte();
      switch (tag) {
        case 's' -> {
          Object value = pool[in.readUnsignedShort()];
          if (collect) {
            properties.add((String) value);
          }
        }
        case 'B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z', 'c' -> in.skipNBytes(2);
        case 'e' -> in.skipNBytes(4);
        case '@' -> readAnnotation(false, null);
        case '[' -> {
          int values = in.readUnsignedShort();
          for (int v = 0; v < values; v++) {
            readValue(collect);
          }
        }
        default -> throw new IOException("Unknown annotation value " + (char) tag);
      }
    }
  }
}
