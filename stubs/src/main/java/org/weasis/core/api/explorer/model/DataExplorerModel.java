/*
 * The Weasis interface declares more methods than these two listener ones.
 */
package org.weasis.core.api.explorer.model;

import java.beans.PropertyChangeListener;

/** Stand-in for the host's explorer model type: a model whose listeners hear its events. */
public interface DataExplorerModel {

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
