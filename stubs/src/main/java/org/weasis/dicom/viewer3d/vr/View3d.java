package org.weasis.dicom.viewer3d.vr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.weasis.core.api.gui.util.GuiExecutor;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.HiddenSpecialElement;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.dockable.SegmentationTool;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * Stand-in for the host's 3D view. It is no renderer: it shows one axial slice of its volume at a
 * time (the mouse wheel or its container's slider changes it) in a bone window, with the
 * segmentations coloured over it as its display type says: the loaded SEGs that refer to the
 * series (styled by {@link #setSegmentStyles}), the live labels {@link LiveSegmentation} holds for
 * the series (in place of the saved series they stand for) and the live overlay on top. It also
 * shows the threshold preview (voxels at or above it in yellow), the seed marker and a status
 * line, maps a click to a voxel for {@link #pickAsync}, and holds the view's undo history. Nothing
 * is cut away or cropped: its kept mask and crop box are full.
 */
public class View3d extends JComponent implements ViewCanvas<DicomImageElement> {

  /** How a saved segment is drawn: shown or not, in its own colour (null) or another one. */
  public record SegStyle(boolean visible, Color color) {}

  /** A picked voxel of the view's volume. */
  public record Hit(int x, int y, int z) {}

  /** A click on a voxel below this value (air) picks nothing. */
  private static final double AIR_HU = -500;

  private static final double WINDOW_CENTER = 400;
  private static final double WINDOW_WIDTH = 1800;
  private static final Color PREVIEW = new Color(255, 220, 0);
  private static final Color SEED = new Color(0, 255, 128);

  private static final List<Consumer<View3d>> BONE_ISOLATED = new CopyOnWriteArrayList<>();
  private static final List<Consumer<Volume<?, ?>>> VOLUME_REPLACED = new CopyOnWriteArrayList<>();
  private static final Map<String, Map<Integer, SegStyle>> SEG_STYLES = new ConcurrentHashMap<>();
  private static final Set<View3d> VIEWS = Collections.synchronizedSet(
      Collections.newSetFromMap(new WeakHashMap<>()));

  private final MediaSeries<DicomImageElement> series;
  private final EditHistory history = new EditHistory();
  private final KeptMask keptMask = new KeptMask();
  private final CropBox cropBox = new CropBox();
  private final Timer statusTimer;
  private DicomVolTexture texture;
  private String notReady = "Building the volume…"; // NON-NLS
  private int slice;
  private SegmentationTool.Type segType = SegmentationTool.Type.NONE;
  private boolean segSolid;
  private Double threshold;
  private Vector3d seed;
  private String status;
  private Point mouse;
  private BufferedImage rendered;
  private Volume<?, ?> announced;

  public View3d(MediaSeries<DicomImageElement> series) {
    this.series = series;
    setOpaque(true);
    setBackground(Color.BLACK);
    setFocusable(true);
    setPreferredSize(new Dimension(512, 512));
    statusTimer = new Timer(8000, e -> {
      status = null;
      repaint();
    });
    statusTimer.setRepeats(false);
    MouseAdapter adapter = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        select();
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        mouse = e.getPoint();
        repaint();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        mouse = null;
        repaint();
      }

      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        setSlice(slice + e.getWheelRotation());
      }
    };
    addMouseListener(adapter);
    addMouseMotionListener(adapter);
    addMouseWheelListener(adapter);
    addHierarchyListener(e -> {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        announce();
      }
    });
    VIEWS.add(this);
  }

  /** Makes this the selected view of its viewer, and the viewer the selected one. */
  @SuppressWarnings("unchecked")
  private void select() {
    requestFocusInWindow();
    ImageViewerPlugin<DicomImageElement> viewer = (ImageViewerPlugin<DicomImageElement>)
        SwingUtilities.getAncestorOfClass(ImageViewerPlugin.class, this);
    if (viewer != null) {
      viewer.setSelectedImagePane(this);
      if (viewer.getEventManager().getSelectedView2dContainer() != viewer) {
        viewer.setSelectedAndGetFocus();
      }
    }
  }

  // ---- listeners and styles shared by all views

  /**
   * Told (on the EDT) when a view has its bones to work on: here, the first time it shows a volume
   * on screen.
   */
  public static void addBoneIsolatedListener(Consumer<View3d> listener) {
    BONE_ISOLATED.add(listener);
  }

  /** Told (on the EDT) with the old volume when a view's volume is replaced by another. */
  public static void addVolumeReplacedListener(Consumer<Volume<?, ?>> listener) {
    VOLUME_REPLACED.add(listener);
  }

  /** Styles the segments of the loaded SEG with this SOP Instance UID; an empty map clears them. */
  public static void setSegmentStyles(String sopInstanceUID, Map<Integer, SegStyle> styles) {
    if (sopInstanceUID == null) {
      return;
    }
    if (styles == null || styles.isEmpty()) {
      SEG_STYLES.remove(sopInstanceUID);
    } else {
      SEG_STYLES.put(sopInstanceUID, Map.copyOf(styles));
    }
    List<View3d> views;
    synchronized (VIEWS) {
      views = new ArrayList<>(VIEWS);
    }
    GuiExecutor.execute(() -> views.forEach(View3d::refresh));
  }

  // ---- volume and slice

  public DicomVolTexture getVolTexture() {
    return texture;
  }

  /** Shows a volume (from its middle slice); a replaced volume is reported to the listeners. */
  public void setVolTexture(DicomVolTexture volTexture) {
    Volume<?, ?> old = texture == null ? null : texture.getVolume();
    texture = volTexture;
    slice = volTexture == null ? 0 : volTexture.getVolume().getSizeZ() / 2;
    refresh();
    firePropertyChange("slice", -1, slice); // NON-NLS
    if (old != null && (volTexture == null || volTexture.getVolume() != old)) {
      VOLUME_REPLACED.forEach(l -> l.accept(old));
    }
    announce();
  }

  /** Tells the bone-isolated listeners the first time the view shows its volume on screen. */
  private void announce() {
    if (texture != null && isShowing() && announced != texture.getVolume()) {
      announced = texture.getVolume();
      BONE_ISOLATED.forEach(l -> l.accept(this));
    }
  }

  /** Shows why there is no volume (instead of "Building the volume…"). */
  public void setNotReady(String reason) {
    notReady = reason;
    repaint();
  }

  @Override
  public MediaSeries<DicomImageElement> getSeries() {
    return series;
  }

  /** The source image of the slice shown, or null without a volume. */
  @Override
  public DicomImageElement getImage() {
    if (texture == null || texture.getVolume().getStack() == null) {
      return null;
    }
    List<DicomImageElement> images = texture.getVolume().getStack().getSourceStack();
    return slice < images.size() ? images.get(slice) : null;
  }

  public int getSlice() {
    return slice;
  }

  /** Shows slice z (clamped to the volume); property "slice" tells the change. */
  public void setSlice(int z) {
    if (texture == null) {
      return;
    }
    int next = Math.clamp(z, 0, texture.getVolume().getSizeZ() - 1);
    if (next != slice) {
      int old = slice;
      slice = next;
      refresh();
      firePropertyChange("slice", old, next); // NON-NLS
    }
  }

  private void refresh() {
    rendered = null;
    repaint();
  }

  // ---- display

  public SegmentationTool.Type getSegType() {
    return segType;
  }

  public void setSegType(SegmentationTool.Type type) {
    segType = type == null ? SegmentationTool.Type.NONE : type;
    refresh();
  }

  public boolean isSegSolid() {
    return segSolid;
  }

  public void setSegSolid(boolean solid) {
    segSolid = solid;
    refresh();
  }

  /** Shows the voxels at or above the value in yellow; null turns the preview off. */
  public void previewThreshold(Double value) {
    threshold = value;
    refresh();
  }

  public boolean isPreviewingThreshold() {
    return threshold != null;
  }

  /** Marks a patient position (null clears the mark) and shows the slice it is on. */
  public void setSeedMarker(Vector3d lps) {
    seed = lps == null ? null : new Vector3d(lps);
    if (seed != null && texture != null) {
      Vector3d v = texture.getVolume().lpsToVoxel(seed, new Vector3d());
      if (v.z > -0.5 && v.z < texture.getVolume().getSizeZ() - 0.5) {
        setSlice((int) Math.round(v.z));
      }
    }
    repaint();
  }

  /** Shows a message over the view for a few seconds. */
  public void showStatus(String message) {
    status = message;
    statusTimer.restart();
    repaint();
  }

  /** The segmentations changed: draw them again. */
  public void updateSegmentation() {
    refresh();
  }

  /** The live labels changed on slices z0 to z1 (in either order). */
  public void liveSegmentationChanged(int z0, int z1) {
    refresh();
  }

  /** The live overlay changed. */
  public void overlayChanged() {
    refresh();
  }

  /** Shows the whole volume again: the plain view never cuts anything away, so only redraws. */
  public void restoreVolume() {
    refresh();
  }

  public KeptMask getKeptMask() {
    return keptMask;
  }

  public CropBox getCropBox() {
    return cropBox;
  }

  public boolean isCropEnabled() {
    return false;
  }

  /** Whether a cut is being applied to the volume: never in the plain view. */
  public boolean isCutRunning() {
    return false;
  }

  // ---- undo

  public EditHistory getEditHistory() {
    return history;
  }

  public void pushEdit(EditHistory.Edit edit) {
    history.push(edit);
  }

  public boolean undoEdit() {
    return history.undo();
  }

  public boolean redoEdit() {
    return history.redo();
  }

  // ---- picking

  /** Why a click cannot be picked now, or null when it can. */
  public String pickUnavailableReason() {
    return texture == null ? notReady : null;
  }

  /**
   * The voxel under a view point, answered later on the EDT: empty off the image or on air.
   */
  public void pickAsync(Point point, Consumer<Optional<Hit>> answer) {
    Optional<Hit> hit = voxelAt(point).filter(
        h -> texture.getVolume().getNearestDouble(h.x(), h.y(), h.z(), 0) >= AIR_HU);
    SwingUtilities.invokeLater(() -> answer.accept(hit));
  }

  /** The patient position of a picked voxel's centre. */
  public Optional<Vector3d> lpsOf(Hit hit) {
    if (texture == null || hit == null) {
      return Optional.empty();
    }
    return Optional.of(texture.getVolume().voxelToLps(hit.x(), hit.y(), hit.z(), new Vector3d()));
  }

  private Optional<Hit> voxelAt(Point point) {
    AffineTransform t = imageToView();
    if (t == null || point == null) {
      return Optional.empty();
    }
    try {
      Point2D p = t.inverseTransform(point, null);
      int x = (int) Math.floor(p.getX());
      int y = (int) Math.floor(p.getY());
      Volume<?, ?> v = texture.getVolume();
      if (x < 0 || y < 0 || x >= v.getSizeX() || y >= v.getSizeY()) {
        return Optional.empty();
      }
      return Optional.of(new Hit(x, y, slice));
    } catch (NoninvertibleTransformException e) {
      return Optional.empty();
    }
  }

  /** Image pixel (x, y) covers [x, x+1) x [y, y+1); the slice is fitted and centred. */
  private AffineTransform imageToView() {
    if (texture == null || getWidth() <= 0 || getHeight() <= 0) {
      return null;
    }
    Volume<?, ?> v = texture.getVolume();
    Vector3d ratio = v.getPixelRatio();
    double aspect = ratio.y / ratio.x;
    double scale = Math.min(getWidth() / (double) v.getSizeX(),
        getHeight() / (v.getSizeY() * aspect));
    double w = v.getSizeX() * scale;
    double h = v.getSizeY() * aspect * scale;
    AffineTransform t = AffineTransform.getTranslateInstance((getWidth() - w) / 2,
        (getHeight() - h) / 2);
    t.scale(scale, scale * aspect);
    return t;
  }

  // ---- painting

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(getBackground());
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    AffineTransform t = imageToView();
    int line = g2.getFontMetrics().getHeight();
    g2.setColor(Color.WHITE);
    if (t == null) {
      g2.drawString(notReady, 6, line);
    } else {
      if (rendered == null) {
        rendered = render();
      }
      g2.drawImage(rendered, t, null);
      paintSeed(g2, t);
      paintInfo(g2, t, line);
    }
    if (status != null) {
      FontMetrics fm = g2.getFontMetrics();
      String text = status.replaceAll("<[^>]*>", "");
      g2.setColor(new Color(0, 0, 0, 170));
      g2.fillRect(0, getHeight() - line - 8, Math.min(getWidth(), fm.stringWidth(text) + 12),
          line + 8);
      g2.setColor(Color.YELLOW);
      g2.drawString(text, 6, getHeight() - 8);
    }
    g2.dispose();
  }

  private void paintInfo(Graphics2D g2, AffineTransform t, int line) {
    Volume<?, ?> v = texture.getVolume();
    g2.setColor(Color.WHITE);
    g2.drawString(String.valueOf(series), 6, line);
    g2.drawString("Slice " + (slice + 1) + " / " + v.getSizeZ() + "   " + segType // NON-NLS
        + (segSolid ? " solid" : ""), 6, 2 * line); // NON-NLS
    Optional<Hit> under = voxelAt(mouse);
    if (under.isPresent()) {
      Hit h = under.get();
      g2.drawString("x " + h.x() + "  y " + h.y() + "  HU " // NON-NLS
          + Math.round(v.getNearestDouble(h.x(), h.y(), h.z(), 0)), 6, 3 * line);
    }
  }

  private void paintSeed(Graphics2D g2, AffineTransform t) {
    if (seed == null) {
      return;
    }
    Vector3d v = texture.getVolume().lpsToVoxel(seed, new Vector3d());
    if (Math.abs(v.z - slice) > 0.5) {
      return;
    }
    Point2D p = t.transform(new Point2D.Double(v.x + 0.5, v.y + 0.5), null);
    int x = (int) Math.round(p.getX());
    int y = (int) Math.round(p.getY());
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setStroke(new BasicStroke(2f));
    g2.setColor(SEED);
    g2.drawOval(x - 7, y - 7, 14, 14);
    g2.drawLine(x - 12, y, x - 4, y);
    g2.drawLine(x + 4, y, x + 12, y);
    g2.drawLine(x, y - 12, x, y - 4);
    g2.drawLine(x, y + 4, x, y + 12);
  }

  /** One label volume drawn over the slice, with its segments and their styles. */
  private record Layer(SegmentationVolume labels, Map<Integer, ? extends RegionAttributes> regions,
                       Map<Integer, SegStyle> styles) {}

  /** The label volumes to draw, bottom first. */
  private List<Layer> layers() {
    List<Layer> layers = new ArrayList<>();
    if (segType == SegmentationTool.Type.NONE) {
      return layers;
    }
    String uid = TagD.getTagValue(series, Tag.SeriesInstanceUID, String.class);
    Optional<LiveSegmentation> live = LiveSegmentation.of(uid);
    String liveSeries = live.map(LiveSegmentation::segSeriesUID).orElse(null);
    for (SpecialElementRegion seg : texture.getSegmentations()) {
      if (!seg.isVisible() || liveSeries != null && seg instanceof HiddenSpecialElement el
          && liveSeries.equals(TagD.getTagValue(el, Tag.SeriesInstanceUID, String.class))) {
        continue;
      }
      SegmentationVolume labels = seg.getOrBuildSegmentationVolume();
      if (labels != null) {
        layers.add(new Layer(labels, seg.getSegAttributes(),
            SEG_STYLES.getOrDefault(seg.getRegionUID(), Map.of())));
      }
    }
    live.ifPresent(l -> layers.add(new Layer(l.volume(), l.volume().getRegions(), Map.of())));
    LiveSegmentation.overlayOf(uid)
        .ifPresent(o -> layers.add(new Layer(o.volume(), o.volume().getRegions(), Map.of())));
    return layers;
  }

  /** The slice in the bone window with the segmentations and the preview over it. */
  private BufferedImage render() {
    Volume<?, ?> v = texture.getVolume();
    int sx = v.getSizeX();
    int sy = v.getSizeY();
    int n = sx * sy;
    double[] hu = new double[n];
    int[] grey = new int[n];
    double low = WINDOW_CENTER - WINDOW_WIDTH / 2;
    for (int y = 0; y < sy; y++) {
      for (int x = 0; x < sx; x++) {
        int i = y * sx + x;
        hu[i] = v.getNearestDouble(x, y, slice, 0);
        grey[i] = (int) Math.round(Math.clamp((hu[i] - low) / WINDOW_WIDTH, 0.0, 1.0) * 255);
      }
    }
    // The colour and opacity of the topmost visible segment of each pixel (alpha 0: none).
    int[] colour = new int[n];
    float[] alpha = new float[n];
    for (Layer layer : layers()) {
      stamp(layer, v, sx, sy, colour, alpha);
    }
    BufferedImage image = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_RGB);
    int[] out = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    for (int i = 0; i < n; i++) {
      int g = grey[i];
      int rgb = g << 16 | g << 8 | g;
      boolean seg = alpha[i] > 0;
      switch (segType) {
        case BONES, SEG_OVERLAY -> rgb = seg ? blend(rgb, colour[i], alpha[i]) : rgb;
        case SEG_MASK_INCLUDE -> rgb = seg ? rgb : 0;
        case SEG_ONLY -> rgb = !seg ? 0 : segSolid ? colour[i] : shade(colour[i], g);
        default -> { }
      }
      if (threshold != null && hu[i] >= threshold) {
        rgb = blend(rgb, PREVIEW.getRGB(), 0.45f);
      }
      out[i] = rgb;
    }
    return image;
  }

  /** Writes the visible segments of a layer on this slice into the colour and alpha arrays. */
  private void stamp(Layer layer, Volume<?, ?> v, int sx, int sy, int[] colour, float[] alpha) {
    SegmentationVolume labels = layer.labels();
    Vector3d p0 = labels.lpsToVoxel(v.voxelToLps(0, 0, slice, new Vector3d()), new Vector3d());
    Vector3d dx = labels.lpsToVoxel(v.voxelToLps(1, 0, slice, new Vector3d()), new Vector3d())
        .sub(p0);
    Vector3d dy = labels.lpsToVoxel(v.voxelToLps(0, 1, slice, new Vector3d()), new Vector3d())
        .sub(p0);
    int[] ids = new int[sx * sy];
    for (int y = 0; y < sy; y++) {
      for (int x = 0; x < sx; x++) {
        ids[y * sx + x] = labels.getLabel(
            (int) Math.round(p0.x + x * dx.x + y * dy.x),
            (int) Math.round(p0.y + x * dx.y + y * dy.y),
            (int) Math.round(p0.z + x * dx.z + y * dy.z));
      }
    }
    for (int y = 0; y < sy; y++) {
      for (int x = 0; x < sx; x++) {
        int i = y * sx + x;
        int id = ids[i];
        RegionAttributes region = id == 0 ? null : layer.regions().get(id);
        if (region == null) {
          continue;
        }
        SegStyle style = layer.styles().get(id);
        boolean visible = style == null ? region.isVisible() : style.visible();
        Color c = style != null && style.color() != null ? style.color() : region.getColor();
        // A segment that is not filled shows only its outline on the slice.
        boolean edge = x == 0 || y == 0 || x == sx - 1 || y == sy - 1 || ids[i - 1] != id
            || ids[i + 1] != id || ids[i - sx] != id || ids[i + sx] != id;
        if (!visible || c == null || !region.isFilled() && !edge) {
          continue;
        }
        colour[i] = c.getRGB() & 0xffffff;
        alpha[i] = region.isFilled() ? 0.25f + 0.35f * region.getInteriorOpacity() : 0.9f;
      }
    }
  }

  private static int blend(int under, int over, float a) {
    int r = Math.round(((under >> 16) & 0xff) * (1 - a) + ((over >> 16) & 0xff) * a);
    int g = Math.round(((under >> 8) & 0xff) * (1 - a) + ((over >> 8) & 0xff) * a);
    int b = Math.round((under & 0xff) * (1 - a) + (over & 0xff) * a);
    return r << 16 | g << 8 | b;
  }

  /** The colour darkened by the grey value under it, so the CT's texture shows. */
  private static int shade(int colour, int grey) {
    double f = 0.35 + 0.65 * grey / 255.0;
    int r = (int) (((colour >> 16) & 0xff) * f);
    int g = (int) (((colour >> 8) & 0xff) * f);
    int b = (int) ((colour & 0xff) * f);
    return r << 16 | g << 8 | b;
  }

  /** The view as drawn now, for {@link View3dSnapshot}; null before it is laid out. */
  BufferedImage paintToImage() {
    if (getWidth() <= 0 || getHeight() <= 0) {
      return null;
    }
    BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    paint(g);
    g.dispose();
    return image;
  }
}
