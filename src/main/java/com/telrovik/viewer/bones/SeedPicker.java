package com.telrovik.viewer.bones;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.geometry.GeometryOfSlice;
import org.weasis.dicom.viewer2d.View2d;
import org.weasis.dicom.viewer2d.mpr.MprController;
import org.weasis.dicom.viewer2d.mpr.MprView;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * Picks seed points in patient space from a left click on a 3D, MPR or plain slice view, through
 * one global AWT mouse listener. With stroke mode on, a left-drag over an MPR or slice view sweeps
 * a list of seeds instead; a plain click still picks a single point. A held Shift, Ctrl or Meta
 * marks the seeds as additive; Alt gestures are left to the views.
 */
final class SeedPicker {

    /**
     * A release within 4 pixels of the press, on the same view and without a drag past that
     * distance, counts as a click.
     */
    private static final int CLICK_TOLERANCE = 4;
    /** Minimum pixel step between successive stroke samples. */
    private static final int STROKE_STEP = 2;

    /**
     * A picked point in patient (LPS) coordinates, with its frame of reference and the plane it
     * was picked on. {@code additive} is set when a Shift, Ctrl or Meta modifier was held;
     * {@code normal} is the slice plane's unit normal for stroke samples, else null.
     */
    record Seed(Vector3d lps, String frameOfReferenceUID, String plane, boolean additive, Vector3d normal) {

        /** @param plane {@link MprView.Plane} name, {@code "2D"} for a plain slice view, or {@code "3D"} for a ray-picked 3D view. */
        Seed(Vector3d lps, String frameOfReferenceUID, String plane) {
            // A plain pick is never additive and carries no normal; the listener sets those
            // through the with-copies.
            this(lps, frameOfReferenceUID, plane, false, null);
        }

        Seed withAdditive(boolean additive) {
            return new Seed(lps, frameOfReferenceUID, plane, additive, normal);
        }

        Seed withNormal(Vector3d normal) {
            return new Seed(lps, frameOfReferenceUID, plane, additive, normal);
        }
    }

    /**
     * Non-null exactly while armed. Its identity also tags pending 3D picks, so re-arming or
     * disarming makes their answers stale.
     */
    private AWTEventListener listener;

    /**
     * Press state. The release and disarm() clear it, so a release without a matching press on a
     * view is never a click.
     */
    private Component pressedView;
    private Point pressedAt;
    /** Seeds swept by the current stroke; null when the press does not paint. */
    private List<Seed> stroke;
    private Point strokeLast;
    /**
     * Null when armed for single-point picking only.
     */
    private Consumer<List<Seed>> strokeGrows;
    /** Arm-time suppliers, read live per event. */
    private BooleanSupplier strokesOn = () -> false;
    private DoubleSupplier ringMm = () -> 0.0;
    /** Hover ring showing the brush size; an overlay child of the pane under the pointer. */
    private final BrushRing ring = new BrushRing();
    /**
     * Latches once the pointer strays past CLICK_TOLERANCE from the press. A drag that comes back
     * to its start is still not a click.
     */
    private boolean dragged;

    boolean isArmed() {
        return listener != null;
    }

    /** Single-point picking only; drags fall through to the view's usual mode. */
    void arm(Consumer<Seed> onPicked, Consumer<String> onMiss) {
        arm(onPicked, null, null, () -> false, () -> 0.0, onMiss);
    }

    /**
     * Arms picking. {@code onStroke} receives a finished stroke and {@code onStrokes} the growing
     * stroke during a drag; {@code strokes} turns stroke mode on and {@code brushMm} sizes the
     * hover ring (0 or less hides it).
     */
    void arm(Consumer<Seed> onPicked, Consumer<List<Seed>> onStroke, Consumer<List<Seed>> onStrokes,
            BooleanSupplier strokes, DoubleSupplier brushMm, Consumer<String> onMiss) {
        // Only one global listener may be registered. Disarming first also drops any 3D pick still
        // in flight.
        disarm();
        this.strokeGrows = onStrokes;
        this.strokesOn = strokes;
        this.ringMm = brushMm;
        listener = event -> {
            if (!(event instanceof MouseEvent mouse)) {
                return;
            }
            // The hover ring follows every mouse event, Alt ones included; Alt gestures belong to the views.
            followRing(mouse);
            // An Alt press never records press state, so the matching release and drags are not
            // treated as picks either.
            if ((mouse.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
                return;
            }
            // Drags extend the current stroke, if any.
            if (mouse.getID() == MouseEvent.MOUSE_DRAGGED) {
                followStroke(mouse);
                return;
            }
            // Only left-button presses and releases go past here. Entered, exited and clicked
            // events reach the final branch and are ignored.
            if (!SwingUtilities.isLeftMouseButton(mouse)) {
                return;
            }
            Component source = mouse.getComponent();
            // Check 3D first, then MPR before plain slice views.
            Component view = view3dOf(source);
            if (view == null) {
                view = mprViewOf(source);
            }
            if (view == null) {
                view = view2dOf(source);
            }
            if (view == null) {
                return;
            }
            // The source may be a child of the view, so the point is moved into the view's
            // coordinates.
            Point point = SwingUtilities.convertPoint(source, mouse.getPoint(), view);
            if (mouse.getID() == MouseEvent.MOUSE_PRESSED) {
                pressedView = view;
                pressedAt = point;
                dragged = false;
                stroke = null;
                // Stroke mode is decided at the press. A null onStroke, from the single-point arm,
                // never paints.
                if (onStroke != null && strokes.getAsBoolean() && !(view instanceof View3d)) {
                    // Stroke mode: the press sample starts the stroke; 3D views stay single-click.
                    stroke = new ArrayList<>();
                    strokeLast = point;
                    // A press sample that misses the image adds nothing, so the stroke may start
                    // empty.
                    sliceSeed(view, point).ifPresent(stroke::add);
                }
            } else if (mouse.getID() == MouseEvent.MOUSE_RELEASED) {
                boolean click = view == pressedView && pressedAt != null && !dragged
                    && pressedAt.distance(point) <= CLICK_TOLERANCE;
                // Kept locally because the fields are reset before delivery.
                List<Seed> painted = stroke;
                if (painted != null && view == pressedView) {
                    // A release over another view still ends the stroke but adds no sample from
                    // that view.
                    sliceSeed(view, point).ifPresent(painted::add);
                }
                pressedView = null;
                pressedAt = null;
                stroke = null;
                strokeLast = null;
                // Modifiers are read at the release, not the press.
                boolean additive = (mouse.getModifiersEx()
                    & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0;
                if (!click) {
                    // Not a click: deliver the stroke, if any.
                    if (painted != null && !painted.isEmpty() && strokes.getAsBoolean()) {
                        // One call for the whole stroke.
                        onStroke.accept(painted.stream().map(s -> s.withAdditive(additive)).toList());
                    }
                    return;
                }
                Consumer<Seed> deliver = seed -> onPicked.accept(seed.withAdditive(additive));
                if (view instanceof View3d view3d) {
                    // The 3D pick answers later, not within this event.
                    pick3d(view3d, point, deliver, onMiss);
                } else if (view instanceof MprView mprView) {
                    fromClick(mprView, point).ifPresentOrElse(deliver,
                        () -> onMiss.accept(Messages.getString("BoneGrowTool.missed")));
                } else if (view instanceof View2d view2d) {
                    fromSliceClick(view2d, point).ifPresentOrElse(deliver,
                        () -> onMiss.accept(Messages.getString("BoneGrowTool.missed")));
                }
                return;
            } else {
                return;
            }
        };
        // The listener sees mouse events from every component in the application, which is why
        // each handler looks up the view under the event.
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /**
     * Extends the stroke along a left-drag, skipping samples closer than {@link #STROKE_STEP}
     * pixels to the last one, and reports the growing stroke once the press became a drag.
     */
    private void followStroke(MouseEvent mouse) {
        // No press on a view means nothing to follow. A right-drag is ignored even while a left
        // press is recorded.
        if (pressedView == null || !SwingUtilities.isLeftMouseButton(mouse)) {
            return;
        }
        Point point = SwingUtilities.convertPoint(mouse.getComponent(), mouse.getPoint(), pressedView);
        if (pressedAt != null && pressedAt.distance(point) > CLICK_TOLERANCE) {
            dragged = true;
        }
        if (stroke == null) {
            return; // not painting
        }
        // Skips samples closer than STROKE_STEP pixels: a 1-pixel move adds nothing and does not
        // advance the last sample.
        if (strokeLast != null && strokeLast.distance(point) < STROKE_STEP) {
            return;
        }
        strokeLast = point;
        // A sample that misses the image still advances strokeLast.
        sliceSeed(pressedView, point).ifPresent(stroke::add);
        // Report the stroke while it grows.
        if (dragged && strokeGrows != null && strokesOn.getAsBoolean()) {
            // Sent as an immutable snapshot so later samples don't change what the consumer holds.
            // Nothing is sent until the press became a drag.
            strokeGrows.accept(List.copyOf(stroke));
        }
    }

    /**
     * Slice seed with the view plane's unit normal, taken from two probe points 16 pixels to the
     * right of and below the point; without the normal when a probe misses.
     */
    private static Optional<Seed> sliceSeed(Component view, Point point) {
        Optional<Seed> seed = slicePoint(view, point);
        if (seed.isEmpty()) {
            return seed;
        }
        // Screen x grows to the right and y grows downward. The normal is (right − origin) × (down
        // − origin), so its sign follows that screen orientation.
        Optional<Seed> right = slicePoint(view, new Point(point.x + 16, point.y));
        Optional<Seed> down = slicePoint(view, new Point(point.x, point.y + 16));
        if (right.isEmpty() || down.isEmpty()) {
            return seed;
        }
        Vector3d origin = seed.get().lps();
        Vector3d normal = new Vector3d(right.get().lps()).sub(origin).cross(new Vector3d(down.get().lps()).sub(origin));
        // Zero length when the probes coincide with the origin; the seed is then returned without
        // a normal.
        return normal.lengthSquared() > 0 ? seed.map(s -> s.withNormal(normal.normalize())) : seed;
    }

    /** Patient-space position of a point on an MPR or slice pane, without {@link #sliceSeed}'s normal. */
    private static Optional<Seed> slicePoint(Component view, Point point) {
        if (view instanceof MprView mprView) {
            return fromClick(mprView, point);
        }
        if (view instanceof View2d view2d) {
            return fromSliceClick(view2d, point);
        }
        return Optional.empty();
    }

    /** Screen pixels per millimeter of pane zoom, 0 when sizing can't be known (no geometry). */
    private static double pixelsPerMm(Component view, Point point) {
        // Example: if 16 pixels span 8 mm, the scale is 2 pixels per mm, and a 5 mm brush draws a
        // 10-pixel radius.
        Optional<Seed> here = slicePoint(view, point);
        Optional<Seed> right = slicePoint(view, new Point(point.x + 16, point.y));
        if (here.isEmpty() || right.isEmpty()) {
            return 0;
        }
        double mm = here.get().lps().distance(right.get().lps());
        return mm > 0 ? 16 / mm : 0;
    }

    /** Moves the hover ring to the pointer, sized to the brush at the pane's zoom. */
    private void followRing(MouseEvent mouse) {
        int type = mouse.getID();
        // Presses and releases do not move the ring.
        if (type != MouseEvent.MOUSE_MOVED && type != MouseEvent.MOUSE_DRAGGED
            && type != MouseEvent.MOUSE_ENTERED && type != MouseEvent.MOUSE_EXITED) {
            return;
        }
        double mm = ringMm.getAsDouble();
        Component source = mouse.getComponent();
        // 3D views are not looked up, so they never get a ring.
        Component view = mprViewOf(source);
        if (view == null) {
            view = view2dOf(source);
        }
        if (mm <= 0 || type == MouseEvent.MOUSE_EXITED) {
            // On an exit, the ring comes off only when leaving its own pane or a non-view. An exit
            // from another pane leaves it where it is.
            if (mm <= 0 || view == null || view == ring.getParent()) {
                ring.takeOff();
            }
            return;
        }
        // The ring is added as a child, which needs a Swing pane.
        if (!(view instanceof JComponent pane)) {
            return;
        }
        Point point = SwingUtilities.convertPoint(source, mouse.getPoint(), view);
        double scale = pixelsPerMm(view, point);
        // A pane without geometry cannot size the ring, so it is hidden.
        if (scale <= 0) {
            ring.takeOff();
            return;
        }
        ring.show(pane, point, (int) Math.round(mm * scale));
    }

    void hideRing() {
        ring.takeOff();
    }

    /** The brush's circumference: a light ring over a black one, visible on any image. */
    private static final class BrushRing extends JComponent {

        private static final Color RING = new Color(0xA8FF30);
        private static final int PAD = 3;

        BrushRing() {
            setOpaque(false); // transparent outside the ring
        }

        /** Moves and resizes onto the pane; a new pane re-parents the ring. */
        void show(JComponent pane, Point centre, int radiusPx) {
            // Never smaller than a 2-pixel radius, so a tiny brush still shows.
            int radius = Math.max(2, radiusPx);
            if (getParent() != pane) {
                takeOff();
                pane.add(this, 0); // index 0: painted above the pane's other children
            }
            // Example: radius 10 with PAD 3 gives a 27×27 box starting 13 pixels up and left of
            // the centre. The extra pixel keeps the oval's right and bottom edges inside the
            // bounds.
            setBounds(centre.x - radius - PAD, centre.y - radius - PAD,
                2 * (radius + PAD) + 1, 2 * (radius + PAD) + 1);
            repaint();
        }

        /** Lift off the pane, repainting what was under it. */
        void takeOff() {
            Container pane = getParent();
            if (pane != null) {
                Rectangle was = getBounds();
                pane.remove(this);
                // Repaints the old bounds, given in pane coordinates, so no stale ring stays on
                // screen.
                pane.repaint(was.x, was.y, was.width, was.height);
            }
        }

        @Override
        public boolean contains(int x, int y) {
            return false; // strictly visual: clicks pass through to the pane
        }

        @Override
        protected void paintComponent(Graphics g) {
            // A copy, so the hints and strokes set here do not leak into the pane's graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Gives back 2 × radius: a 27-pixel width yields a 20-pixel diameter.
            int diameter = getWidth() - 2 * PAD - 1;
            // A 3-pixel black stroke under a 1.4-pixel light one leaves a dark edge on each side
            // of the light ring.
            g2.setColor(Color.BLACK);
            g2.setStroke(new BasicStroke(3f));
            g2.drawOval(PAD, PAD, diameter, diameter);
            g2.setColor(RING);
            g2.setStroke(new BasicStroke(1.4f));
            g2.drawOval(PAD, PAD, diameter, diameter);
            g2.dispose();
        }
    }

    /**
     * Asynchronous: {@link View3d#pickAsync} answers later, and the answer is dropped when the
     * picker was re-armed or disarmed in the meantime.
     */
    private void pick3d(View3d view, Point point, Consumer<Seed> onPicked, Consumer<String> onMiss) {
        // A non-null reason means the view cannot pick now; it goes to onMiss as the message.
        String unavailable = view.pickUnavailableReason();
        if (unavailable != null) {
            onMiss.accept(unavailable);
            return;
        }
        AWTEventListener answeredBy = listener;
        view.pickAsync(point, hit -> {
            if (listener != answeredBy) {
                return; // re-armed or disarmed meanwhile: drop the answer
            }
            Optional<Vector3d> lps = hit.flatMap(view::lpsOf);
            // A hit without a volume is a miss, since the seed's frame of reference comes from the
            // volume.
            Volume<?, ?> volume = view.getVolTexture() == null ? null : view.getVolTexture().getVolume();
            if (lps.isEmpty() || volume == null) {
                onMiss.accept(Messages.getString("BoneGrowTool.missed"));
                return;
            }
            onPicked.accept(new Seed(lps.get(), frameOfReferenceOf(volume), "3D"));
        });
    }

    /**
     * The component itself or its nearest View3d ancestor; null for none or a null component.
     */
    private static View3d view3dOf(Component component) {
        if (component instanceof View3d view) {
            return view;
        }
        return component == null ? null : (View3d) SwingUtilities.getAncestorOfClass(View3d.class, component);
    }

    /**
     * Can be called while not armed; it then only resets the press state and hides the ring.
     */
    void disarm() {
        if (listener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
            listener = null;
        }
        pressedView = null;
        pressedAt = null;
        stroke = null;
        strokeLast = null;
        dragged = false;
        ring.takeOff();
    }

    private static MprView mprViewOf(Component component) {
        if (component instanceof MprView view) {
            return view;
        }
        return component == null ? null : (MprView) SwingUtilities.getAncestorOfClass(MprView.class, component);
    }

    private static View2d view2dOf(Component component) {
        View2d view = component instanceof View2d v ? v
            : component == null ? null : (View2d) SwingUtilities.getAncestorOfClass(View2d.class, component);
        // MPR panes are picked through mprViewOf and fromClick instead.
        return view instanceof MprView ? null : view;
    }

    /**
     * Seed at a click on a plain slice view, from the displayed image's slice geometry; empty
     * without geometry or when the click has no image position.
     */
    static Optional<Seed> fromSliceClick(View2d view, Point point) {
        DicomImageElement image = view.getImage();
        GeometryOfSlice geometry = image == null ? null : image.getSliceGeometry();
        Point2D imagePoint = view.getImageCoordinatesFromMouse(point.x, point.y);
        // A NaN x counts as a click with no image position.
        if (geometry == null || imagePoint == null || Double.isNaN(imagePoint.getX())) {
            return Optional.empty();
        }
        Vector3d lps = geometry.getPosition(imagePoint);
        // May be null when the image has no frame of reference.
        String frame = TagD.getTagValue(image, Tag.FrameOfReferenceUID, String.class);
        return Optional.of(new Seed(lps, frame, "2D"));
    }

    /** Seed at a click on an MPR view; empty without a usable volume or when the click has no volume position. */
    static Optional<Seed> fromClick(MprView view, Point point) {
        MprController controller = view.getMprController();
        Volume<?, ?> volume = controller == null ? null : controller.getVolume();
        // Basic volumes are not picked.
        if (volume == null || volume.isBasic()) {
            return Optional.empty();
        }
        Point2D imagePoint = view.getImageCoordinatesFromMouse(point.x, point.y);
        Vector3d scaled = imagePoint == null ? null
            : view.getScaledVolumeCoordinatesFromImage(imagePoint.getX(), imagePoint.getY());
        if (scaled == null) {
            return Optional.empty();
        }
        // This JOML call divides in place. Example: with a voxel ratio of (1, 1, 2.5), a scaled z
        // of 10 gives index 4.
        Vector3d grid = scaled.div(volume.getVoxelRatio()); // scaled coordinates -> voxel indices
        return seedAt(volume, grid, view.getPlane().name());
    }

    private static Optional<Seed> seedAt(Volume<?, ?> volume, Vector3d gridIndex, String plane) {
        try {
            Vector3d lps = volume.voxelToLps(gridIndex.x, gridIndex.y, gridIndex.z, new Vector3d());
            return Optional.of(new Seed(lps, frameOfReferenceOf(volume), plane));
        } catch (UnsupportedOperationException noVoxelToLps) {
            return Optional.empty();
        }
    }

    /** Frame of reference UID of the volume's series, else of its middle image. */
    static String frameOfReferenceOf(Volume<?, ?> volume) {
        // Null when there is no stack, and also when neither the series nor its middle image
        // carries the tag.
        if (volume.getStack() == null) {
            return null;
        }
        MediaSeries<DicomImageElement> series = volume.getStack().getSeries();
        String uid = TagD.getTagValue(series, Tag.FrameOfReferenceUID, String.class);
        if (uid == null && volume.getStack().getMiddleImage() != null) {
            uid = TagD.getTagValue(volume.getStack().getMiddleImage(), Tag.FrameOfReferenceUID, String.class);
        }
        return uid;
    }
}
