package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.design.FitCheck;
import com.telrovik.viewer.bones.design.MeshVoxels;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.gui.util.GuiExecutor;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.viewer2d.mpr.MprContainer;
import org.weasis.dicom.viewer2d.mpr.MprController;
import org.weasis.dicom.viewer2d.mpr.MprView;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.dockable.SegmentationTool;
import org.weasis.dicom.viewer3d.vr.View3d;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * One CT scan's design: each planned part, and the coloured label layer that shows them — kept as a
 * single unit so the parts the list shows can never drift from what is rendered.
 */
final class DesignLayer {

    /** What the layer needs to know about the views around it. */
    interface Views {
        /** Whether anything on screen still shows {@code volume}. */
        boolean show(Volume<?, ?> volume);

        /** Repaint the 2D planes and the 3D views for {@code layer}. */
        void redraw(DesignLayer layer);
    }

    /** One planned part with its fit check, confirmation flag and display settings. */
    record Part(String name, MeshVoxels.Result voxels, FitCheck.Result fit, boolean confirmed,
                Color color, boolean visible, float opacity) {

        /**
         * Part is a record, so a change of visibility yields a new copy with all other fields
         * kept.
         */
        Part withVisible(boolean v) {
            return new Part(name, voxels, fit, confirmed, color, v, opacity);
        }
    }

    /** One design per series. */
    private static final Map<String, DesignLayer> BY_SERIES = new HashMap<>();
    /** Models already listened to for removed series. */
    private static final Set<DicomModel> WATCHED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Checks the viewers as they stand now. */
    private static final Views OPEN_VIEWS = new Views() {
        @Override
        public boolean show(Volume<?, ?> volume) {
            return showsVolume(volume);
        }

        @Override
        public void redraw(DesignLayer layer) {
            layer.redrawViews();
        }
    };

    private final MediaSeries<DicomImageElement> series;
    private final String seriesUID;
    /** The scan this design was drawn over. */
    private final Volume<?, ?> volume;
    private final Views views;

    /**
     * Always an immutable list that is replaced, never changed in place, so a list returned by
     * parts() stays fixed for its holder.
     */
    private List<Part> parts = List.of();
    private Labels labels;
    /** Set once released; a later stamp is then refused. */
    private boolean disposed;

    /** What the viewers show: the other half of the layer that must never drift from {@link #parts}. */
    record Labels(SegmentationVolume volume, Map<Integer, RegionAttributes> regions) {
    }

    private DesignLayer(CtSource ct, Views views) {
        this.series = ct.series();
        this.seriesUID = ct.seriesUID();
        this.volume = ct.volume();
        this.views = views;
    }

    /** The design for a scan, starting an empty one over it if there is none. */
    static DesignLayer of(CtSource ct) {
        return of(ct, OPEN_VIEWS);
    }

    /**
     * The design for a scan, starting an empty one over it if there is none or if the one there was
     * drawn over a different volume.
     */
    static DesignLayer of(CtSource ct, Views views) {
        DesignLayer layer = BY_SERIES.get(ct.seriesUID());
        // A design drawn over a volume that has since been replaced is dropped, whatever the series uid says.
        if (layer != null && layer.volume != ct.volume()) {
            layer.withdraw();
            layer = null;
        }
        if (layer == null) {
            layer = new DesignLayer(ct, views);
            BY_SERIES.put(ct.seriesUID(), layer);
            watch(ct.series());
        }
        return layer;
    }

    /** The design for the scan on screen, if one is active. */
    static Optional<DesignLayer> find(Volume<?, ?> volume) {
        // Stale designs are dropped first so one over a closed viewer is never returned.
        releaseUnshown();
        if (volume == null || volume.getStack() == null) {
            return Optional.empty();
        }
        // Only a design drawn over this very volume counts.
        return Optional.ofNullable(BY_SERIES.get(uidOf(volume.getStack().getSeries())))
                .filter(layer -> layer.volume == volume);
    }

    /** Whether the scan this design was drawn over is still the one open, and still on screen. */
    boolean isActive() {
        // Requires all three: not disposed, still the design registered for the series, and the
        // volume still shown.
        return !disposed && BY_SERIES.get(seriesUID) == this && views.show(volume);
    }

    Volume<?, ?> volume() {
        return volume;
    }

    List<Part> parts() {
        return parts;
    }

    /**
     * The conversion from patient (LPS) coordinates to this design's volume voxels. Read off
     * {@link #volume} rather than the volume on screen, which may be another scan.
     */
    MeshVoxels.ToVoxel toVoxel() {
        return toVoxel(volume);
    }

    static MeshVoxels.ToVoxel toVoxel(Volume<?, ?> volume) {
        return (x, y, z, v) -> {
            // The result goes into a fresh vector; v must have at least three elements.
            Vector3d p = volume.lpsToVoxel(new Vector3d(x, y, z), new Vector3d());
            v[0] = p.x;
            v[1] = p.y;
            v[2] = p.z;
        };
    }

    /** The viewer region for a part, with its label number starting at 1. */
    static RegionAttributes region(int number, Part p) {
        RegionAttributes region = new RegionAttributes(number,
                String.format(Messages.getString("DesignTool.partLabel"), number), p.color());
        region.setInteriorOpacity(p.opacity());
        region.setFilled(false);
        region.setVisible(p.visible());
        return region;
    }

    /**
     * A coloured label stamp for {@code parts}, each part labelled with its index plus one. The returned
     * volume is retained; whoever takes it must release it.
     */
    static Labels stamp(Volume<?, ?> volume, List<Part> parts) {
        // Insertion order keeps regions in part order. Part index i gets label i + 1: the part at
        // index 2 is label 3, and setVisible(2, …) looks up key 3.
        Map<Integer, RegionAttributes> regions = new LinkedHashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            regions.put(i + 1, region(i + 1, parts.get(i)));
        }
        Vector3i size = volume.getSize();
        SegmentationVolume labels = new SegmentationVolume(size.x, size.y, size.z,
                new Vector3d(volume.getPixelRatio()), volume.getVolumeOrigin(), volume.getVolumeAxisX(),
                volume.getVolumeAxisY(), volume.getVolumeAxisZ(), regions);
        // The caller owns this retain and must release it; show() does so on every path.
        labels.retain();
        for (int i = 0; i < parts.size(); i++) {
            int number = i + 1;
            parts.get(i).voxels().forEach((x, y, z) -> labels.addLabel(x, y, z, number));
        }
        return new Labels(labels, regions);
    }

    /**
     * Put {@code now} and its stamp in front of the viewers in place of {@code before}, registering the
     * stamp as the series' live segmentation overlay. An empty {@code now} clears the design.
     *
     * <p>Returns {@code false} and releases the stamp if the layer is no longer active or its parts are
     * no longer {@code before}.</p>
     */
    boolean show(List<Part> before, List<Part> now, Labels stamped) {
        // Refused when the layer was released or replaced, or when the parts changed after the
        // stamp was built from them; the stamp would then show a stale list. The stamp's retain
        // from stamp() is dropped on every exit path.
        if (!isActive() || !before.equals(parts)) {
            stamped.volume().release();
            return false;
        }
        // An empty list withdraws the whole layer: it leaves BY_SERIES and is disposed, so any
        // later show() on it returns false.
        if (now.isEmpty()) {
            stamped.volume().release();
            clear();
            return true;
        }
        // The new overlay is registered before the old stamp is released, so the registered
        // overlay switches to the new volume before the old one's reference goes.
        Labels old = labels;
        parts = List.copyOf(now);
        labels = stamped;
        // Voxels are mapped back to LPS through this design's volume, not the one on screen.
        LiveSegmentation.registerOverlay(new LiveSegmentation(seriesUID, null, stamped.volume(),
                (x, y, z) -> volume.voxelToLps(x, y, z, new Vector3d()), volume()));
        if (old != null) {
            old.volume().release();
        }
        changed();
        return true;
    }

    /** Drop the design: no viewer may keep drawing groups the list no longer knows about. */
    void clear() {
        withdraw();
    }

    private void withdraw() {
        // Parts are emptied and the stamp released before changed(), so the redraw sees an empty
        // design.
        parts = List.of();
        dispose();
        // Removes the entry only while it still maps to this layer, so a newer layer for the same
        // series is kept.
        BY_SERIES.remove(seriesUID, this);
        changed();
    }

    /** Drops the designs no longer shown once a volume a design was drawn over has been replaced. */
    static void volumeReplaced(Volume<?, ?> old) {
        // Nothing is released or refreshed unless some design was drawn over the replaced volume.
        if (BY_SERIES.values().stream().anyMatch(layer -> layer.volume == old)) {
            releaseUnshown();
            DesignTool.refreshAll();
        }
    }

    /** Drop every design whose volume the viewers no longer show. */
    private static void releaseUnshown() {
        // Iterates over a copy because withdraw() removes entries from BY_SERIES during the loop.
        for (DesignLayer layer : List.copyOf(BY_SERIES.values())) {
            if (!layer.views.show(layer.volume)) {
                layer.withdraw();
            }
        }
    }

    /** Show or conceal a part in the viewers, from the part list. */
    void setVisible(int index, boolean visible) {
        // parts is immutable, so a mutable copy is changed and then frozen again. An index outside
        // the list throws IndexOutOfBoundsException.
        List<Part> all = new ArrayList<>(parts);
        all.set(index, all.get(index).withVisible(visible));
        parts = List.copyOf(all);

        // With no stamp yet only the part flag changes.
        RegionAttributes region = labels == null ? null
                : labels.regions().get(index + 1);
        if (region != null) {
            region.setVisible(visible);
        }
        changed();
    }

    /**
     * Conceal a part's label ahead of removing it. Unlike {@link #setVisible} the part's own visibility
     * flag is left alone, so {@link #showAgain} can restore it.
     */
    void hideForRemoval(int index) {
        // Only the viewer region is hidden; the part list is unchanged.
        region(index).ifPresent(r -> r.setVisible(false));
        changed();
    }

    /** Show a part once more, if it is still placed and still wanted. */
    void showAgain(int index) {
        // Only the upper bound is checked: parts may have shrunk since the part was hidden.
        if (index < parts.size()) {
            boolean visible = parts.get(index).visible();
            region(index).ifPresent(r -> r.setVisible(visible));
            changed();
        }
    }

    private Optional<RegionAttributes> region(int index) {
        return Optional.ofNullable(labels == null ? null : labels.regions().get(index + 1));
    }

    private void dispose() {
        disposed = true;
        // Unregisters only if the overlay registered for the series is this layer's own stamp, so
        // a newer layer's overlay under the same series uid stays.
        if (LiveSegmentation.overlayOf(seriesUID)
                .filter(o -> labels != null && o.volume() == labels.volume()).isPresent()) {
            LiveSegmentation.unregisterOverlay(seriesUID);
        }
        if (labels != null) {
            labels.volume().release();
            labels = null;
        }
    }

    private void changed() {
        views.redraw(this);
    }

    /** Repaint the live 2D planes and every 3D view of this series. */
    private void redrawViews() {
        List<ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
        List<ViewerPlugin<?>> copy;
        // The shared plugin list is only read under its lock while copying; the loop then runs on
        // the copy.
        synchronized (plugins) {
            copy = List.copyOf(plugins);
        }
        for (ViewerPlugin<?> plugin : copy) {
            if (plugin instanceof MprContainer mpr) {
                MprController c = mpr.getMprController();
                Volume<?, ?> v = (c == null) ? null : c.getVolume();
                if (v != null && v.getStack() != null && seriesUID.equals(uidOf(v.getStack().getSeries()))) {
                    for (MprView.Plane plane : MprView.Plane.values()) {
                        MprView view = mpr.getMprView(plane);
                        if (view != null) {
                            // Refresh the segmentation shown on the plane, then repaint.
                            view.updateSegmentation();
                            view.repaint();
                        }
                    }
                }
            }
        }
        // The 3D views are told about the overlay change separately.
        views3d().forEach(View3d::overlayChanged);
    }

    /**
     * Draw this scan's design over anatomy in the 3D views, switching any view that hides segmentations
     * to overlay mode.
     *
     * @return whether any view was switched
     */
    boolean showInColour() {
        boolean switched = false;
        for (View3d view : views3d()) {
            SegmentationTool.Type type = view.getSegType();
            // SEG_ONLY already shows segmentations, so only other modes are switched.
            if (type != SegmentationTool.Type.SEG_OVERLAY && type != SegmentationTool.Type.SEG_ONLY) {
                view.setSegType(SegmentationTool.Type.SEG_OVERLAY);
                switched = true;
            }
        }
        return switched;
    }

    /** Every open 3D view of this series. */
    private List<View3d> views3d() {
        List<ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
        List<ViewerPlugin<?>> copy;
        synchronized (plugins) {
            copy = List.copyOf(plugins);
        }
        List<View3d> views = new ArrayList<>();
        for (ViewerPlugin<?> plugin : copy) {
            if (plugin instanceof View3DContainer container) {
                for (ViewCanvas<DicomImageElement> canvas : container.getImagePanels()) {
                    if (canvas instanceof View3d view
                            && view.getVolTexture() != null && series.equals(view.getVolTexture().getSeries())) {
                        views.add(view);
                    }
                }
            }
        }
        return views;
    }

    /** Whether any MPR viewer or 3D view is still open on {@code volume}. */
    private static boolean showsVolume(Volume<?, ?> volume) {
        List<ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
        List<ViewerPlugin<?>> copy;
        synchronized (plugins) {
            copy = List.copyOf(plugins);
        }
        for (ViewerPlugin<?> plugin : copy) {
            if (plugin instanceof MprContainer mpr
                    && mpr.getMprController() != null && mpr.getMprController().getVolume() == volume) {
                return true;
            }
            if (plugin instanceof View3DContainer container) {
                for (ViewCanvas<DicomImageElement> canvas : container.getImagePanels()) {
                    if (canvas instanceof View3d view
                            && view.getVolTexture() != null && view.getVolTexture().getVolume() == volume) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String uidOf(MediaSeries<?> s) {
        return TagD.getTagValue(s, Tag.SeriesInstanceUID, String.class);
    }

    /** Listens for series removed from the scan's model, so a closed scan's design is released. */
    private static void watch(MediaSeries<DicomImageElement> series) {
        // WATCHED holds models weakly, so each model gets one listener and a collected model drops
        // out of the set.
        if (!(series.getTagValue(TagW.ExplorerModel) instanceof DicomModel model) || !WATCHED.add(model)) {
            return;
        }
        model.addPropertyChangeListener(evt -> {
            // Only removals can close a scan.
            if (evt instanceof ObservableEvent e && e.getActionCommand() == ObservableEvent.BasicAction.REMOVE) {
                // Deferred to the GUI thread, where the designs and viewers are read.
                GuiExecutor.execute(DesignLayer::releaseClosed);
            }
        });
    }

    private static void releaseClosed() {
        // Iterates over a copy because entries are removed during the loop.
        for (DesignLayer layer : List.copyOf(BY_SERIES.values())) {
            Object model = layer.series.getTagValue(TagW.ExplorerModel);
            // A series with no patient parent is no longer in the model, so its design is
            // released.
            if (model instanceof DicomModel m && m.getParent(layer.series, DicomModel.patient) == null) {
                layer.dispose();
                BY_SERIES.remove(layer.seriesUID);
            }
        }
        // Designs whose series is still loaded but no longer on screen are dropped too.
        releaseUnshown();
        DesignTool.refreshAll();
    }
}
