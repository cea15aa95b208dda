package org.weasis.dicom.viewer3d;

import java.util.function.Consumer;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Stand-in for the host's combo action of a viewer: a choice among items, shared by the combo
 * boxes made from it, that applies the chosen item to the selected view.
 */
public class ComboAction {

  private final DefaultComboBoxModel<Object> model;
  private final Consumer<Object> apply;
  private boolean triggering = true;

  public ComboAction(Object[] items, Consumer<Object> apply) {
    this.model = new DefaultComboBoxModel<>(items);
    this.apply = apply;
  }

  /** A combo box showing the choice; choosing in it applies the item. */
  public JComboBox<Object> createCombo() {
    JComboBox<Object> combo = new JComboBox<>(model);
    combo.addActionListener(e -> {
      if (triggering && model.getSelectedItem() != null) {
        apply.accept(model.getSelectedItem());
      }
    });
    return combo;
  }

  /** Shows the item as chosen without applying it. */
  public void setSelectedItemWithoutTriggerAction(Object item) {
    triggering = false;
    try {
      model.setSelectedItem(item);
    } finally {
      triggering = true;
    }
  }
}
