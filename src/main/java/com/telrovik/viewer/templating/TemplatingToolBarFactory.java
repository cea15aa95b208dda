package com.telrovik.viewer.templating;

import java.util.Hashtable;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.InsertableFactory;

/**
 * Toolbar factory that creates the templating toolbar for 2D DICOM viewer containers.
 */
@Component(
        service = InsertableFactory.class,
        property = "org.weasis.dicom.viewer2d.View2dContainer=true"
)
public class TemplatingToolBarFactory implements InsertableFactory {

    @Override
    public Insertable.Type getType() {
        return Insertable.Type.TOOLBAR;
    }

    @Override
    public Insertable createInstance(Hashtable<String, Object> properties) {
        // Each call builds a fresh toolbar; the supplied properties are not used.
        return new TemplatingToolBar();
    }

    @Override
    public boolean isComponentCreatedByThisFactory(Insertable component) {
        return component instanceof TemplatingToolBar;
    }

    @Override
    public void dispose(Insertable component) {
        // Nothing to release when the component is removed
    }

    /** Stops the templating service when this component is deactivated. */
    @Deactivate
    protected void deactivate() {
        // Stopping here rather than in dispose ties the shared service to this component's
        // lifecycle, so it keeps running while individual toolbars come and go.
        TemplatingService.stop();
    }
}
