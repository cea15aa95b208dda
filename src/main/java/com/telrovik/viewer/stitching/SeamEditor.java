/*
 * Edits one seam between an upper and a lower piece in a modal dialog. Every change, whether
 * fitted, matched, refined or moved, ends in setSeam(Seam). That method recomputes both crop boxes
 * from the overlap, rewrites the status text, redraws the aligned band and the two point crops,
 * and restarts a debounce timer for the whole-assembly preview. Moves from keys, drag and wheel go
 * through move, which builds a new rigid transform and judges it against the anchor, the unmoved
 * match. Matches, anchors and previews run in SwingWorkers, and generation counters drop results
 * that are stale or arrive after dispose; Apply stores the recipe and seam for result().
 */
package com.telrovik.viewer.stitching;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * One seam's correction dialog. The preview compares the two images in their overlap
 * (checkerboard, difference or flicker); the seam can be moved by dragging, the wheel or
 * the keys, fitted to hand-picked point pairs, or matched again automatically. The whole
 * assembly alongside is redrawn after each change.
 */
final class SeamEditor extends JDialog {

	/**
	 * Sampling step, in piece units per rendered pixel, for every image built here; drag offsets
	 * and click positions are multiplied by it to get back to piece coordinates.
	 */
	private static final double GRID = 1;
	/**
	 * Extra strip shown beyond the overlap, above it in the upper crop and below it in the lower
	 * crop.
	 */
	private static final double MARGIN_MM = 20;
	/**
	 * Checkerboard cell size; it is rounded to a whole pixel count, which equals these units only
	 * while GRID is 1.
	 */
	private static final double CHECK_MM = 10;
	/**
	 * Marks upper points, the pairs that drove the seam, and non-failed seam lines in the whole
	 * view; LOWER marks lower points.
	 */
	private static final Color UPPER = new Color(0xA8FF30);
	private static final Color LOWER = new Color(0xFF8A30);
	/** Delay after the last change before the whole assembly is drawn again. */
	private static final int WHOLE_DELAY_MS = 250;

	/**
	 * Zero-based seam number: the title shows index + 1, and the whole view draws this seam's line
	 * thicker.
	 */
	private final Piece upper;
	private final Piece lower;
	private final int index;
	/**
	 * Builds the full stitch for a candidate seam; when null, the whole view is left out and never
	 * rendered.
	 */
	private final Function<Seam, Stitch> whole;

	/** The seam being edited. */
	private Seam seam;

	/** How the shown seam was made, and the unmoved match that further moves are judged against. */
	private SeamRecipe recipe;
	/**
	 * Null while findAnchor is still running, and move refuses to act until it is set;
	 * anchorGeneration is bumped by each anchor request, each unmoved setSeam and dispose, so a
	 * late anchor result is dropped.
	 */
	private Seam anchor;
	private int anchorGeneration;

	/**
	 * Stays null unless Apply is pressed, so Cancel or closing the window yields an empty
	 * result().
	 */
	private SeamRecipe.Made result;

	/**
	 * Each pair is built as lower point then upper point (fx, fy, tx, ty); pendingUpper holds an
	 * upper click still waiting for its lower partner.
	 */
	private final List<Rigid.Pair> pairs = new ArrayList<>();
	private double[] pendingUpper;

	// The overlap band with both images laid over each other as the seam places them.
	private final ImagePanel aligned = new ImagePanel(null);

	private final ImagePanel wholeView = new ImagePanel(null);

	/**
	 * Made non-repeating in the constructor and restarted on each change, so a burst of moves
	 * within 250 ms triggers a single whole render.
	 */
	private final Timer wholeTimer = new Timer(WHOLE_DELAY_MS, e -> renderWhole());
	/**
	 * Bumped by each whole render and by dispose; a worker whose number no longer matches discards
	 * its image.
	 */
	private int wholeGeneration;

	/**
	 * Clicks on the two crops are handled only while the pick toggle is on.
	 */
	private final ImagePanel upperView = new ImagePanel(this::clickUpper);
	private final ImagePanel lowerView = new ImagePanel(this::clickLower);
	private final JRadioButton checker = new JRadioButton(Messages.getString("SeamEditor.checker"), true);
	private final JRadioButton flicker = new JRadioButton(Messages.getString("SeamEditor.flicker"));
	private boolean flickerUpper;
	/**
	 * Every 500 ms flips which image the flicker mode shows and redraws the band; renderAligned
	 * starts and stops it.
	 */
	private final Timer flickerTimer = new Timer(500, e -> {
		flickerUpper = !flickerUpper;
		renderAligned();
	});
	private final JToggleButton pick = new JToggleButton(Messages.getString("SeamEditor.pick"));
	private final JTextArea status = new JTextArea(4, 60);
	private final JLabel pairCount = new JLabel();

	/** The crop shown from the upper piece, in its coordinates. */
	private double[] upperBox;
	/** The crop shown from the lower piece, in its coordinates. */
	private double[] lowerBox;

	/**
	 * made is the seam as handed in with its recipe; automatic is the base recipe that fit, auto
	 * and refine derive from; band is used only by refine.
	 */
	SeamEditor(Window owner, int index, Piece upper, Piece lower, SeamRecipe.Made made, SeamMatcher.Band band,
			SeamRecipe automatic, Function<Seam, Stitch> whole) {
		super(owner, Messages.getString("SeamEditor.title").formatted(index + 1), Dialog.ModalityType.APPLICATION_MODAL);
		this.upper = upper;
		this.lower = lower;
		this.index = index;
		this.whole = whole;
		Seam seam = made.seam();
		this.seam = seam;
		recipe = made.recipe();
		// A moved seam's anchor is computed in the background and stays null meanwhile; an unmoved
		// or failed seam serves as its own anchor.
		if (recipe.movedTo() != null && seam.status() != Seam.Status.FAILED) {
			findAnchor(recipe);
		} else {
			anchor = seam;
		}
		wholeTimer.setRepeats(false);
		// A manually fitted seam preloads its pairs so they can be extended and fitted again.
		if (seam.method() == Seam.Method.MANUAL) {
			pairs.addAll(seam.pairs());
		}

		JTextArea help = text(Messages.getString("SeamEditor.help"), 3);

		JRadioButton diff = new JRadioButton(Messages.getString("SeamEditor.difference"));
		ButtonGroup mode = new ButtonGroup();
		mode.add(checker);
		mode.add(diff);
		mode.add(flicker);
		checker.addActionListener(e -> renderAligned());
		diff.addActionListener(e -> renderAligned());
		flicker.addActionListener(e -> renderAligned());

		JButton clear = new JButton(Messages.getString("SeamEditor.clear"));
		clear.addActionListener(e -> {
			pairs.clear();
			pendingUpper = null;
			renderPairs();
		});

		JButton fit = new JButton(Messages.getString("SeamEditor.fit"));
		fit.addActionListener(e -> {
			// With no pairs the button does nothing; the fit runs on the event thread, and an
			// unmoved fitted recipe becomes the new anchor through setSeam(how, s).
			if (!pairs.isEmpty()) {
				SeamRecipe fitted = automatic.fitTo(pairs);
				setSeam(fitted, fitted.compute(upper.match(), lower.match()));
			}
		});

		JButton auto = new JButton(Messages.getString("SeamEditor.auto"));
		auto.addActionListener(e -> {
			// Disabled until done, so only one automatic match runs at a time; done returns early
			// if the dialog was disposed meanwhile, and get() failures show the wrapped cause.
			auto.setEnabled(false);
			SeamRecipe matched = automatic;
			new SwingWorker<Seam, Void>() {
				@Override
				protected Seam doInBackground() {
					return matched.compute(upper.match(), lower.match());
				}

				@Override
				protected void done() {
					auto.setEnabled(true);
					if (!isDisplayable()) {
						return;
					}
					try {
						setSeam(matched, get());
					} catch (Exception ex) {
						status.setText(String.valueOf(ex.getCause() == null ? ex : ex.getCause()));
					}
				}
			}.execute();
		});

		JButton refine = new JButton(Messages.getString("SeamEditor.refine"));
		refine.setToolTipText(Messages.getString("SeamEditor.refineTip"));
		refine.addActionListener(e -> {
			refine.setEnabled(false);
			// Starts from the seam shown now (this.seam), not the constructor's original seam.
			SeamRecipe refined = automatic.refineFrom(band, this.seam.transform());
			new SwingWorker<Seam, Void>() {
				@Override
				protected Seam doInBackground() {
					return refined.compute(upper.match(), lower.match());
				}

				@Override
				protected void done() {
					refine.setEnabled(true);
					if (!isDisplayable()) {
						return;
					}
					try {
						setSeam(refined, get());
					} catch (Exception ex) {
						status.setText(String.valueOf(ex.getCause() == null ? ex : ex.getCause()));
					}
				}
			}.execute();
		});

		// A drag shifts the seam; each wheel notch turns it by 0.1 degree about the overlap
		// centre.
		aligned.setOnDrag((dx, dy) -> move(dx * GRID, dy * GRID, 0));
		aligned.setOnWheel(notches -> move(0, 0, 0.1 * notches));
		aligned.setToolTipText(Messages.getString("SeamEditor.dragTip"));

		JButton apply = new JButton(Messages.getString("SeamEditor.apply"));
		apply.addActionListener(e -> {
			result = new SeamRecipe.Made(recipe, this.seam);
			dispose();
		});
		JButton cancel = new JButton(Messages.getString("StitchDialog.cancel"));
		cancel.addActionListener(e -> dispose());

		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(checker);
		tools.add(diff);
		tools.add(flicker);
		tools.add(pick);
		tools.add(clear);
		tools.add(fit);
		tools.add(auto);
		tools.add(refine);
		tools.add(pairCount);

		JPanel views = new JPanel(new GridLayout(1, 2, 6, 0));
		views.add(titled(upperView, Messages.getString("SeamEditor.upper")));
		views.add(titled(lowerView, Messages.getString("SeamEditor.lower")));

		aligned.setPreferredSize(new Dimension(720, 260));
		upperView.setPreferredSize(new Dimension(360, 220));
		lowerView.setPreferredSize(new Dimension(360, 220));

		JPanel centre = new JPanel(new BorderLayout(0, 6));
		centre.add(aligned, BorderLayout.CENTER);
		centre.add(views, BorderLayout.SOUTH);

		JPanel middle = new JPanel(new BorderLayout(6, 0));
		middle.add(centre, BorderLayout.CENTER);
		if (whole != null) {
			wholeView.setPreferredSize(new Dimension(300, 480));
			wholeView.setToolTipText(Messages.getString("SeamEditor.wholeTip"));
			middle.add(titled(wholeView, Messages.getString("SeamEditor.whole")), BorderLayout.EAST);
		}

		status.setEditable(false);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(new JScrollPane(status), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(apply);
		bottom.add(buttons, BorderLayout.SOUTH);

		JPanel north = new JPanel(new BorderLayout());
		north.add(help, BorderLayout.NORTH);
		north.add(tools, BorderLayout.SOUTH);

		JPanel root = new JPanel(new BorderLayout(0, 6));
		root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		root.add(north, BorderLayout.NORTH);
		root.add(middle, BorderLayout.CENTER);
		root.add(bottom, BorderLayout.SOUTH);
		setContentPane(root);
		bindKeys(root);

		// Must run before anything is drawn, because it fills upperBox and lowerBox; the
		// one-argument form leaves recipe and anchor as set above.
		setSeam(seam);
		pack();
		Rectangle screen = (owner != null ? owner.getGraphicsConfiguration() : getGraphicsConfiguration()).getBounds();
		// The dialog takes at least 90 percent of the owner's screen, or its packed size if that
		// is larger.
		setSize(Math.max(getWidth(), (int) (screen.width * 0.9)), Math.max(getHeight(), (int) (screen.height * 0.9)));
		setLocationRelativeTo(owner);
	}

	@Override
	public void dispose() {
		// Stopping the timers and bumping both generations makes pending whole and anchor workers
		// ignore their results once the dialog is gone.
		flickerTimer.stop();
		wholeTimer.stop();
		wholeGeneration++;
		anchorGeneration++;
		super.dispose();
	}

	boolean anchorKnown() {
		return anchor != null;
	}

	Optional<SeamRecipe.Made> result() {
		return Optional.ofNullable(result);
	}

	/**
	 * An unmoved recipe is itself a match, so its seam becomes the anchor, and the generation bump
	 * cancels any pending findAnchor that would overwrite it; a moved recipe keeps the existing
	 * anchor.
	 */
	private void setSeam(SeamRecipe how, Seam s) {
		recipe = how;
		if (how.movedTo() == null) {
			anchor = s;
			anchorGeneration++;
		}
		setSeam(s);
	}

	/**
	 * Computes, in the background, the unmoved match this seam was moved off, so that
	 * further moves can be judged against it.
	 */
	private void findAnchor(SeamRecipe moved) {
		int generation = ++anchorGeneration;
		SeamRecipe match = moved.moved(null);
		new SwingWorker<Seam, Void>() {
			@Override
			protected Seam doInBackground() {
				return match.compute(upper.match(), lower.match());
			}

			@Override
			protected void done() {
				// Skips the result if a newer anchor was set or requested, or the dialog was
				// closed.
				if (generation != anchorGeneration || !isDisplayable()) {
					return;
				}
				// The seam shown when the worker finishes; the user may have replaced it meanwhile
				// by fitting or matching.
				Seam shown = seam;
				try {
					anchor = get();
				} catch (Exception ex) {
					// On failure the anchor becomes a failed seam carrying the explanation, so it
					// is no longer null; the shown seam stays as it was.
					anchor = Seam.failed(shown.transform(), shown.method(), List.of(
							"the match this seam was moved from could not be made again, so a further move "
									+ "cannot be measured against it: press Refine automatically from here, or "
									+ "Automatic match again"));
					return;
				}
				// Judge the moved position against the anchor; show that verdict if it fails.
				Seam judged = adjusted(anchor, recipe.movedTo());
				// The judged seam replaces the shown one only when it newly fails; otherwise the
				// shown seam is set again, which redraws it.
				if (judged.status() == Seam.Status.FAILED && shown.status() != Seam.Status.FAILED) {
					setSeam(judged);
				} else {
					setSeam(shown);
				}
			}
		}.execute();
	}

	/** The seam {@code from}, moved to {@code to} and judged against its own reference. */
	private Seam adjusted(Seam from, Rigid to) {
		// The reference comes from the anchor's own transform and pairs, so every move is measured
		// against the same match instead of compounding on earlier moves.
		double[] ref = SeamRecipe.reference(upper.match(), lower.match(), from.transform(), from.pairs());
		return from.adjusted(to, ref[0], ref[1]);
	}

	private void setSeam(Seam s) {
		seam = s;
		// The overlap box is in upper coordinates as {left, top, right, bottom}, the same layout
		// used for upperBox and lowerBox.
		double[] box = SeamMatcher.overlap(upper.widthMm(), upper.heightMm(), s.transform(), lower.match());
		// The upper crop starts a margin above the overlap.
		double top = Math.max(0, box[1] - MARGIN_MM);
		upperBox = new double[] { 0, top, upper.widthMm(), upper.heightMm() };

		// The lower crop reaches a margin below the overlap, mapped into lower coordinates.
		double[] a = s.transform().inverse().apply(0, box[1]);
		double[] b = s.transform().inverse().apply(0, box[3]);
		double lowBottom = Math.min(lower.heightMm(), Math.max(a[1], b[1]) + MARGIN_MM);
		lowerBox = new double[] { 0, 0, lower.widthMm(), Math.max(lowBottom, MARGIN_MM) };

		status.setText(s.summary() + "\n" + String.join("\n", s.reasons()));
		status.setCaretPosition(0);

		renderAligned();
		renderPairs();
		if (whole != null) {
			// Restarting, rather than starting, postpones the whole render until changes stop for
			// WHOLE_DELAY_MS.
			wholeTimer.restart();
		}
	}

	private void renderWhole() {
		// Takes the seam at the moment the timer fires, so the background work is unaffected by
		// later edits.
		Seam s = seam;
		int generation = ++wholeGeneration;
		new SwingWorker<Object[], Void>() {
			@Override
			protected Object[] doInBackground() {
				Stitch stitch = whole.apply(s);
				Gray g = new Compositor(stitch).preview(2, false).normalized();
				double[] b = stitch.bounds();
				double[] ys = new double[stitch.seams.size()];
				boolean[] failed = new boolean[ys.length];
				for (int i = 0; i < ys.length; i++) {
					// Seam positions are turned into preview pixel rows: offset from the stitch's
					// top bound, divided by the preview's mm per pixel.
					ys[i] = (stitch.seamY(i) - b[1]) / g.mm();
					failed[i] = stitch.seams.get(i).status() == Seam.Status.FAILED;
				}
				return new Object[] { ImagePanel.gray(g.data(), g.width(), g.height()), ys, failed };
			}

			@Override
			protected void done() {
				if (generation != wholeGeneration) {
					return;
				}
				try {
					Object[] r = get();
					BufferedImage img = (BufferedImage) r[0];
					double[] ys = (double[]) r[1];
					boolean[] failed = (boolean[]) r[2];
					// The overlay draws each seam as a dashed line across the preview, red if it
					// failed, two pixels wide for the seam being edited.
					wholeView.setImage(img, (g, scale) -> {
						for (int i = 0; i < ys.length; i++) {
							g.setColor(failed[i] ? Color.RED : UPPER);
							g.setStroke(new BasicStroke(i == index ? 2 : 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
									1, new float[] { 6, 4 }, 0));
							double y = ys[i] * scale;
							g.draw(new Line2D.Double(0, y, img.getWidth() * scale, y));
						}
					});
				} catch (Exception ex) {
					// Appends rather than replaces, so the seam's own summary stays visible above
					// the error.
					status.append("\n" + String.valueOf(ex.getCause() == null ? ex : ex.getCause()));
				}
			}
		}.execute();
	}

	/**
	 * The overlap band as the two images sit when stitched with this seam, shown as a
	 * checkerboard, a flicker between the two, or their difference.
	 */
	private void renderAligned() {
		Gray u = upper.match().fine();
		Gray l = lower.match().fine();
		Rigid toLower = seam.transform().inverse();
		// The band is as wide as the upper piece and runs from the upper crop's top down to
		// whichever comes first: the upper bottom plus margin, or the lower crop's bottom mapped
		// into upper coordinates. Example: top 110, upper bottom 300, mapped lower bottom 200
		// gives min(320, 200) minus 110, so 90 rows.
		int w = (int) Math.ceil((upperBox[2] - upperBox[0]) / GRID);
		int h = (int) Math.ceil((Math.min(upperBox[3] + MARGIN_MM, seam.transform().apply(0, lowerBox[3])[1]) - upperBox[1]) / GRID);
		// At least one row, even when the lower crop maps above the upper crop's top.
		h = Math.max(1, h);
		float[] v = new float[w * h];

		boolean check = checker.isSelected();
		boolean flick = flicker.isSelected();
		// Keeps the flicker timer in step with the selected mode; the timer itself calls back into
		// this method.
		if (flick != flickerTimer.isRunning()) {
			if (flick) {
				flickerTimer.start();
			} else {
				flickerTimer.stop();
			}
		}
		int cell = (int) Math.round(CHECK_MM);
		for (int y = 0; y < h; y++) {
			// Samples at pixel centres, in upper coordinates; toLower maps each sample point into
			// the lower piece.
			double py = upperBox[1] + (y + 0.5) * GRID;
			for (int x = 0; x < w; x++) {
				double px = upperBox[0] + (x + 0.5) * GRID;
				float a = u.sample(px, py);
				double[] q = toLower.apply(px, py);
				float b = l.sample(q[0], q[1]);
				if (check || flick) {
					// Alternate the two sources cell by cell, or over time when flickering;
					// where the chosen source has no data the other one is shown.
					boolean useUpper = flick ? flickerUpper : (((x / cell + y / cell) & 1) == 0);
					float pickV = useUpper ? a : b;
					v[y * w + x] = !Float.isNaN(pickV) ? pickV : (useUpper ? b : a);
				} else {
					// Absolute difference, amplified threefold and clipped.
					v[y * w + x] = !Float.isNaN(a) && !Float.isNaN(b) ? Math.min(1, 3 * Math.abs(a - b)) : Float.NaN;
				}
			}
		}
		// Circles mark the pairs that produced the current seam, in upper coordinates; these can
		// differ from the pairs being picked.
		List<Rigid.Pair> drove = seam.pairs();
		aligned.setImage(ImagePanel.grayMarked(v, w, h), drove.isEmpty() ? null : (g, s) -> {
			g.setColor(UPPER);
			g.setStroke(new BasicStroke(1.5f));
			for (Rigid.Pair p : drove) {
				double x = (p.tx() - upperBox[0]) / GRID * s;
				double y = (p.ty() - upperBox[1]) / GRID * s;
				g.draw(new Ellipse2D.Double(x - 4, y - 4, 8, 8));
			}
		});
	}

	/** Redraws both crops with the picked point pairs, and the pair count. */
	private void renderPairs() {
		upperView.setImage(crop(upper.match().fine(), upperBox), (g, s) -> drawPoints(g, s, true));
		lowerView.setImage(crop(lower.match().fine(), lowerBox), (g, s) -> drawPoints(g, s, false));
		pairCount.setText(Messages.getString("SeamEditor.pairs").formatted(pairs.size()));
	}

	private static BufferedImage crop(Gray g, double[] box) {
		// Each dimension is at least one pixel, so an empty box still yields an image.
		int w = Math.max(1, (int) Math.ceil((box[2] - box[0]) / GRID));
		int h = Math.max(1, (int) Math.ceil((box[3] - box[1]) / GRID));
		float[] v = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				v[y * w + x] = g.sample(box[0] + (x + 0.5) * GRID, box[1] + (y + 0.5) * GRID);
			}
		}
		return ImagePanel.gray(v, w, h);
	}

	private void drawPoints(Graphics2D g, double scale, boolean inUpper) {
		double[] box = inUpper ? upperBox : lowerBox;
		g.setStroke(new BasicStroke(2));
		// Pairs are numbered from 1 in list order, so matching numbers appear in both crops; a
		// pending upper point gets the next number and is drawn in white.
		int n = 1;
		for (Rigid.Pair p : pairs) {
			double x = inUpper ? p.tx() : p.fx();
			double y = inUpper ? p.ty() : p.fy();
			mark(g, (x - box[0]) / GRID * scale, (y - box[1]) / GRID * scale, inUpper ? UPPER : LOWER, n++);
		}
		if (inUpper && pendingUpper != null) {
			mark(g, (pendingUpper[0] - box[0]) / GRID * scale, (pendingUpper[1] - box[1]) / GRID * scale, Color.WHITE, n);
		}
	}

	private static void mark(Graphics2D g, double x, double y, Color c, int n) {
		g.setColor(c);
		g.draw(new Ellipse2D.Double(x - 6, y - 6, 12, 12));
		g.drawString(Integer.toString(n), (float) x + 8, (float) y - 8);
	}

	private void clickUpper(double px, double py) {
		if (pick.isSelected()) {
			// Converts the click from crop pixels back to upper coordinates; clicking again
			// replaces the pending point.
			pendingUpper = new double[] { upperBox[0] + px * GRID, upperBox[1] + py * GRID };
			renderPairs();
		}
	}

	private void clickLower(double px, double py) {
		// A lower click with no pending upper point is ignored; a completed pair is stored lower
		// point first.
		if (pick.isSelected() && pendingUpper != null) {
			pairs.add(new Rigid.Pair(lowerBox[0] + px * GRID, lowerBox[1] + py * GRID, pendingUpper[0], pendingUpper[1]));
			pendingUpper = null;
			renderPairs();
		}
	}

	/**
	 * Shifts the seam by (dx, dy) and turns it by the given degrees about the centre of
	 * the overlap; the new position is judged against the anchor. Refused while the
	 * anchor is still being computed.
	 */
	private void move(double dx, double dy, double degrees) {
		// Without an anchor a move could not be judged, so it is refused and the status explains
		// why.
		if (anchor == null) {
			status.setText("Checking where the match put this seam; it can be moved in a moment.\n"
					+ seam.summary());
			return;
		}
		double[] box = SeamMatcher.overlap(upper.widthMm(), upper.heightMm(), seam.transform(), lower.match());
		double cx = (box[0] + box[2]) / 2;
		double cy = (box[1] + box[3]) / 2;
		// The rotation is wrapped between shifts to and from the overlap centre (cx, cy), so the
		// turn pivots there.
		Rigid turn = Rigid.shift(cx, cy).after(new Rigid(Math.toRadians(degrees), 0, 0)).after(Rigid.shift(-cx, -cy));
		// The shift and turn are stacked onto the current transform; the recipe records the move
		// and the seam is judged against the anchor.
		Rigid to = Rigid.shift(dx, dy).after(turn).after(seam.transform());
		setSeam(recipe.moved(to), adjusted(anchor, to));
	}

	private void bindKeys(JComponent root) {
		// Arrows move by 0.1, or by 1 with Shift; the bracket keys turn by 0.1 degree. The
		// bindings act whichever component in the window has focus.
		key(root, KeyEvent.VK_LEFT, 0, "left", () -> move(-0.1, 0, 0));
		key(root, KeyEvent.VK_RIGHT, 0, "right", () -> move(0.1, 0, 0));
		key(root, KeyEvent.VK_UP, 0, "up", () -> move(0, -0.1, 0));
		key(root, KeyEvent.VK_DOWN, 0, "down", () -> move(0, 0.1, 0));
		key(root, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK, "left1", () -> move(-1, 0, 0));
		key(root, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, "right1", () -> move(1, 0, 0));
		key(root, KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK, "up1", () -> move(0, -1, 0));
		key(root, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK, "down1", () -> move(0, 1, 0));
		key(root, KeyEvent.VK_OPEN_BRACKET, 0, "turnLeft", () -> move(0, 0, -0.1));
		key(root, KeyEvent.VK_CLOSE_BRACKET, 0, "turnRight", () -> move(0, 0, 0.1));
	}

	private static void key(JComponent c, int code, int mods, String name, Runnable r) {
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(code, mods), name);
		c.getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				r.run();
			}
		});
	}

	private static JPanel titled(JComponent c, String title) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.add(c);
		return p;
	}

	/**
	 * A read-only, word-wrapped area without background or border, so it reads like a multi-line
	 * label.
	 */
	static JTextArea text(String s, int rows) {
		JTextArea t = new JTextArea(s, rows, 60);
		t.setEditable(false);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setOpaque(false);
		t.setBorder(null);
		return t;
	}
}
