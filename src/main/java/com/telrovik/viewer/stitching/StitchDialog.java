package com.telrovik.viewer.stitching;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.dicom.explorer.library.StoredInstance;

/**
 * Line up the pieces of a long leg image.
 *
 * <p>The surgeon ticks the pieces, puts them in order, says what the batch is (AP or PA,
 * standing or supine, which leg) and what to match on: the whole image, the left half, or
 * the right half. The seams are then computed and shown, can be inspected and moved, and
 * are kept only when saved. Saved versions of the study can be reopened for editing.
 */
final class StitchDialog extends JDialog {

  private static final Logger LOGGER = LoggerFactory.getLogger(StitchDialog.class);

  /** Choice shown until an option is picked. */
  private static final String CHOOSE = Messages.getString("StitchDialog.choose"); //$NON-NLS-1$

  /** When a saved stitch was made, for showing the surgeon which version is open. */
  private static final DateTimeFormatter SAVED_AT =
      DateTimeFormatter.ofPattern("d MMM yyyy HH:mm:ss", Locale.ENGLISH) //$NON-NLS-1$
          .withZone(ZoneId.systemDefault());

  /** The study whose pieces are offered. */
  private final StitchService.Study study;

  /** What the dialog asks questions through and saves through. */
  private final Host host;

  /** The saved stitches, or null when there is nowhere to keep them. */
  private final StitchProjects projects;

  /** One row per candidate, sorted by acquisition, then reordered by the surgeon. */
  private final List<Row> rows = new ArrayList<>();

  private final PieceModel pieceModel = new PieceModel();

  private final SeamModel seamModel = new SeamModel();

  private final JTable pieceTable = new JTable(pieceModel);
  private final JTable seamTable = new JTable(seamModel);

  private final JCheckBox oneAcquisition =
      new JCheckBox(Messages.getString("StitchDialog.oneAcquisition")); //$NON-NLS-1$
  private final JComboBox<String> projection =
      new JComboBox<>(new String[] {CHOOSE, "AP", "PA"}); //$NON-NLS-1$ //$NON-NLS-2$
  private final JComboBox<String> position =
      new JComboBox<>(new String[] {
          CHOOSE, Messages.getString("StitchDialog.standing"), //$NON-NLS-1$
          Messages.getString("StitchDialog.supine")}); //$NON-NLS-1$
  private final JComboBox<Object> leg = new JComboBox<>();
  private final JComboBox<Object> band = new JComboBox<>();

  private final JButton up = new JButton(Messages.getString("StitchDialog.up")); //$NON-NLS-1$
  private final JButton down = new JButton(Messages.getString("StitchDialog.down")); //$NON-NLS-1$
  private final JButton lineUp = new JButton(Messages.getString("StitchDialog.lineUp")); //$NON-NLS-1$
  private final JButton inspect = new JButton(Messages.getString("StitchDialog.inspect")); //$NON-NLS-1$
  private final JButton save = new JButton(Messages.getString("StitchDialog.save")); //$NON-NLS-1$
  private final JButton edit = new JButton(Messages.getString("StitchDialog.edit")); //$NON-NLS-1$
  private final JButton saveUnverified =
      new JButton(Messages.getString("StitchDialog.saveUnverified")); //$NON-NLS-1$
  private final JButton cancel = new JButton(Messages.getString("StitchDialog.cancel")); //$NON-NLS-1$

  private final JProgressBar progress = new JProgressBar();
  private final JLabel state = new JLabel(" "); //$NON-NLS-1$

  private final ImagePanel preview = new ImagePanel(this::previewPressed);

  /** Cut positions, one per seam, NaN until drawn by hand. */
  private double[] cuts = new double[0];

  /** Which seam is being dragged. */
  private int draggedSeam = -1;

  /** Where each seam line was drawn, in preview pixels. */
  private double[] previewSeamPx = new double[0];

  /** Millimetres per preview pixel. */
  private double previewMm = 1;

  /** What the shown picture is. */
  private final JLabel previewCaption = new JLabel(" "); //$NON-NLS-1$

  /** Reads each piece's thumbnail and preview in the background. */
  private SwingWorker<Void, Loaded> pictures;

  /** One candidate piece, whether it is used, and its picture once read. */
  private static final class Row {
    /**
     * The candidate is fixed; use, the picture and the failure flag change on the screen thread.
     */
    final StitchService.Candidate candidate;
    boolean use;
    PiecePicture picture;
    Icon thumb;
    boolean pictureFailed;

    Row(StitchService.Candidate candidate) {
      this.candidate = candidate;
    }
  }

  private record Loaded(Row row, PiecePicture picture) {}

  private void previewPressed(double px, double py) {
    /* picks the seam line within eight preview pixels of the press */
    draggedSeam = -1;
    if (!showingStitch) {
      return;
    }
    for (int i = 0; i < previewSeamPx.length; i++) {
      // Within 8 preview pixels of the press. When two lines are that close, the later seam wins.
      if (Math.abs(previewSeamPx[i] - py) <= 8) {
        draggedSeam = i;
      }
    }
  }

  /** Moves the cut of the seam being dragged by the vertical distance dragged. */
  private void previewDragged(double sx, double sy) {
    // Ignored while any worker runs or awaits its reply, so the cuts do not change under a
    // line-up, save or recheck.
    if (draggedSeam < 0 || draggedSeam >= seams.size() || busy()) {
      return;
    }
    // The new cut is the seam's cut in the stitch as it now stands, plus the drag converted to
    // millimetres. With previewMm = 2, a 10 pixel drag moves it 20 mm.
    cuts[draggedSeam] = stitch().cut(draggedSeam).yMm() + sy * previewMm;
    unsaved = true;
    showPreview();
  }

  /** The pieces the seams were lined up from. */
  private List<Piece> chosen = List.of();

  /** What is drawn in the seams table, one per seam, or none. */
  private List<Seam> seams = List.of();

  /** How each seam was made. */
  private List<SeamRecipe> recipes = List.of();

  /** Whether there is work on screen that has not been kept. */
  private boolean unsaved;

  /** The leg the seams were lined up to. */
  private Object legNow = CHOOSE;

  /** The band the seams were lined up to. */
  private Object bandNow = CHOOSE;

  /** Set while a saved version takes over the window, so that nothing is asked. */
  private boolean replacing;

  /** Where the next save goes: a fresh lineage, or under one that already exists. */
  private StitchResume.Lineage lineage = StitchResume.Lineage.NEW;

  /** The study's saved versions, newest last, listed for the edit button to offer. */
  private List<StitchProjects.Listed> versions = List.of();

  /** The worker that Cancel acts on. */
  private SwingWorker<?, ?> running;

  /**
   * Tells Cancel whether running is a save, which is stopped through its callback, or a line-up or
   * recheck, which is cancelled.
   */
  private boolean saving;

  /** Set by Cancel; read by the save's progress callback. */
  private volatile boolean stopSave;

  /** Workers whose background work is still running. */
  private final AtomicInteger active = new AtomicInteger();

  /** Workers started whose reply has not yet been handled on the screen thread. */
  private int unfinished;

  /** Bumped whenever the seams are discarded, so that a late line-up result is dropped. */
  private int generation;

  StitchDialog(Window owner, StitchService.Study study) {
    this(owner, study, null);
  }

  /** What the dialog asks questions through and hands its work to. */
  interface Host {
    /** Where saves and versions go; null where there is nowhere to keep them. */
    StitchProjects projects();

    /** Saves the stitch and the version it belongs to, off the screen thread. */
    StitchService.Saved save(
        Stitch stitch,
        List<SeamRecipe> recipes,
        StitchResume.Lineage lineage,
        Compositor.Progress progress)
        throws IOException;

    /** Opens what was written, running the second argument if it could not be shown. */
    void open(StoredInstance saved, Runnable ifNotDisplayed);

    void tell(String message, int messageType);

    int choose(String question, String[] options);

    /** Which of the buttons was pressed, or a negative number if none was. */
    int ask(String question, String[] buttons);
  }

  /** The host used inside the viewer: option panes over this dialog, and the viewer's store. */
  private final class ViewerHost implements Host {
    private final StitchProjects kept =
        StitchService.projectStore().map(StitchProjects::new).orElse(null);

    @Override
    public StitchProjects projects() {
      return kept;
    }

    @Override
    public StitchService.Saved save(
        Stitch s,
        List<SeamRecipe> how,
        StitchResume.Lineage from,
        Compositor.Progress progress)
        throws IOException {
      return StitchService.save(kept, s, how, from, progress);
    }

    @Override
    public void open(StoredInstance saved, Runnable ifNotDisplayed) {
      StitchService.loadAndOpen(study.model(), saved.file(), saved.seriesUid(), ifNotDisplayed);
    }

    @Override
    public void tell(String message, int messageType) {
      JOptionPane.showMessageDialog(
          StitchDialog.this, message, Messages.getString("StitchDialog.title"), messageType); // $NON-NLS-1$
    }

    @Override
    public int choose(String question, String[] options) {
      Object picked =
          JOptionPane.showInputDialog(
              StitchDialog.this,
              question,
              Messages.getString("StitchDialog.edit"), // $NON-NLS-1$
              JOptionPane.QUESTION_MESSAGE,
              null,
              options,
              options[0]);
      // Each option starts with its own number, so the labels differ and indexOf finds the one
      // picked.
      return picked == null ? -1 : Arrays.asList(options).indexOf(picked);
    }

    @Override
    public int ask(String question, String[] buttons) {
      return JOptionPane.showOptionDialog(
          StitchDialog.this,
          question,
          Messages.getString("StitchDialog.title"), // $NON-NLS-1$
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null,
          buttons,
          buttons[buttons.length - 1]);
    }
  }

  StitchDialog(Window owner, StitchService.Study study, Host host) {
    super(owner, Messages.getString("StitchDialog.title"), Dialog.ModalityType.MODELESS); // $NON-NLS-1$
    this.study = study;
    // Without a host, option panes and the viewer's store are used.
    this.host = host == null ? new ViewerHost() : host;
    this.projects = this.host.projects();
    /* By acquisition time (0008,0032), then by instance number (0020,0013). */
    List<StitchService.Candidate> sorted = new ArrayList<>(study.candidates());
    // Acquisition time is compared as text, and a missing one sorts first. Ties go by instance
    // number, where a missing one counts as 0.
    sorted.sort(
        Comparator.comparing((StitchService.Candidate c) -> c.piece().header.getString(Tag.AcquisitionTime, ""))
            .thenComparingInt(c -> c.piece().header.getInt(Tag.InstanceNumber, 0)));
    sorted.forEach(c -> rows.add(new Row(c)));

    // CHOOSE stays at index 0. confirmed() accepts only a real Leg or Band.
    leg.addItem(CHOOSE);
    Arrays.stream(Stitch.Leg.values()).forEach(leg::addItem);
    band.addItem(CHOOSE);
    band.addItem(SeamMatcher.Band.WHOLE);
    band.addItem(SeamMatcher.Band.LEFT_HALF);
    band.addItem(SeamMatcher.Band.RIGHT_HALF);

    setContentPane(layoutContent());
    preview.setOnDrag(this::previewDragged);
    wire();
    refresh();
    setPreferredSize(new Dimension(1100, 760));
    pack();
    setLocationRelativeTo(owner);
    // Selecting the first row shows its picture once read.
    if (!rows.isEmpty()) {
      pieceTable.setRowSelectionInterval(0, 0);
    }

    loadPictures();
    loadVersions();
  }

  /** Reads each piece's thumbnail and preview in the background, in row order. */
  private void loadPictures() {
    // A copy, because rows is reordered on the screen thread while this loop reads it.
    List<Row> all = List.copyOf(rows);
    pictures =
        new SwingWorker<>() {
          @Override
          protected Void doInBackground() {
            for (Row row : all) {
              if (isCancelled()) {
                return null;
              }
              try {
                publish(new Loaded(row, PiecePicture.of(row.candidate.piece())));
              } catch (IOException | RuntimeException | OutOfMemoryError e) {
                /* The piece stays offered; its row says that its picture could not be read. */
                LOGGER.warn("No picture for a stitch piece", e); // $NON-NLS-1$
                // A null picture marks the row as failed. OutOfMemoryError is caught too, so one
                // large piece does not stop the rest from loading.
                publish(new Loaded(row, null));
              }
            }
            return null;
          }

          @Override
          protected void process(List<Loaded> chunks) {
            for (Loaded done : chunks) {
              Row row = done.row();
              row.picture = done.picture();
              row.pictureFailed = done.picture() == null;
              row.thumb = done.picture() == null ? null : new ImageIcon(done.picture().thumb());
              // Looked up again, because the row may have been moved since loading began. Rows are
              // only reordered, never removed, so it is always found.
              int i = rows.indexOf(row);
              pieceModel.fireTableRowsUpdated(i, i);
              if (i == pieceTable.getSelectedRow() && !showingStitch) {
                showSelectedPiece();
              }
            }
          }
        };
    pictures.execute();
  }

  /** The picture reading is stopped when the dialog is shut. */
  @Override
  public void dispose() {
    if (pictures != null) {
      // Not interrupted. The loop stops before the next piece, and the piece being read finishes.
      pictures.cancel(false);
    }
    super.dispose();
  }

  /** Shows the selected piece's own picture in the preview. */
  private void showSelectedPiece() {
    int i = pieceTable.getSelectedRow();
    if (i < 0 || i >= rows.size()) {
      return;
    }
    Row row = rows.get(i);
    String label = row.candidate.piece().label();
    showingStitch = false;
    preview.setImage(row.picture == null ? null : row.picture.large(), null);
    previewCaption.setText(
        Messages.getString(row.pictureFailed ? "StitchDialog.previewNoPicture" : "StitchDialog.previewPiece") // $NON-NLS-1$ //$NON-NLS-2$
            .formatted(label));
  }

  /** Escapes text that is put between HTML tags. */
  private static String html(String s) {
    // & is replaced first, so the entities added next are not escaped again. "<" becomes "&lt;",
    // not "&amp;lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  /**
   * The Image column: the piece's label in bold, then its file name and details.
   * Everything placed between tags is escaped.
   */
  private static String imageCell(StitchService.Candidate c) {
    StringBuilder s = new StringBuilder("<html><b>").append(html(c.piece().label())).append("</b>"); //$NON-NLS-1$ //$NON-NLS-2$
    if (!c.fileName().isEmpty()) {
      s.append("<br>") //$NON-NLS-1$
          .append(html(Messages.getString("StitchDialog.file").formatted(c.fileName()))); // $NON-NLS-1$
    }
    List<String> details = c.piece().details();
    if (!details.isEmpty()) {
      s.append("<br>").append(html(String.join(", ", details))); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return s.append("</html>").toString(); //$NON-NLS-1$
  }

  @SuppressWarnings("serial")
  private JPanel layoutContent() {
    pieceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    /* tall enough for the thumbnails */
    pieceTable.setRowHeight(78);
    // The tick column stays narrow, and the thumbnail column is fixed at 88 pixels.
    pieceTable.getColumnModel().getColumn(0).setMaxWidth(50);
    pieceTable.getColumnModel().getColumn(1).setMinWidth(88);
    pieceTable.getColumnModel().getColumn(1).setMaxWidth(88);
    pieceTable
        .getColumnModel()
        .getColumn(1)
        .setCellRenderer(
            new DefaultTableCellRenderer() {
              @Override
              protected void setValue(Object value) {
                setHorizontalAlignment(SwingConstants.CENTER);
                // Shows the thumbnail once read, otherwise the reading or failure text.
                setIcon(value instanceof Icon i ? i : null);
                setText(value instanceof Icon ? "" : String.valueOf(value)); //$NON-NLS-1$
              }
            });
    pieceTable.getColumnModel().getColumn(2).setPreferredWidth(300);
    pieceTable.getColumnModel().getColumn(3).setPreferredWidth(240);
    seamTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    seamTable.getColumnModel().getColumn(5).setCellRenderer(new DefaultTableCellRenderer() {
      @Override public Component getTableCellRendererComponent(JTable t, Object value,
          boolean sel, boolean focus, int row, int col) {
        super.getTableCellRendererComponent(t, value, sel, focus, row, col);
        // Guarded because a repaint can come after the seams have shrunk.
        setToolTipText(row < seams.size() ? reasonsHtml(seams.get(row)) : null);
        return this;
      }
    });
    seamTable.getColumnModel().getColumn(5).setPreferredWidth(360);

    up.addActionListener(e -> moveSelected(-1));
    down.addActionListener(e -> moveSelected(1));
    JPanel order = new JPanel(new FlowLayout(FlowLayout.LEFT));
    order.add(up);
    order.add(down);

    /* ---------- left: pieces ---------- */
    JPanel pieces = new JPanel(new BorderLayout(0, 4));
    pieces.add(SeamEditor.text(Messages.getString("StitchDialog.intro"), 2), BorderLayout.NORTH); // $NON-NLS-1$
    JScrollPane pieceScroll = new JScrollPane(pieceTable);
    pieceScroll.setPreferredSize(new Dimension(640, 186));
    pieces.add(pieceScroll, BorderLayout.CENTER);
    JPanel piecesSouth = new JPanel(new BorderLayout());
    piecesSouth.add(order, BorderLayout.NORTH);
    if (!study.excluded().isEmpty()) {
      piecesSouth.add(
          SeamEditor.text(
              Messages.getString("StitchDialog.excluded") // $NON-NLS-1$
                  .formatted(String.join("; ", study.excluded())), // $NON-NLS-1$ //$NON-NLS-2$
              2), BorderLayout.SOUTH);
    }
    pieces.add(piecesSouth, BorderLayout.SOUTH);

    /* ---------- left: the answers and the action ---------- */
    JPanel confirm = new JPanel(new GridBagLayout());
    confirm.setBorder(BorderFactory.createTitledBorder(Messages.getString("StitchDialog.lineUpHint"))); // $NON-NLS-1$
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 4, 2, 4);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 6;
    confirm.add(oneAcquisition, c);
    c.gridwidth = 1;
    c.gridy = 1;
    confirm.add(new JLabel(Messages.getString("StitchDialog.projection")), c); // $NON-NLS-1$
    c.gridx = 1;
    confirm.add(projection, c);
    c.gridx = 2;
    confirm.add(new JLabel(Messages.getString("StitchDialog.position")), c); // $NON-NLS-1$
    c.gridx = 3;
    confirm.add(position, c);
    c.gridx = 4;
    confirm.add(new JLabel(Messages.getString("StitchDialog.leg")), c); // $NON-NLS-1$
    c.gridx = 5;
    confirm.add(leg, c);
    c.gridx = 0;
    c.gridy = 2;
    confirm.add(new JLabel(Messages.getString("StitchDialog.band")), c); // $NON-NLS-1$
    c.gridx = 1;
    c.gridwidth = 3;
    confirm.add(band, c);
    c.gridwidth = 1;
    c.gridx = 5;
    confirm.add(lineUp, c);

    /* ---------- left: the seams ---------- */
    JPanel seamPanel = new JPanel(new BorderLayout(0, 4));
    seamPanel.add(new JScrollPane(seamTable), BorderLayout.CENTER);
    JPanel seamButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    seamButtons.add(inspect);
    seamPanel.add(seamButtons, BorderLayout.SOUTH);
    seamPanel.setPreferredSize(new Dimension(640, 150));

    /* The choices and the seams table stacked in one column below the pieces. */
    JPanel lower = new JPanel();
    lower.setLayout(new BoxLayout(lower, BoxLayout.Y_AXIS));
    lower.add(confirm);
    lower.add(Box.createVerticalStrut(8));
    lower.add(seamPanel);

    JPanel left = new JPanel(new BorderLayout(0, 8));
    left.add(pieces, BorderLayout.CENTER);
    left.add(lower, BorderLayout.SOUTH);

    /* ---------- right: the preview ---------- */
    preview.setPreferredSize(new Dimension(320, 640));
    JPanel previewPanel = new JPanel(new BorderLayout(0, 4));
    previewPanel.add(previewCaption, BorderLayout.NORTH);
    previewPanel.add(preview, BorderLayout.CENTER);
    /* Most of the extra width goes to the left side. */
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, previewPanel);
    split.setResizeWeight(0.7);

    /* ---------- bottom ---------- */
    JPanel south = new JPanel(new BorderLayout(0, 4));
    south.add(SeamEditor.text(Messages.getString("StitchDialog.warning"), 2), BorderLayout.NORTH); // $NON-NLS-1$
    JPanel status = new JPanel(new BorderLayout(6, 0));
    status.add(state, BorderLayout.CENTER);
    status.add(progress, BorderLayout.EAST);
    south.add(status, BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton close = new JButton(Messages.getString("StitchDialog.close")); // $NON-NLS-1$
    close.addActionListener(e -> dispose());
    // Edit is offered only when there is a store of saved stitches.
    if (projects != null) {
      edit.setToolTipText(Messages.getString("StitchDialog.editTip")); // $NON-NLS-1$
      buttons.add(edit);
    }
    buttons.add(cancel);
    buttons.add(saveUnverified);
    buttons.add(save);
    buttons.add(close);
    south.add(buttons, BorderLayout.SOUTH);

    JPanel root = new JPanel(new BorderLayout(0, 8));
    root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    root.add(split, BorderLayout.CENTER);
    root.add(south, BorderLayout.SOUTH);
    return root;
  }

  private void wire() {
    oneAcquisition.addActionListener(e -> refresh());
    projection.addActionListener(e -> refresh());
    position.addActionListener(e -> refresh());
    leg.addActionListener(e -> matchingChoiceChanged(leg, true));
    band.addActionListener(e -> matchingChoiceChanged(band, false));
    lineUp.addActionListener(e -> lineUp());
    inspect.addActionListener(e -> inspectSelected());
    save.addActionListener(e -> save(stitch(), null));
    edit.addActionListener(e -> editStitch());
    saveUnverified.addActionListener(e -> saveUnverified(null));
    cancel.addActionListener(
        e -> {
          if (running != null) {
            if (saving) {
              /* a save is stopped through its progress callback */
              stopSave = true;
            } else {
              // The line-up only checks isCancelled between pieces and pairs, so the prepare or
              // match in progress runs to its end. done() runs at once, and get() throws
              // CancellationException there.
              running.cancel(false);
            }
          }
        });

    seamTable
        .getSelectionModel()
        .addListSelectionListener(e -> refresh());
    pieceTable
        .getSelectionModel()
        .addListSelectionListener(
            e -> {
              if (!e.getValueIsAdjusting()) {
                showSelectedPiece();
              }
            });
    seamTable.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
              inspectSelected();
            } else if (!showingStitch) {
              /* Clicking a seam brings the preview back to the stitch. */
              showPreview();
            }
          }
        });
  }

  private List<Piece> ticked() {
    return rows.stream().filter(r -> r.use).map(r -> r.candidate.piece()).toList();
  }

  /** Whether every question about the batch has been answered. */
  private boolean confirmed() {
    return oneAcquisition.isSelected()
        && projection.getSelectedIndex() > 0
        && position.getSelectedIndex() > 0
        && leg.getSelectedItem() instanceof Stitch.Leg
        && band.getSelectedItem() instanceof SeamMatcher.Band;
  }

  /** Whether a worker is running or its reply has not yet been handled. */
  private boolean busy() {
    return active.get() > 0 || unfinished > 0;
  }

  private Stitch.Choices choices() {
    // The position is lower-cased with Locale.ROOT. takeOver matches it back ignoring case.
    return new Stitch.Choices(
        (String) projection.getSelectedItem(),
        ((String) position.getSelectedItem()).toLowerCase(Locale.ROOT),
        (Stitch.Leg) leg.getSelectedItem(),
        (SeamMatcher.Band) band.getSelectedItem());
  }

  private void matchingChoiceChanged(JComboBox<Object> box, boolean isLeg) {
    // legNow and bandNow hold the value the seams were lined up to, so a refused change can be put
    // back.
    Object was = isLeg ? legNow : bandNow;
    Object now = box.getSelectedItem();
    if (Objects.equals(was, now)) {
      /* Nothing the seams depend on changed. */
      refresh();
    } else if (mayDiscardSeams()) {
      if (isLeg)
        legNow = now;
      else
        bandNow = now;
      discardSeams();
    } else {
      // Setting the old item fires this listener again. was then equals now, so that call only
      // refreshes.
      box.setSelectedItem(was);
    }
  }

  /**
   * Whether the seams may be thrown away: asks first when there are seams or cuts
   * made by hand that have not been kept, unless a saved version is taking over.
   */
  private boolean mayDiscardSeams() {
    boolean byHand =
        seams.stream().anyMatch(s -> s.method() != Seam.Method.AUTOMATIC)
            || Arrays.stream(cuts).anyMatch(c -> !Double.isNaN(c));
    // No question when a saved version is taking over, when nothing is unkept, or when every seam
    // is automatic and no cut was drawn.
    if (replacing || !unsaved || !byHand) {
      return true;
    }
    String[] buttons = {
      Messages.getString("StitchDialog.discardHand"), // $NON-NLS-1$
      Messages.getString("StitchDialog.keepHand") // $NON-NLS-1$
    };
    // Button 0 is discard. Closing the question returns a negative number, which keeps the seams.
    return host.ask(Messages.getString("StitchDialog.discardHandQuestion"), buttons) == 0; // $NON-NLS-1$
  }

  private void discardSeams() {
    // Bumped first, so a line-up still running is dropped when it finishes.
    generation++;
    seams = List.of();
    recipes = List.of();
    unsaved = false;
    chosen = List.of();
    cuts = new double[0];
    seamModel.fireTableDataChanged();
    showSelectedPiece();
    refresh();
  }

  private void refresh() {
    boolean busy = busy();
    List<Piece> ticked = ticked();
    int n = ticked.size();
    /* Scaled and unscaled pieces are not lined up together. */
    boolean mixed = Stitch.mixesScaledAndUnscaled(ticked);
    // Lining up needs two to four ticked pieces, all answers given, and pieces that are all scaled
    // or all unscaled.
    lineUp.setEnabled(!busy && n >= 2 && n <= 4 && confirmed() && !mixed);
    up.setEnabled(!busy);
    down.setEnabled(!busy);
    // Written only when idle. The text stays until something else writes the status line.
    if (mixed && !busy) {
      state.setText(Messages.getString("StitchDialog.mixedScale")); // $NON-NLS-1$
    }

    // Lined up means one seam between each neighbouring pair. Three pieces give two seams.
    boolean lined = !seams.isEmpty() && seams.size() == chosen.size() - 1;
    inspect.setEnabled(!busy && lined && seamTable.getSelectedRow() >= 0);
    boolean anyFailed = seams.stream().anyMatch(s -> s.status() == Seam.Status.FAILED);
    // Save and Save unverified are never both enabled: one needs no failed seam, the other at
    // least one.
    save.setEnabled(!busy && lined && confirmed() && !anyFailed);
    saveUnverified.setEnabled(!busy && lined && confirmed() && anyFailed);
    cancel.setEnabled(busy);
    // Edit also needs a listed version. The list is empty when the store is missing or the listing
    // failed.
    edit.setEnabled(!busy && !versions.isEmpty());

    if (!busy && lined && seams.stream().anyMatch(s -> s.status() == Seam.Status.FAILED)) {
      state.setText(Messages.getString("StitchDialog.failedSeams")); // $NON-NLS-1$
    }
  }

  // ---------- the pieces ----------

  private void moveSelected(int delta) {
    int i = pieceTable.getSelectedRow();
    int j = i + delta;
    // The question is asked last, so nothing is asked when the move is impossible.
    if (busy() || i < 0 || j < 0 || j >= rows.size() || !mayDiscardSeams()) {
      return;
    }
    // Remove, then insert at j. For a step of one, the row lands next to its old neighbour.
    rows.add(j, rows.remove(i));
    pieceModel.fireTableDataChanged();
    pieceTable.setRowSelectionInterval(j, j);
    discardSeams();
  }

  // ---------- lining up ----------

  /**
   * Prepares the ticked pieces, then matches each neighbouring pair, in the
   * background, reporting which phase it is in.
   */
  private void lineUp() {
    if (!mayDiscardSeams()) {
      return;
    }
    List<Piece> pieces = ticked();
    SeamRecipe how = automatic();
    int job = generation;
    running =
        new SwingWorker<List<Seam>, String>() {
          @Override
          protected List<Seam> doInBackground() throws Exception {
            active.incrementAndGet();
            try {
            return work();
            } finally {
              active.decrementAndGet();
              // Queued after active drops, because done() may already have run, for instance right
              // after a cancel, while the background work was still going. This refresh is what
              // re-enables the buttons then.
              SwingUtilities.invokeLater(StitchDialog.this::refresh);
            }
          }

          private List<Seam> work() throws Exception {
            for (int i = 0; i < pieces.size() && !isCancelled(); i++) {
              publish(Messages.getString("StitchDialog.preparing").formatted(i + 1, pieces.size())); // $NON-NLS-1$
              // Progress runs over 2n - 1 equal steps: n preparations, then n - 1 matches. For
              // three pieces that is 5 steps, so preparing gives 0, 20 and 40, and matching gives
              // 60 and 80. The bar never reaches 100 here; done() sets it back to 0.
              setProgress(100 * i / (2 * pieces.size() - 1));
              pieces.get(i).prepare();
            }
            List<Seam> out = new ArrayList<>();
            for (int i = 0; i + 1 < pieces.size() && !isCancelled(); i++) {
              publish(
                  Messages.getString("StitchDialog.matching") // $NON-NLS-1$
                      .formatted(i + 1, pieces.size() - 1));
              setProgress(100 * (pieces.size() + i) / (2 * pieces.size() - 1));
              /* The recipe was taken from the choices when the line-up started. */
              out.add(how.compute(pieces.get(i).match(), pieces.get(i + 1).match()));
            }
            return out;
          }

          @Override
          protected void process(List<String> chunks) {
            state.setText(chunks.get(chunks.size() - 1));
          }

          @Override
          protected void done() {
            // Decremented before the generation check, so a dropped result still frees the dialog.
            unfinished--;
            progress.setValue(0);
            // The seams were discarded while this ran, by a move, a tick, or a leg or band change.
            // The result belongs to a line-up that no longer applies.
            if (job != generation) {
              refresh();
              return;
            }
            try {
              chosen = pieces;
              seams = new ArrayList<>(get());
              // Every seam from one line-up shares the recipe read when it started.
              recipes = new ArrayList<>(Collections.nCopies(seams.size(), how));
              // Nothing to keep when the line-up produced no seams.
              unsaved = !seams.isEmpty();
              // All cuts start as NaN, meaning not drawn by hand.
              cuts = new double[seams.size()];
              Arrays.fill(cuts, Double.NaN);
              state.setText(" "); //$NON-NLS-1$
              seamModel.fireTableDataChanged();
              if (!seams.isEmpty()) {
                seamTable.setRowSelectionInterval(0, 0);
              }
              showPreview();
            } catch (CancellationException e) {
              discardSeams();
            } catch (Exception e) {
              fail(e);
            }
            refresh();
          }
        };
    running.addPropertyChangeListener(
        e -> {
          if ("progress".equals(e.getPropertyName())) { //$NON-NLS-1$
            progress.setValue((Integer) e.getNewValue());
          }
        });
    // Counted before execute() because active only rises once doInBackground starts. Without this,
    // busy() could be false between the click and the start of the work.
    unfinished++;
    running.execute();
    refresh();
  }

  private void inspectSelected() {
    int i = seamTable.getSelectedRow();
    if (busy() || i < 0 || i >= seams.size()) {
      return;
    }
    int opened = generation;
    List<Seam> openedOn = seams;
    SeamEditor editor = seamWindow(i);
    editor.setVisible(true); /* modal: it answers for this seam before the table moves on */
    if (opened != generation || openedOn != seams || busy()) {
      return; /* the seams were replaced while it was open; its answer is for work that is gone */
    }
    editor.result().ifPresent(made -> useSeam(i, made));
  }

  /** The recipe an automatic line-up uses for the current leg and band. */
  private SeamRecipe automatic() {
    SeamMatcher.Band on = (SeamMatcher.Band) band.getSelectedItem();
    return leg.getSelectedItem() == Stitch.Leg.BOTH && on == SeamMatcher.Band.WHOLE
        ? SeamRecipe.matchBothLegs()
        : SeamRecipe.match(on);
  }

  /**
   * Opens the editor for one seam, with its current recipe and result, the band,
   * the automatic recipe, and a way of building the stitch as it would stand with
   * a trial seam in its place.
   */
  SeamEditor seamWindow(int i) {
    return new SeamEditor(
        this,
        i,
        chosen.get(i),
        chosen.get(i + 1),
        new SeamRecipe.Made(recipes.get(i), seams.get(i)),
        (SeamMatcher.Band) band.getSelectedItem(),
        automatic(),
        s -> {
          // A copy, so the seams on screen stay unchanged until useSeam takes the editor's result.
          List<Seam> trial = new ArrayList<>(seams);
          trial.set(i, s);
          return new Stitch(chosen, trial, choices(), cuts);
        });
  }

  /** Replaces a seam with what the editor made, and updates what depends on it. */
  void useSeam(int i, SeamRecipe.Made made) {
    seams.set(i, made.seam());
    recipes.set(i, made.recipe());
    unsaved = true; /* what is on screen has stopped being what the sources were lined up to */
    seamModel.fireTableRowsUpdated(i, i);
    showPreview();
    refresh();
  }

  /** What is going to be kept, as it stands. */
  private Stitch stitch() {
    return new Stitch(chosen, seams, choices(), cuts);
  }

  /** Draws a reduced preview of the stitch, with a dashed line at each seam. */
  private void showPreview() {
    // With no seams, or unanswered questions, the old seam positions, preview and showingStitch
    // stay as they were.
    if (seams.isEmpty() || !confirmed()) {
      return;
    }
    Stitch s = stitch();
    Gray g = new Compositor(s).preview(2.0, false).normalized();
    double[] b = s.bounds();
    /* Where the seams fall in preview pixels, kept for finding the line a press is on. */
    double[] ys = new double[s.seams.size()];
    for (int i = 0; i < ys.length; i++) {
      // Millimetres below the top of the stitch bounds, in preview pixels. With b[1] = 100, seamY
      // = 400 and mm() = 2, the line is at row 150.
      ys[i] = (s.seamY(i) - b[1]) / g.mm();
    }
    previewSeamPx = ys;
    previewMm = g.mm();
    /* The tooltip says where each seam was cut. */
    StringBuilder cutWords = new StringBuilder();
    for (int i = 0; i < ys.length; i++) {
      cutWords.append(i == 0 ? "" : " ") //$NON-NLS-1$ //$NON-NLS-2$
          .append("Seam %d: %s.".formatted(i + 1, s.cut(i).note())); //$NON-NLS-1$
    }
    if (!s.cutsInOrder()) {
      String crossed = "The cuts of two neighbouring seams cross, so a piece is left out of this preview: "
          + "drag the seam lines so that they follow each other down the leg."; //$NON-NLS-1$
      cutWords.insert(0, crossed + " "); //$NON-NLS-1$
      state.setText(crossed);
    }
    preview.setToolTipText(
        "<html><body style='width:360px'>" + html(cutWords.toString()) + "</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
    preview.setImage(
        ImagePanel.gray(g.data(), g.width(), g.height()),
        (g2, scale) -> {
          g2.setStroke(
              new BasicStroke(
                  1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] {6, 4}, 0f));
          for (int i = 0; i < ys.length; i++) {
            g2.setColor(
                seams.get(i).status() == Seam.Status.FAILED ? Color.RED : new Color(0xa8ff30));
            g2.draw(new Line2D.Double(0, ys[i] * scale, g.width() * scale, ys[i] * scale));
            g2.drawString(Integer.toString(i + 1), 4, (float) (ys[i] * scale) - 4);
          }
        });
    showingStitch = true;
    previewCaption.setText(Messages.getString("StitchDialog.previewStitch")); // $NON-NLS-1$
    /* Says why the stitch has no scale, when it has none. */
    s.noScaleReason()
        .ifPresent(r -> state.setText(Messages.getString("StitchDialog.noScale").formatted(r))); // $NON-NLS-1$
  }

  /** Whether the preview shows the stitch rather than a piece. */
  private boolean showingStitch;

  /**
   * Saves a stitch with failed seams, marked as unverified, after listing the
   * failed seams and asking the surgeon to confirm.
   */
  private void saveUnverified(Runnable then) {
    // The final true marks the stitch as unverified.
    Stitch s = new Stitch(chosen, seams, choices(), cuts, true);
    StringBuilder why = new StringBuilder();
    for (int i = 0; i < seams.size(); i++) {
      if (seams.get(i).status() == Seam.Status.FAILED) {
        why.append("<br>") //$NON-NLS-1$
            .append(html("Seam %d: %s".formatted(i + 1, seams.get(i).reasons().get(0)))); //$NON-NLS-1$
      }
    }
    int answer =
        JOptionPane.showConfirmDialog(
            this,
            Messages.getString("StitchDialog.unverifiedConfirm") //$NON-NLS-1$
                .formatted(why),
            Messages.getString("StitchDialog.saveUnverified"), //$NON-NLS-1$
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE);
    if (answer == JOptionPane.OK_OPTION) {
      save(s, then);
    }
  }

  // ---------- saving ----------

  /**
   * Saves in the background. {@code then} runs on the screen thread only once the
   * save has been kept.
   */
  private void save(Stitch s, Runnable then) {
    /* Copied here, on the screen thread, rather than read from the background thread. */
    List<SeamRecipe> how = List.copyOf(recipes);
    // Read now, so a version opened or written later does not redirect this save.
    StitchResume.Lineage from = lineage;
    running =
        new SwingWorker<StitchService.Saved, Void>() {
          @Override
          protected StitchService.Saved doInBackground() throws Exception {
            active.incrementAndGet();
            try {
            return host.save(
                s,
                how,
                from,
                (done, total) -> {
                  // max(1, total) avoids dividing by zero when the save reports no work.
                  setProgress(100 * done / Math.max(1, total));
                  // Returning false asks the save to stop. This is how Cancel reaches a save,
                  // since cancelling the worker would not stop host.save.
                  return !stopSave;
                });
            } finally {
              active.decrementAndGet();
              SwingUtilities.invokeLater(StitchDialog.this::refresh);
            }
          }

          @Override
          protected void done() {
            unfinished--;
            saving = false;
            progress.setValue(0);
            try {
              StitchService.Saved result = get();
              StoredInstance saved = result.picture().instance();
              state.setText(
                  Messages.getString(s.unverified ? "StitchDialog.savedUnverified" : "StitchDialog.saved") // $NON-NLS-1$ //$NON-NLS-2$
                      + (result.picture().catalogSaved()
                          ? ""
                          : " " + Messages.getString("StitchDialog.catalogPending")) // $NON-NLS-1$ //$NON-NLS-2$
                      + (result.version() == null
                          ? "" /* no version was written */
                          : " " + Messages.getString("StitchDialog.versionSaved"))); // $NON-NLS-1$ //$NON-NLS-2$
              /* Later saves go under the version just written. */
              if (result.version() != null) {
                // Done before opening the image, so the title and the next save already point at
                // the new version.
                continueFrom(result.version());
                loadVersions();
              }
              // If the image cannot be shown, notOpened tells the surgeon.
              host.open(saved, StitchDialog.this::notOpened);
              if (result.versionProblem() != null) {
                host.tell(
                    Messages.getString(
                        result.version() == null
                            ? "StitchDialog.versionNotSaved" // $NON-NLS-1$
                            : "StitchDialog.versionUnconfirmed") // $NON-NLS-1$
                        .formatted(result.versionProblem()),
                    JOptionPane.WARNING_MESSAGE);
              }
              /* Kept means a version was written, or there is nowhere to write one. */
              boolean kept = projects == null || result.version() != null;
              // When there is a store but no version was written, the work still counts as unkept,
              // and a save-first reopen does not go ahead.
              unsaved = !kept;
              refresh();
              // The follow-up, such as a pending reopen, runs only once the work is kept.
              if (kept && then != null) {
                then.run();
              }
              return;
            } catch (CancellationException e) {
              state.setText(" "); //$NON-NLS-1$ /* nothing was kept */
            } catch (Exception e) {
              /* A save stopped by Cancel is not a fault. */
              if (e.getCause() instanceof CancellationException) {
                state.setText(" "); //$NON-NLS-1$
              } else {
                saveFailed(e);
              }
            }
            refresh();
          }
        };
    running.addPropertyChangeListener(
        e -> {
          if ("progress".equals(e.getPropertyName())) { //$NON-NLS-1$
            progress.setValue((Integer) e.getNewValue());
          }
        });
    state.setText(Messages.getString("StitchDialog.saving")); // $NON-NLS-1$
    unfinished++;
    // Cleared before starting, so a Cancel pressed during an earlier save does not stop this one.
    stopSave = false;
    saving = true;
    running.execute();
    refresh();
  }

  /** Makes the next save go under the given version, and says in the title which is open. */
  private void continueFrom(StitchProject version) {
    lineage = new StitchResume.Lineage(version.projectId(), version.versionId());
    setTitle(
        Messages.getString("StitchDialog.titleEditing") // $NON-NLS-1$
            .formatted(savedAt(version.savedAt())));
  }

  /** When a version was saved, in local time. */
  private static String savedAt(Instant when) {
    return SAVED_AT.format(when);
  }

  /** Lists the study's saved versions in the background, for the edit button. */
  private void loadVersions() {
    if (projects == null || rows.isEmpty()) {
      return;
    }
    // The first row's study UID. All rows come from the one study passed in.
    String studyUid = rows.get(0).candidate.piece().header.getString(Tag.StudyInstanceUID, ""); //$NON-NLS-1$
    new SwingWorker<List<StitchProjects.Listed>, Void>() {
      @Override
      protected List<StitchProjects.Listed> doInBackground() throws IOException {
        return projects.list(studyUid);
      }

      @Override
      protected void done() {
        try {
          // Newest last, as listed.
          versions = get();
        } catch (Exception e) {
          /*
           * Reported rather than swallowed. Only the exception type is logged: its
           * message may come from the data.
           */
          LOGGER.error("The saved stitches could not be listed: {}", e.getClass().getSimpleName()); // $NON-NLS-1$
          // Emptied so the Edit button is disabled.
          versions = List.of();
          state.setText(Messages.getString("StitchDialog.editListFailed")); // $NON-NLS-1$
        }
        refresh();
      }
    }.execute();
  }

  // ---------- editing a saved stitch ----------

  /** Offers the saved versions, newest first, and reopens the one picked. */
  private void editStitch() {
    if (busy() || versions.isEmpty()) {
      return;
    }
    List<StitchProjects.Listed> newestFirst = new ArrayList<>(versions);
    Collections.reverse(newestFirst);
    String[] options = new String[newestFirst.size()];
    for (int i = 0; i < options.length; i++) {
      // Numbered oldest first, shown newest first. With three versions the list reads 3, 2, 1.
      options[i] = "%d. %s".formatted(options.length - i, describe(newestFirst.get(i))); // $NON-NLS-1$
    }
    int picked = host.choose(Messages.getString("StitchDialog.editChoose"), options); // $NON-NLS-1$
    if (picked < 0) {
      return;
    }
    StitchProjects.Listed version = newestFirst.get(picked);
    // An entry that could not be read only shows its problem; nothing is reopened.
    if (version.project() == null) {
      host.tell(version.problem(), JOptionPane.ERROR_MESSAGE);
    } else if (!unsaved) {
      reopen(version.project());
    } else {
      askThenReopen(version.project());
    }
  }

  /**
   * Asks what to do with the work not yet kept before reopening: save it first
   * (when it can be saved), discard it, or stay.
   */
  private void askThenReopen(StitchProject p) {
    // The same condition that enables saving, apart from busy.
    boolean canSave = !seams.isEmpty() && seams.size() == chosen.size() - 1 && confirmed();
    String saveFirst = Messages.getString("StitchDialog.editSaveFirst"); // $NON-NLS-1$
    String discard = Messages.getString("StitchDialog.editDiscard"); // $NON-NLS-1$
    String stay = Messages.getString("StitchDialog.cancel"); // $NON-NLS-1$
    String[] buttons = canSave ? new String[] {saveFirst, discard, stay} : new String[] {discard, stay};
    int answer =
        host.ask(
            Messages.getString("StitchDialog.editUnsaved") // $NON-NLS-1$
                + (canSave ? "" : Messages.getString("StitchDialog.editUnsavedNoSave")), buttons); // $NON-NLS-1$ //$NON-NLS-2$
    // A negative answer, or one outside the buttons, counts as staying.
    String picked = answer >= 0 && answer < buttons.length ? buttons[answer] : stay;
    if (picked.equals(discard)) {
      reopen(p);
    } else if (picked.equals(saveFirst)) {
      /* The reopening waits until the save has been kept. */
      Runnable then = () -> reopen(p);
      // Failed seams go through the unverified save, with its confirmation, as the buttons do.
      if (seams.stream().anyMatch(s -> s.status() == Seam.Status.FAILED)) {
        saveUnverified(then);
      } else {
        save(stitch(), then);
      }
    }
  }

  /** One line describing a saved version, from what was listed. */
  private String describe(StitchProjects.Listed version) {
    StitchProject p = version.project();
    if (p == null) {
      return Messages.getString("StitchDialog.editUnreadable") // $NON-NLS-1$
          .formatted(version.problem());
    }
    List<Seam> saved = p.seams().stream().map(StitchProject.SeamEntry::result).toList();
    String words =
        Messages.getString("StitchDialog.editVersion") // $NON-NLS-1$
            .formatted(
                savedAt(p.savedAt()),
                p.sources().size(),
                Stitch.method(saved).word,
                (p.anyFailed() ? Seam.Status.FAILED : Seam.Status.CHECK).word);
    if (p.output().unverified()) {
      words = words + Messages.getString("StitchDialog.editVersionUnverified"); // $NON-NLS-1$
    }
    for (StitchProjects.Listed other : versions) {
      // Names the version this one was saved under, when it is listed.
      if (other.project() != null && other.versionId().equals(p.parentVersionId())) {
        words =
            words + Messages.getString("StitchDialog.editVersionChild")
                .formatted(savedAt(other.project().savedAt())); // $NON-NLS-1$
      }
    }
    return words;
  }

  /**
   * Finds the version's source pieces among the rows, then rechecks it in the
   * background before it takes over the window.
   */
  private void reopen(StitchProject p) {
    List<Piece> found;
    try {
      // The sources are matched before any background work, so a refusal is shown at once.
      found = StitchResume.sources(p, rows.stream().map(r -> r.candidate.piece()).toList());
    } catch (StitchProjectException e) {
      refused(e);
      return;
    }
    running =
        new SwingWorker<StitchResume.Resumed, Void>() {
          @Override
          protected StitchResume.Resumed doInBackground() throws Exception {
            active.incrementAndGet();
            try {
              return StitchResume.recheck(
                  p,
                  found,
                  (done, total) -> {
                    setProgress(100 * done / Math.max(1, total));
                    // The recheck is asked to stop when Cancel has cancelled this worker.
                    return !isCancelled();
                  });
            } finally {
              active.decrementAndGet();
              SwingUtilities.invokeLater(StitchDialog.this::refresh);
            }
          }

          @Override
          protected void done() {
            unfinished--;
            progress.setValue(0);
            try {
              reopened(p, get());
            } catch (CancellationException e) {
              state.setText(Messages.getString("StitchDialog.editCancelled")); // $NON-NLS-1$
            } catch (Exception e) {
              // A refusal found during the recheck is shown like one found while matching sources.
              if (e.getCause() instanceof StitchProjectException refusal) {
                refused(refusal);
              } else {
                reopenFailed(e);
              }
            }
            refresh();
          }
        };
    running.addPropertyChangeListener(
        e -> {
          if ("progress".equals(e.getPropertyName())) { //$NON-NLS-1$
            progress.setValue((Integer) e.getNewValue());
          }
        });
    state.setText(Messages.getString("StitchDialog.editChecking")); // $NON-NLS-1$
    unfinished++;
    running.execute();
    refresh();
  }

  private void reopened(StitchProject p, StitchResume.Resumed r) {
    List<Piece> found = r.pieces();
    /* Opening a saved version must not stop to ask about keeping the work it replaces. */
    replacing = true;
    try {
      // takeOver sets the leg and band boxes, which fire matchingChoiceChanged. With replacing
      // set, mayDiscardSeams returns true without asking, and legNow and bandNow follow the
      // version.
      takeOver(p, found);
    } finally {
      replacing = false;
    }
    // Set only after takeOver, because its discardSeams clears chosen, seams, recipes and cuts.
    // Set earlier, they would be wiped.
    chosen = found;
    seams = new ArrayList<>(r.seams());
    recipes = new ArrayList<>(r.recipes());
    cuts = r.cuts().clone();
    /* Saving again goes under the version that was opened. */
    continueFrom(p);
    seamModel.fireTableDataChanged();
    // The first seam is selected so Inspect has a target.
    seamTable.setRowSelectionInterval(0, 0);
    state.setText(Messages.getString("StitchDialog.editOpened")); // $NON-NLS-1$
    showPreview();
    if (!r.notes().isEmpty()) {
      host.tell(
          Messages.getString("StitchDialog.editNotes") // $NON-NLS-1$
              .formatted(bullets(r.notes())),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  private void takeOver(StitchProject p, List<Piece> found) {
    /* The version's pieces first, in its order and ticked; the rest after them, unticked. */
    rows.sort(
        Comparator.comparingInt(
            row -> {
              // Rows not in the version get MAX_VALUE and go last. List.sort is stable, so those
              // rows keep their relative order.
              int index = found.indexOf(row.candidate.piece());
              return index < 0 ? Integer.MAX_VALUE : index;
            }));
    rows.forEach(row -> row.use = found.contains(row.candidate.piece()));
    pieceModel.fireTableDataChanged();
    oneAcquisition.setSelected(true);
    projection.setSelectedItem(p.choices().projection());
    // Starts at 1 to skip CHOOSE. The case is ignored because choices() stores the position
    // lower-cased.
    for (int i = 1; i < position.getItemCount(); i++) {
      if (position.getItemAt(i).equalsIgnoreCase(p.choices().position())) {
        position.setSelectedIndex(i);
      }
    }
    leg.setSelectedItem(p.choices().leg());
    band.setSelectedItem(p.choices().band());
    discardSeams();
  }

  private void refused(StitchProjectException e) {
    state.setText(" "); //$NON-NLS-1$
    // Source refusals list each problem; other kinds show their own message.
    host.tell(
        e.kind() == StitchProjectException.Kind.SOURCES
            ? Messages.getString("StitchDialog.editRefused") // $NON-NLS-1$
                .formatted(bullets(e.problems()))
            : e.getMessage(),
        JOptionPane.ERROR_MESSAGE);
  }

  private void reopenFailed(Exception e) {
    // get() wraps the worker's exception, so the cause is reported.
    Throwable cause = e.getCause() == null ? e : e.getCause();
    LOGGER.error("The saved stitch could not be reopened: {}", cause.getClass().getSimpleName()); // $NON-NLS-1$
    state.setText(" "); //$NON-NLS-1$
    host.tell(
        Messages.getString("StitchDialog.editFailed").formatted(cause.getMessage()), // $NON-NLS-1$
        JOptionPane.ERROR_MESSAGE);
  }

  private static String bullets(List<String> lines) {
    StringBuilder b = new StringBuilder();
    for (String line : lines) {
      b.append("<br>&bull; ").append(html(line)); // $NON-NLS-1$
    }
    return b.toString();
  }

  /** Tells the surgeon that the saved image could not be opened. */
  private void notOpened() {
    host.tell(Messages.getString("StitchDialog.savedNotOpened"), JOptionPane.WARNING_MESSAGE); // $NON-NLS-1$
  }

  private void saveFailed(Exception e) {
    /* The surgeon is shown the message; the log gets only the exception type. */
    Throwable cause = e.getCause() == null ? e : e.getCause();
    LOGGER.error("The stitch could not be saved: {}", cause.getClass().getSimpleName()); // $NON-NLS-1$
    state.setText(" "); //$NON-NLS-1$
    host.tell(
        Messages.getString("StitchDialog.saveFailed").formatted(cause.getMessage()), // $NON-NLS-1$
        JOptionPane.ERROR_MESSAGE);
  }

  /** Reported, never swallowed. */
  private void fail(Exception e) {
    Throwable cause = e.getCause() == null ? e : e.getCause();
    // Logs the whole cause, with its stack.
    LOGGER.error("Stitching failed", cause); // $NON-NLS-1$
    state.setText(" "); //$NON-NLS-1$
    host.tell(
        Messages.getString("StitchDialog.error").formatted(cause.getMessage()), // $NON-NLS-1$
        JOptionPane.ERROR_MESSAGE);
  }

  // ---------- tables ----------

  /** The pieces: whether used, thumbnail, image description and notes. */
  private final class PieceModel extends AbstractTableModel {
    private final String[] names =
        {Messages.getString("StitchDialog.use"), Messages.getString("StitchDialog.picture"), // $NON-NLS-1$ //$NON-NLS-2$
         Messages.getString("StitchDialog.image"), Messages.getString("StitchDialog.notes")}; // $NON-NLS-1$ //$NON-NLS-2$

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return names.length;
    }

    @Override
    public String getColumnName(int c) {
      return names[c];
    }

    @Override
    public Class<?> getColumnClass(int c) {
      // Boolean makes JTable draw column 0 as a checkbox.
      return c == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int r, int c) {
      // Only the tick can be edited, and only while idle.
      return c == 0 && !busy();
    }

    @Override
    public Object getValueAt(int r, int c) {
      Row row = rows.get(r);
      return switch (c) {
        case 0 -> row.use;
        /* The thumbnail, or words saying it is being read or could not be. */
        case 1 -> row.thumb != null
            ? row.thumb
            : Messages.getString(
                row.pictureFailed ? "StitchDialog.noPicture" : "StitchDialog.reading"); //$NON-NLS-1$ //$NON-NLS-2$
        case 2 -> imageCell(row.candidate);
        default -> "<html>" + html(String.join("; ", row.candidate.notes())) + "</html>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      };
    }

    @Override
    public void setValueAt(Object v, int r, int c) {
      if (mayDiscardSeams()) {
        // Any change to the ticks discards the seams, after asking when hand work would be lost.
        rows.get(r).use = Boolean.TRUE.equals(v);
        discardSeams();
      }
    }
  }

  /** A seam's reasons as an HTML bullet list, for the notes tooltip. */
  private static String reasonsHtml(Seam s) {
    StringBuilder b = new StringBuilder("<html><body style='width:420px'>"); //$NON-NLS-1$
    for (String r : s.reasons()) {
      b.append("&bull; ") //$NON-NLS-1$
          .append(r.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          .append("<br>"); //$NON-NLS-1$
    }
    return b.append("</body></html>").toString(); //$NON-NLS-1$
  }

  private final class SeamModel extends AbstractTableModel {
    private final String[] names =
        {Messages.getString("StitchDialog.seam"), Messages.getString("StitchDialog.method"), // $NON-NLS-1$ //$NON-NLS-2$
         Messages.getString("StitchDialog.status"), Messages.getString("StitchDialog.residual"), // $NON-NLS-1$ //$NON-NLS-2$
         Messages.getString("StitchDialog.uncertainty"), Messages.getString("StitchDialog.notes")}; // $NON-NLS-1$ //$NON-NLS-2$

    @Override
    public int getRowCount() {
      return seams.size();
    }

    @Override
    public int getColumnCount() {
      return names.length;
    }

    @Override
    public String getColumnName(int c) {
      return names[c];
    }

    @Override
    public Object getValueAt(int r, int c) {
      Seam s = seams.get(r);
      return switch (c) {
        // Seam r joins piece r + 1 to piece r + 2, for example "1 to 2".
        case 0 -> "%d to %d".formatted(r + 1, r + 2); //$NON-NLS-1$
        case 1 -> s.method().word;
        case 2 -> s.status().word;
        case 3 -> Double.isNaN(s.rmsMm()) ? "" : String.format(Locale.ROOT, "%.2f mm", s.rmsMm()); //$NON-NLS-1$ //$NON-NLS-2$
        /* Blank when there is no uncertainty figure. */
        case 4 -> Double.isNaN(s.rotationSigmaDeg())
            ? ""
            : String.format(Locale.ROOT, "%.2f deg, %.2f mm", s.rotationSigmaDeg(), s.shiftSigmaMm()); //$NON-NLS-1$
        default -> String.join("; ", s.reasons()); //$NON-NLS-1$
      };
    }
  }
}
