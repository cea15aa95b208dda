/*
 * For every Side, checks that the side menu's rendered text is non-blank, has no unfilled %
 * placeholder, and appears in the femur's label built for that side.
 */
package com.telrovik.viewer.bones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import org.junit.jupiter.api.Test;

class BoneNamesTest {

  @Test
  void sideMenuShowsTheSideNamedInTheBoneLabel() {
    JComboBox<BoneNames.Side> sides = new JComboBox<>(BoneNames.Side.values());
    BoneNames.Name femur = BoneNames.all().stream()
        .filter(n -> n.key().equals("bone.femur")).findFirst().orElseThrow();

    for (BoneNames.Side side : BoneNames.Side.values()) {
      JLabel shown = (JLabel) sides.getRenderer()
          .getListCellRendererComponent(new JList<>(), side, 0, false, false);
      String label = BoneNames.label(femur, side, List.of());

      assertFalse(shown.getText().isBlank());
      assertFalse(shown.getText().contains("%"));
      // The label doubles as the failure message, showing what was built.
      assertTrue(label.contains(shown.getText()), label);
    }
  }
}
