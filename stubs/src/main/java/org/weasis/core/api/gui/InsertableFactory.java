/*
 * A factory names its part type, makes parts, and recognises and disposes them.
 */
package org.weasis.core.api.gui;

import java.util.Hashtable;

/**
 * Stand-in for the host's factory service of tool panels and toolbars. The host asks it for a
 * part for a container, with the shown series under {@code MediaSeries.class.getName()}.
 */
public interface InsertableFactory {

  Insertable.Type getType();

  /** The part for these properties, or null when the factory offers none for them. */
  Insertable createInstance(Hashtable<String, Object> properties);

  boolean isComponentCreatedByThisFactory(Insertable component);

  void dispose(Insertable component);
}
