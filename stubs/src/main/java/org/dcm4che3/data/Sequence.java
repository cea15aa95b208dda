package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.data.Sequence}, written for this project: the items
 * of a sequence (SQ) element.
 */
public class Sequence extends ArrayList<Attributes> {

  /**
   * Unlike in dcm4che, added items get no parent dataset here.
   */
  Sequence(int initialCapacity) {
    super(initialCapacity);
  }
}
