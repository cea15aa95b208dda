package com.telrovik.viewer.bones;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.gui.util.GuiExecutor;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.editor.SeriesViewerEvent;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomMediaIO;
import org.weasis.dicom.codec.HiddenSeriesManager;
import org.weasis.dicom.codec.HiddenSpecialElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.codec.seg.SegSpecialElement;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;
import org.weasis.dicom.viewer2d.View2d;
import org.weasis.dicom.viewer2d.mpr.MprContainer;
import org.weasis.dicom.viewer2d.mpr.MprController;
import org.weasis.dicom.viewer2d.mpr.MprView;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.ActionVol;
import org.weasis.dicom.viewer3d.EventManager;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.dockable.SegmentationTool;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * Explorer-side handling of saved segmentations for the bones plugin: loading
 * a written segmentation into the DICOM explorer, removing the older saves of
 * its series, and refreshing every open view — slice pane, MPR and 3D — that
 * shows the CT, also while live edits happen.
 */
final class SegExplorer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SegExplorer.class);

    /** The model a reload is waiting on, and the listener doing the waiting. */
    private DicomModel pendingModel;
    private PropertyChangeListener pending;
    private String pendingSopUID;

    /**
     * Load the written segmentation back into the explorer, removing the save it
     * replaces and, once loaded, all other saves of the series. The model's load
     * events then refresh the views on the EDT.
     */
    void replace(MediaSeries<DicomImageElement> ct, String segSeriesUID, String oldSopUID, Path written,
            String writtenSopUID) {
        if (!(ct.getTagValue(TagW.ExplorerModel) instanceof DicomModel model)) {
            LOGGER.warn("The CT is not in the DICOM explorer: the segmentation is not loaded");
            return;
        }
        // Only one reload is waited on at a time. Dropping the earlier listener first keeps a late
        // load event from an earlier call from removing the new save or refreshing with its stale
        // UID.
        stopWaiting();
        // The replaced save goes before the new file is loaded. A null oldSopUID means there is
        // nothing to replace.
        if (oldSopUID != null) {
            remove(model, segSeriesUID, oldSopUID);
        }
        if (written == null) {
            // Nothing was written: drop every save of the series.
            DicomModel.LOADING_EXECUTOR
                .execute(() -> GuiExecutor.execute(() -> removeAllBut(model, segSeriesUID, null)));
            return;
        }
        pendingModel = model;
        // The lambda captures this call's arguments, so a later replace cannot change what this
        // reload keeps or refreshes.
        pendingSopUID = writtenSopUID;
        pending = evt -> loaded(evt, model, ct, segSeriesUID, writtenSopUID);
        // The listener is added before the load is queued, so the UPDATE for the written file
        // cannot fire before anyone listens.
        model.addPropertyChangeListener(pending);
        DicomModel.LOADING_EXECUTOR.execute(
            new LoadLocalDicom(new File[]{written.toFile()}, false, model, HangingProtocols.OpeningViewer.NONE));
    }

    /** Give up waiting for a reload. */
    void stopWaiting() {
        if (pending != null) {
            // pendingModel is always set together with pending, so it is non-null here.
            pendingModel.removePropertyChangeListener(pending);
            pending = null;
            pendingModel = null;
        }
    }

    /** Remove the segmentations of the series with the given SOP Instance UID. */
    private static void remove(DicomModel model, String segSeriesUID, String sopUID) {
        var elements = HiddenSeriesManager.getInstance().series2Elements.get(segSeriesUID);
        if (elements == null) {
            return;
        }
        // This walks a snapshot, so the removals below do not act on the list being iterated.
        for (HiddenSpecialElement el : List.copyOf(elements)) {
            // The sopUID argument must be non-null. An element whose UID cannot be read never
            // matches.
            if (el instanceof SegSpecialElement && sopUID.equals(sopUID(el))) {
                model.removeHiddenSpecialElement(el);
            }
        }
    }

    /** Remove every segmentation of the series but the one to keep (all of them when it is null). */
    private static void removeAllBut(DicomModel model, String segSeriesUID, String keepSopUID) {
        var elements = HiddenSeriesManager.getInstance().series2Elements.get(segSeriesUID);
        if (elements == null) {
            return;
        }
        for (HiddenSpecialElement el : List.copyOf(elements)) {
            if (el instanceof SegSpecialElement && !Objects.equals(keepSopUID, sopUID(el))) {
                model.removeHiddenSpecialElement(el);
            }
        }
    }

    /** The SOP Instance UID of a segmentation element, read from its DICOM object when the tag is not set. */
    static String sopUID(HiddenSpecialElement element) {
        // The tag may be unset on the element. In that case the UID is read from the parsed DICOM
        // object, and it stays null when neither source has it.
        String uid = TagD.getTagValue(element, Tag.SOPInstanceUID, String.class);
        if (uid == null && element.getMediaReader() instanceof DicomMediaIO reader) {
            uid = reader.getDicomObject().getString(Tag.SOPInstanceUID);
        }
        return uid;
    }

    /** The written segmentation came back into the model: refresh every viewer. */
    private void loaded(PropertyChangeEvent evt, DicomModel model, MediaSeries<DicomImageElement> ct,
        String segSeriesUID, String sopInstanceUID) {
        // The model fires events for every load. Only the UPDATE that carries the segmentation
        // with the written SOP Instance UID counts; any other event leaves the listener in place.
        if (!(evt instanceof ObservableEvent e)
            || e.getActionCommand() != ObservableEvent.BasicAction.UPDATE
            || !(e.getNewValue() instanceof SegSpecialElement seg)
            || !Objects.equals(sopInstanceUID, sopUID(seg))) {
            return;
        }
        GuiExecutor.execute(() -> {
            // A task queued before a later replace() leaves that newer request's wait alone.
            if (pending == null || !Objects.equals(pendingSopUID, sopInstanceUID)) {
                return;
            }
            // Unregistering first, on the EDT, keeps a second matching event from running the
            // removal and refresh again.
            stopWaiting();
            // The written file is loaded: the older saves can go now.
            removeAllBut(model, segSeriesUID, sopInstanceUID);
            refreshViews(ct);
        });
    }

    /**
     * Tell every open view showing {@code ct} that its segmentation changed:
     * slice panes and MPR refresh their overlay; a 3D view updates its
     * segmentation or, when it renders none, switches to the bones display type.
     */
    private static void refreshViews(MediaSeries<DicomImageElement> ct) {
        List<ViewerPlugin<?>> plugins;
        // The viewer list is copied while holding its lock, so the loop runs without the lock and
        // is not disturbed by viewers opening or closing.
        synchronized (GuiUtils.getUICore().getViewerPlugins()) {
            plugins = List.copyOf(GuiUtils.getUICore().getViewerPlugins());
        }
        var eventManager = EventManager.getInstance();
        String ctUID = TagD.getTagValue(ct, Tag.SeriesInstanceUID, String.class);
        for (ViewerPlugin<?> plugin : plugins) {
            if (plugin instanceof MprContainer mpr) {
                // The MPR is only rebuilt while no live segmentation exists for the CT.
                if (LiveSegmentation.of(ctUID).isEmpty()) {
                    refreshMpr(mpr, ctUID);
                }
            } else if (plugin instanceof View3DContainer container) {
                for (ViewCanvas<DicomImageElement> canvas : container.getImagePanels()) {
                    // 3D views are matched by the series object itself. Slice and MPR views are
                    // matched by Series Instance UID.
                    if (canvas instanceof View3d view && view.getVolTexture() != null
                        && ct.equals(view.getVolTexture().getSeries())) {
                        // A view rendering no segmentation switches to the bones
                        // display type; otherwise its segmentation is updated.
                        if (view.getSegType() == SegmentationTool.Type.NONE) {
                            view.setSegType(BoneGrowTool.displayType());
                        } else {
                            view.updateSegmentation();
                        }
                    }
                }
                // Sync the segmentation-type selector with the selected pane.
                if (eventManager.getSelectedView2dContainer() == container) {
                    eventManager.getAction(ActionVol.SEG_TYPE).ifPresent(a -> {
                        ViewCanvas<DicomImageElement> selectedPane = eventManager.getSelectedViewPane();
                        // Setting the item without triggering the action keeps the sync from
                        // applying a segmentation type to the views again.
                        a.setSelectedItemWithoutTriggerAction(
                            (selectedPane instanceof View3d v) ? v.getSegType() : BoneGrowTool.displayType());
                    });
                }
                // This event is fired for every 3D container, whether or not it shows the CT.
                eventManager.fireSeriesViewerListeners(
                    new SeriesViewerEvent(container, ct, null, SeriesViewerEvent.EVENT.SELECT_VIEW));
            } else {
                // Every other plugin goes here, and refreshSlices ignores those that are not image
                // viewers.
                refreshSlices(plugin, ctUID);
            }
        }
    }

    /** Rebuild the segmentation elements of an MPR container showing the CT. */
    private static void refreshMpr(MprContainer mpr, String ctUID) {
        MprController controller = mpr.getMprController();
        Volume<?, ?> volume = controller == null ? null : controller.getVolume();
        if (volume == null || volume.getStack() == null) {
            return;
        }
        String uid = TagD.getTagValue(volume.getStack().getSeries(), Tag.SeriesInstanceUID, String.class);
        // A CT without a Series Instance UID never matches.
        if (ctUID != null && ctUID.equals(uid)) {
            controller.buildSegElementsAsync(mpr);
        }
    }

    /** Centre the crosshair of every MPR container showing {@code ct} on {@code lps}. */
    static void moveSlicesTo(MediaSeries<DicomImageElement> ct, Vector3d lps) {
        String ctUID = TagD.getTagValue(ct, Tag.SeriesInstanceUID, String.class);
        // Without a UID no MPR container can be matched.
        if (ctUID == null) {
            return;
        }
        List<ViewerPlugin<?>> plugins;
        synchronized (GuiUtils.getUICore().getViewerPlugins()) {
            plugins = List.copyOf(GuiUtils.getUICore().getViewerPlugins());
        }
        for (ViewerPlugin<?> plugin : plugins) {
            if (plugin instanceof MprContainer mpr) {
                MprController controller = mpr.getMprController();
                Volume<?, ?> volume = controller == null ? null : controller.getVolume();
                if (volume != null && volume.getStack() != null
                    && ctUID.equals(TagD.getTagValue(volume.getStack().getSeries(), Tag.SeriesInstanceUID, String.class))) {
                    // Voxel coordinates come back as doubles and are rounded to the nearest voxel.
                    // For example, (12.5, 3.49, 7.6) becomes (13, 3, 8).
                    Vector3d v = volume.lpsToVoxel(lps, new Vector3d());
                    controller.setCrossHairAtVoxel(new Vector3i(
                        (int) Math.round(v.x), (int) Math.round(v.y), (int) Math.round(v.z)));
                }
            }
        }
    }

    /** The live segmentation changed within z ∈ [z0, z1]: refresh the affected views. */
    static void liveChanged(MediaSeries<DicomImageElement> ct, int z0, int z1) {
        String ctUID = TagD.getTagValue(ct, Tag.SeriesInstanceUID, String.class);
        if (ctUID == null) {
            return;
        }
        List<ViewerPlugin<?>> plugins;
        synchronized (GuiUtils.getUICore().getViewerPlugins()) {
            plugins = List.copyOf(GuiUtils.getUICore().getViewerPlugins());
        }
        for (ViewerPlugin<?> plugin : plugins) {
            if (plugin instanceof MprContainer mpr) {
                MprController controller = mpr.getMprController();
                Volume<?, ?> volume = controller == null ? null : controller.getVolume();
                if (volume != null && volume.getStack() != null
                    && ctUID.equals(TagD.getTagValue(volume.getStack().getSeries(), Tag.SeriesInstanceUID, String.class))) {
                    // Refresh every plane.
                    for (MprView.Plane p : MprView.Plane.values()) {
                        MprView view = mpr.getMprView(p);
                        if (view != null) {
                            view.updateSegmentation();
                            view.repaint();
                        }
                    }
                }
            } else if (plugin instanceof View3DContainer container) {
                for (ViewCanvas<DicomImageElement> canvas : container.getImagePanels()) {
                    if (canvas instanceof View3d view && view.getVolTexture() != null
                        && ct.equals(view.getVolTexture().getSeries())) {
                        view.liveSegmentationChanged(z0, z1);
                    }
                }
            }
        }
    }

    /** Refresh the segmentation of the series' 2D views. */
    private static void refreshSlices(ViewerPlugin<?> plugin, String ctUID) {
        if (!(plugin instanceof ImageViewerPlugin<?> viewer)) {
            return;
        }
        for (ViewCanvas<?> canvas : viewer.getImagePanels()) {
            // Only View2d panes with a series whose UID equals ctUID are refreshed. A null ctUID
            // refreshes nothing.
            if (canvas instanceof View2d view && view.getSeries() != null
                && ctUID != null && ctUID.equals(TagD.getTagValue(view.getSeries(), Tag.SeriesInstanceUID, String.class))) {
                view.requestSegmentationUpdate();
            }
        }
    }
}
