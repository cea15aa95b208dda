package com.telrovik.viewer.bones;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.dcm4che3.data.Tag;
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
 * Weasis-explorer glue for the bone segmentation: loading, swapping and removing the hidden SEG in
 * the DICOM explorer, and refreshing the open views when it lands.
 */
final class SegExplorer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SegExplorer.class);

    /** An in-flight load's listener, so the views are refreshed once the new SEG has landed. */
    private DicomModel pendingModel;
    private PropertyChangeListener pending;
    private String pendingSopUID;

    /**
     * Swaps the CT's hidden segmentation for a newly written file: removes the old instance, loads
     * the new one and refreshes the views once it has landed. A request still waiting for its load
     * has its listener detached first.
     */
    void replace(MediaSeries<DicomImageElement> ct, String segSeriesUID, String oldSopUID, Path newFile,
            String newSopUID) {
        // Nothing is changed or detached when the CT is outside the DICOM explorer.
        if (!(ct.getTagValue(TagW.ExplorerModel) instanceof DicomModel model)) {
            LOGGER.warn("The CT is not in the DICOM explorer: the segmentation is not loaded");
            return;
        }
        // Detached first. Otherwise an earlier load's update could still sweep away every instance
        // except its own, which would remove the new one.
        stopWaiting();
        if (oldSopUID != null) {
            // The old instance is removed at once, on the calling thread.
            remove(model, segSeriesUID, oldSopUID);
        }
        if (newFile == null) {
            // No new file: strip every loaded instance.
            DicomModel.LOADING_EXECUTOR.execute(() -> GuiExecutor.execute(() -> removeAllBut(model, segSeriesUID, null)));
            return;
        }
        pendingModel = model;
        pendingSopUID = newSopUID;
        pending = evt -> loaded(evt, model, ct, segSeriesUID, newSopUID);
        // Registered before the load is queued, so the update for the new instance cannot be
        // missed. It stays attached until that update arrives or stopWaiting() runs.
        model.addPropertyChangeListener(pending);
        DicomModel.LOADING_EXECUTOR.execute(new LoadLocalDicom(new File[] { newFile.toFile() }, false, model,
            HangingProtocols.OpeningViewer.NONE));
    }

    /** Drops any in-flight load's listener. */
    void stopWaiting() {
        if (pending != null) {
            pendingModel.removePropertyChangeListener(pending);
            pending = null;
            pendingModel = null;
        }
    }

    private static void remove(DicomModel model, String segSeriesUID, String sopInstanceUID) {
        Set<HiddenSpecialElement> elements = HiddenSeriesManager.getInstance().series2Elements.get(segSeriesUID);
        if (elements == null) {
            return;
        }
        // Iterates a copy, since removing an element may change the manager's set.
        for (HiddenSpecialElement element : List.copyOf(elements)) {
            // sopInstanceUID is non-null here: the only caller checks it first.
            if (element instanceof SegSpecialElement && sopInstanceUID.equals(sopUID(element))) {
                model.removeHiddenSpecialElement(element);
            }
        }
    }

    /** Called on the GUI thread. */
    private static void removeAllBut(DicomModel model, String segSeriesUID, String keepSopUID) {
        Set<HiddenSpecialElement> elements = HiddenSeriesManager.getInstance().series2Elements.get(segSeriesUID);
        if (elements == null) {
            return;
        }
        for (HiddenSpecialElement element : List.copyOf(elements)) {
            // An instance whose UID cannot be read is kept when keepSopUID is null, and removed
            // otherwise.
            if (element instanceof SegSpecialElement && !Objects.equals(keepSopUID, sopUID(element))) {
                model.removeHiddenSpecialElement(element);
            }
        }
    }

    /** The SOP instance UID from the element's tags, else from its DICOM reader. */
    static String sopUID(HiddenSpecialElement element) {
        String uid = TagD.getTagValue(element, Tag.SOPInstanceUID, String.class);
        if (uid == null && element.getMediaReader() instanceof DicomMediaIO reader) {
            uid = reader.getDicomObject().getString(Tag.SOPInstanceUID);
        }
        return uid;
    }

    /** Fires when the explorer has ingested the new SEG, refreshing the open views on the GUI thread. */
    private void loaded(PropertyChangeEvent evt, DicomModel model, MediaSeries<DicomImageElement> ct,
                        String segSeriesUID, String sopInstanceUID) {
        // Other model events, including updates for other instances, are ignored and leave the
        // listener attached.
        if (evt instanceof ObservableEvent event && event.getActionCommand() == ObservableEvent.BasicAction.UPDATE
            && event.getNewValue() instanceof SegSpecialElement seg && Objects.equals(sopInstanceUID, sopUID(seg))) {
            GuiExecutor.execute(() -> {
                // A request that is no longer the one waiting leaves everything as it is.
                if (pending == null || !Objects.equals(pendingSopUID, sopInstanceUID)) {
                    return;
                }
                // Detaches the listener, so later updates of the same instance do not sweep and
                // refresh again.
                stopWaiting();
                // Sweep out every instance but the one that just landed.
                removeAllBut(model, segSeriesUID, sopInstanceUID);
                refreshViews(ct);
            });
        }
    }

    /**
     * Refreshes every open view of the CT: the MPR segmentation elements (unless a live
     * segmentation exists), the 3D segmentation, and the plain slice views.
     */
    private static void refreshViews(MediaSeries<DicomImageElement> ct) {
        List<ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
        List<ViewerPlugin<?>> copy;
        // Iterate over a snapshot of the shared plugin list.
        synchronized (plugins) {
            copy = List.copyOf(plugins);
        }
        EventManager manager = EventManager.getInstance();
        String ctUID = TagD.getTagValue(ct, Tag.SeriesInstanceUID, String.class);
        for (ViewerPlugin<?> plugin : copy) {
            // MPR containers first; with a live segmentation they are left as they are.
            if (plugin instanceof MprContainer mpr) {
                // With a live segmentation for the CT, the MPR elements are not rebuilt.
                if (LiveSegmentation.of(ctUID).isEmpty()) {
                    refreshMpr(mpr, ctUID);
                }
                continue;
            }
            // 3D views showing the CT: turn the segmentation on, or update it.
            if (plugin instanceof View3DContainer view3DContainer) {
                for (ViewCanvas<DicomImageElement> canvas : view3DContainer.getImagePanels()) {
                    if (canvas instanceof View3d view
                        && view.getVolTexture() != null && ct.equals(view.getVolTexture().getSeries())) {
                        // A view with segmentation off switches it on, so the new SEG shows.
                        if (view.getSegType() == SegmentationTool.Type.NONE) {
                            view.setSegType(BoneGrowTool.displayType());
                        } else {
                            view.updateSegmentation();
                        }
                    }
                }
                // Sync the selected container's SEG_TYPE action without triggering it.
                if (manager.getSelectedView2dContainer() == view3DContainer) {
                    manager.getAction(ActionVol.SEG_TYPE).ifPresent(action -> {
                        ViewCanvas selected = manager.getSelectedViewPane();
                        // The combo shows the selected 3D pane's type, or the display type when
                        // another kind of pane is selected.
                        action.setSelectedItemWithoutTriggerAction(selected instanceof View3d v
                            ? v.getSegType() : BoneGrowTool.displayType());
                    });
                }
                // Fired for every 3D container, whether or not its views show the CT.
                manager.fireSeriesViewerListeners(
                    new SeriesViewerEvent(view3DContainer, ct, null, SeriesViewerEvent.EVENT.SELECT_VIEW));
                continue;
            }
            // Other viewers: nudge their slice views of the CT.
            refreshSlices(plugin, ctUID);
        }
    }

    /** Rebuilds the MPR segmentation elements when the container shows the CT. */
    private static void refreshMpr(MprContainer mpr, String ctUID) {
        MprController controller = mpr.getMprController();
        Volume<?, ?> volume = controller == null ? null : controller.getVolume();
        if (volume == null || volume.getStack() == null) {
            return;
        }
        String uid = TagD.getTagValue(volume.getStack().getSeries(), Tag.SeriesInstanceUID, String.class);
        // A CT without a series UID never matches, so no MPR is rebuilt.
        if (ctUID != null && ctUID.equals(uid)) {
            controller.buildSegElementsAsync(mpr);
        }
    }

    /** Requests a segmentation update on every slice view of the CT. */
    private static void refreshSlices(ViewerPlugin<?> plugin, String ctUID) {
        if (!(plugin instanceof ImageViewerPlugin<?> viewer)) {
            return;
        }
        for (ViewCanvas<?> canvas : viewer.getImagePanels()) {
            if (canvas instanceof View2d view2d && view2d.getSeries() != null && ctUID != null
                    && ctUID.equals(TagD.getTagValue(view2d.getSeries(), Tag.SeriesInstanceUID, String.class))) {
                view2d.requestSegmentationUpdate();
            }
        }
    }

    /** Refreshes the open MPR and 3D views of the CT after a live edit of slices {@code z0} to {@code z1}. */
    static void liveChanged(MediaSeries<DicomImageElement> ct, int z0, int z1) {
        String ctUID = TagD.getTagValue(ct, Tag.SeriesInstanceUID, String.class);
        // Without a series UID, no view can be matched.
        if (ctUID == null) {
            return;
        }
        List<ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
        List<ViewerPlugin<?>> copy;
        synchronized (plugins) {
            copy = List.copyOf(plugins);
        }
        for (ViewerPlugin<?> plugin : copy) {
            if (plugin instanceof MprContainer mpr) {
                MprController controller = mpr.getMprController();
                Volume<?, ?> volume = controller == null ? null : controller.getVolume();
                if (volume == null || volume.getStack() == null) {
                    continue;
                }
                if (!ctUID.equals(TagD.getTagValue(volume.getStack().getSeries(), Tag.SeriesInstanceUID, String.class))) {
                    continue;
                }
                for (MprView.Plane plane : MprView.Plane.values()) {
                    MprView view = mpr.getMprView(plane);
                    if (view != null) {
                        // MPR planes update fully; only the 3D views get the edited slice range.
                        view.updateSegmentation();
                        view.repaint();
                    }
                }
            } else if (plugin instanceof View3DContainer view3DContainer) {
                for (ViewCanvas<DicomImageElement> canvas : view3DContainer.getImagePanels()) {
                    if (canvas instanceof View3d view
                        && view.getVolTexture() != null && ct.equals(view.getVolTexture().getSeries())) {
                        view.liveSegmentationChanged(z0, z1);
                    }
                }
            }
        }
    }
}
