package com.telrovik.viewer.bones.seg;

import com.telrovik.viewer.bones.grow.HuSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.weasis.dicom.viewer2d.mpr.SliceDigest;

/**
 * A digest of the CT values of each slice of a grid, so that a later reading of the same CT can
 * be checked against the values a recorded result was made on.
 */
public final class CtContent {

  // The first four bytes of every record.
  private static final int MAGIC = 0x414F4354;

  private static final int VERSION = 1;

  // Length of one slice digest.
  private static final int DIGEST_BYTES = 32;

  // Upper bound on the slice count accepted from a record.
  private static final int MAX_SLICES = 65_536;

  // Upper bound on the threads used to read the slices.
  private static final int MAX_THREADS = 8;

  // One digest per slice, in the grid's order.
  private final byte[][] slices;

  private CtContent(byte[][] slices) {
    this.slices = slices;
  }

  /**
   * The values of one slice, by its index in the grid; null or an exception when they cannot be
   * had.
   */
  @FunctionalInterface
  public interface SliceValues {
    double[] of(int slice) throws Exception;
  }

  /**
   * A reading of the content that is run on the first request and kept from then on.
   */
  public static final class Reading {

    private final Supplier<CtContent> read;

    private CtContent content;

    /**
     * Volatile because done() reads it without taking the lock that get() holds.
     */
    private volatile boolean done;

    public Reading(Supplier<CtContent> read) {
      this.read = read;
    }

    /**
     * The content, read on the first call. A reading that ends with no content while the thread
     * is interrupted is not final and is tried again on the next call; a reading that throws
     * counts as done, with no content.
     */
    public synchronized CtContent get() {
      if (!done) {
        var thrown = true;
        try {
          content = read.get();
          thrown = false;
        } catch (RuntimeException e) {
          content = null;
        } finally {
          // A null result while the thread is interrupted leaves the reading open, so the next
          // call runs it again. A thrown exception or a non-null result always closes it.
          done = thrown || content != null || !Thread.currentThread().isInterrupted();
        }
      }
      return content;
    }

    /** Whether this reading has its outcome. */
    public boolean done() {
      return done;
    }

  }

  /**
   * A content of the given digests, one per slice; null for no slices or for a digest that is
   * missing or of the wrong length.
   */
  public static CtContent ofDigests(int slices, IntFunction<byte[]> digest) {
    if (slices <= 0) {
      return null;
    }
    var digests = new byte[slices][];
    for (var z = 0; z < slices; z++) {
      var value = digest.apply(z);
      if (value == null || value.length != DIGEST_BYTES) {
        return null;
      }
      // Copied, so that later changes to the caller's array leave this content as it was.
      digests[z] = value.clone();
    }
    return new CtContent(digests);
  }

  /**
   * Reads the digests of all slices of the grid, a few slices at once. Null when a slice has no
   * values or the wrong number of them, when reading a slice fails, or when the reading is
   * interrupted.
   */
  public static CtContent ofSlices(CtGrid grid, SliceValues values) {
    var slices = grid.sliceCount();
    var voxels = grid.columns() * grid.rows();
    var digests = new byte[slices][];
    // Slices are digested independently of one another, so they are read in parallel.
    var threads = Math.min(slices,
        Math.max(1, Math.min(MAX_THREADS, Runtime.getRuntime().availableProcessors())));
    var pool = Executors.newFixedThreadPool(threads);
    // Set when any thread fails, so that the others stop early.
    var stop = new AtomicBoolean();
    try {
      var tasks = new ArrayList<Future<?>>();
      for (var index = 0; index < threads; index++) {
        // Each thread takes every threads-th slice, starting at its own index. With 3 threads and
        // 10 slices, thread 0 reads 0, 3, 6 and 9.
        var first = index;
        tasks.add(pool.submit(() -> {
          try {
            for (var slice = first; slice < slices && !stop.get(); slice += threads) {
              var hu = values.of(slice);
              if (hu == null || hu.length != voxels) {
                throw new IllegalStateException("no values");
              }
              // Each index is written by one thread only. Future.get below makes those writes
              // visible here.
              digests[slice] = digest(hu);
            }
          } catch (Exception | Error e) {
            stop.set(true);
            throw e;
          }
          return null;
        }));
      }
      for (var item : tasks) {
        // Waits in submission order. The first failure ends the wait with an ExecutionException.
        item.get();
      }
    } catch (InterruptedException e) {
      // Keeps the interrupt status, so that Reading.get leaves the reading open and tries it
      // again.
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException | RuntimeException e) {
      return null;
    } finally {
      // Also set on the way out after an interrupt, so that the remaining workers stop at their
      // next slice. shutdown() does not stop tasks that are already running.
      stop.set(true);
      pool.shutdown();
    }
    return new CtContent(digests);
  }

  /**
   * Reads the digests of all slices of the grid voxel by voxel from the HU source; null when no
   * source is at hand or the reading fails.
   */
  public static CtContent of(CtGrid grid, Supplier<HuSource> hu) {
    var columns = grid.columns();
    var rows = grid.rows();
    return ofSlices(grid, z -> {
      var source = hu.get();
      if (source == null) {
        return null;
      }
      var values = new double[columns * rows];
      for (var row = 0; row < rows; row++) {
        for (var column = 0; column < columns; column++) {
          values[row * columns + column] = source.huAt(column, row, z);
        }
      }
      return values;
    });
  }

  private static byte[] digest(double[] hu) {
    return SliceDigest.of(hu);
  }

  public int sliceCount() {
    return slices.length;
  }

  /**
   * Whether slice z of this content and slice otherZ of the other content have the same digest.
   */
  public boolean sameAt(int z, CtContent other, int otherZ) {
    return Arrays.equals(slices[z], other.slices[otherZ]);
  }

  @Override
  public boolean equals(Object o) {
    return o == this
        || o instanceof CtContent other && Arrays.deepEquals(slices, other.slices);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(slices);
  }

  /**
   * This content as a record: a plain header, then, deflated, the grid size and each slice's
   * image, frame and digest in the grid's order.
   */
  public byte[] encode(CtGrid grid) {
    // The slice count must match because each slice's image and frame are taken from the grid by
    // the same index.
    if (grid.sliceCount() != slices.length) {
      throw new IllegalArgumentException("Another grid than the one these values were read on");
    }
    var bytes = new ByteArrayOutputStream();
    // The header goes straight into the byte array. DataOutputStream does not buffer, so the two
    // ints come before any deflated byte.
    try (var head = new DataOutputStream(bytes)) {
      head.writeInt(MAGIC);
      head.writeInt(VERSION);
      // Closing this stream finishes the deflater, which writes the end of the compressed data.
      // This must happen before toByteArray.
      try (var out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
        out.writeInt(grid.columns());
        out.writeInt(grid.rows());
        out.writeInt(slices.length);
        for (var z = 0; z < slices.length; z++) {
          var slice = grid.slice(z);
          // Slices are keyed by image and frame, not by index, so a record still matches a grid
          // whose slices come in another order.
          out.writeUTF(slice.sopInstanceUid());
          out.writeInt(slice.frameNumber());
          out.write(slices[z]);
        }
      }
    } catch (IOException e) {
      // Writing to a byte array is not expected to fail.
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * Checks a written record against the present content of the grid. NOT_RECORDED without a
   * record; NOT_CHECKED when there is no present content for the grid, the record cannot be read,
   * or a used slice is missing from the record; SAME otherwise. Slices are matched by image and
   * frame.
   *
   * @throws IllegalArgumentException when any slice found in the record now holds other values
   */
  public static Check check(byte[] written, CtGrid grid, CtContent now, boolean[] present) {
    if (written == null) {
      return Check.NOT_RECORDED;
    }
    // A content of another slice count was read on another grid, so its indices cannot be compared
    // with this grid's.
    if (now == null || now.slices.length != grid.sliceCount()) {
      return Check.NOT_CHECKED;
    }
    final Map<String, byte[]> saved;
    try {
      // Every malformed record reaches here as an IllegalArgumentException and is reported as
      // NOT_CHECKED, not thrown.
      saved = decode(written, grid.columns(), grid.rows());
    } catch (IllegalArgumentException e) {
      return Check.NOT_CHECKED;
    }
    var matched = 0;
    var same = true;
    var differing = 0;
    // present must have at least one entry per slice of the grid.
    for (var z = 0; z < grid.sliceCount(); z++) {
      var slice = grid.slice(z);
      var digest = saved.get(key(slice.sopInstanceUid(), slice.frameNumber()));
      if (digest == null) {
        // A slice missing from the record only matters when it is used.
        same &= !present[z];
      } else {
        matched++;
        // Only slices found in the record are counted. The message then reads, for example, "3 of
        // 120 differ".
        if (!Arrays.equals(digest, now.slices[z])) {
          differing++;
        }
      }
    }
    if (differing > 0) {
      throw new IllegalArgumentException(
          "The images of this CT do not hold what they held when the bones were saved: "
              + differing + " of " + matched + " differ");
    }
    return same ? Check.SAME : Check.NOT_CHECKED;
  }

  /**
   * The outcome of checking a record against the present CT.
   */
  public enum Check {
    /** The recorded values are those of the present CT. */
    SAME,
    /** There is no record. */
    NOT_RECORDED,
    /** The record could not be compared with the present CT. */
    NOT_CHECKED;

    /** Whether this outcome is one to show. */
    public boolean shown() {
      // NOT_RECORDED and NOT_CHECKED are not shown.
      return this == SAME;
    }
  }

  private static Map<String, byte[]> decode(byte[] bytes, int columns, int rows) {
    try (var head = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (head.readInt() != MAGIC || head.readInt() != VERSION) {
        throw new IllegalArgumentException("not a record of CT values");
      }
      // The head stream does not buffer, so the inflater starts right after the 8 header bytes.
      try (var in = new DataInputStream(new InflaterInputStream(head))) {
        if (in.readInt() != columns || in.readInt() != rows) {
          throw new IllegalArgumentException("record of CT values out of range");
        }
        var slices = in.readInt();
        // Bounds the loop against a corrupt count. A record of a different count than the grid is
        // still accepted.
        if (slices <= 0 || slices > MAX_SLICES) {
          throw new IllegalArgumentException("record of CT values out of range");
        }
        var saved = new HashMap<String, byte[]>();
        for (var z = 0; z < slices; z++) {
          var instance = in.readUTF();
          var frame = in.readInt();
          var digest = new byte[DIGEST_BYTES];
          in.readFully(digest);
          // A record that lists the same image and frame twice is rejected, not resolved by
          // keeping one of them.
          if (saved.put(key(instance, frame), digest) != null) {
            throw new IllegalArgumentException("record of CT values: an image twice");
          }
        }
        return saved;
      }
    } catch (IOException e) {
      // Truncated input shows up here as an EOFException, and corrupt deflate data as an
      // IOException.
      throw new IllegalArgumentException("record of CT values cut short", e);
    }
  }

  private static String key(String sopInstanceUid, int frameNumber) {
    // DICOM UIDs hold only digits and dots, so '#' cannot join two different pairs into the same
    // key. For example, "1.2.3" and frame 1 give "1.2.3#1". This must stay the same as the key in
    // CtGrid.repeated.
    return sopInstanceUid + '#' + frameNumber;
  }
}
