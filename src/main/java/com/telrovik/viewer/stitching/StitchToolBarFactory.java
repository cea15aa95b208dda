/*
 * Registers as an OSGi declarative service that offers a toolbar to the 2D view container, through
 * the component property. Each createInstance call builds a new StitchToolBar, recognised later by
 * its type, and dispose has nothing to release.
 */
package com.telrovik.viewer.stitching;

import java.util.Hashtable;

import org.osgi.service.component.annotations.Component;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.InsertableFactory;

/** Adds the Stitching toolbar to the 2D viewer. */
@Component(service = InsertableFactory.class, property = "org.weasis.dicom.viewer2d.View2dContainer=true")
public class StitchToolBarFactory implements InsertableFactory {

  @Override
  public Insertable.Type getType() {
    return Insertable.Type.TOOLBAR;
  }

  @Override
  public Insertable createInstance(Hashtable<String, Object> properties) {
    return new StitchToolBar();
  }

  @Override
  public boolean isComponentCreatedByThisFactory(Insertable component) {
    return component instanceof StitchToolBar;
  }

  @Override
  public void dispose(Insertable component) {}
}
