package org.weasis.dicom.viewer3d.vr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's undo history of a 3D view: the steps done and undone, newest last. A
 * blocked step is passed over (and stays where it is) by undo and redo. Listeners hear of every
 * change. Used on the Event Dispatch Thread.
 */
public class EditHistory {

  /** One undoable step. */
  public interface Edit {
    /** @return whether the step was undone */
    boolean undo();

    /** @return whether the step was done again */
    boolean redo();

    /** Whether the step cannot be taken now. */
    default boolean blocked() {
      return false;
    }
  }

  private final List<Edit> done = new ArrayList<>();
  private final List<Edit> undone = new ArrayList<>();
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  /** Records a step that was just done; the steps undone before it can no longer be redone. */
  public void push(Edit edit) {
    done.add(edit);
    undone.clear();
    changed();
  }

  /** Undoes the newest step that is not blocked; false when there is none or it failed. */
  public boolean undo() {
    return take(done, undone, true);
  }

  /** Redoes the newest undone step that is not blocked; false when there is none or it failed. */
  public boolean redo() {
    return take(undone, done, false);
  }

  private boolean take(List<Edit> from, List<Edit> to, boolean undo) {
    for (int i = from.size() - 1; i >= 0; i--) {
      Edit edit = from.get(i);
      if (edit.blocked()) {
        continue;
      }
      boolean ok = undo ? edit.undo() : edit.redo();
      if (ok) {
        from.remove(i);
        to.add(edit);
        changed();
      }
      return ok;
    }
    return false;
  }

  public boolean canUndo() {
    return done.stream().anyMatch(e -> !e.blocked());
  }

  public boolean canRedo() {
    return undone.stream().anyMatch(e -> !e.blocked());
  }

  public void addListener(Runnable listener) {
    listeners.add(listener);
  }

  public void removeListener(Runnable listener) {
    listeners.remove(listener);
  }

  private void changed() {
    listeners.forEach(Runnable::run);
  }
}
