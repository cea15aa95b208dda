package com.telrovik.viewer.stitching;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import javax.swing.JPanel;

/**
 * Shows one image scaled to fit and centred, with an optional overlay drawn in
 * image coordinates; reports presses and drags in image pixels.
 */
final class ImagePanel extends JPanel {

    @FunctionalInterface
    interface Overlay {
        /**
         * g is translated so (0, 0) is the image's top-left on screen; multiply image pixel
         * coordinates by scale.
         */
        void paint(Graphics2D g, double scale);
    }

    private BufferedImage image;
    private Overlay overlay;
    private double scale = 1;
    private int ox, oy;
    private BiConsumer<Double, Double> onDrag;
    private IntConsumer onWheel;
    private int lastX, lastY;

    /// @param onClick image coordinates of a press; may be null.
    ImagePanel(BiConsumer<Double, Double> onClick) {
        setBackground(Color.BLACK);
        setPreferredSize(new Dimension(360, 240));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Recording the press position makes the first drag delta start from the press.
                lastX = e.getX();
                lastY = e.getY();
                if (image != null && onClick != null) {
                    // Panel to image pixels using the last painted scale and offsets (1 and 0
                    // before the first paint). Presses in the black margin give coordinates
                    // outside the image.
                    onClick.accept((e.getX() - ox) / scale, (e.getY() - oy) / scale);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (image != null && onDrag != null) {
                    // With scale 0.5, 10 panel pixels of movement report 20 image pixels.
                    onDrag.accept((e.getX() - lastX) / scale, (e.getY() - lastY) / scale);
                }
                lastX = e.getX();
                lastY = e.getY();
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // only shift+wheel is reported; a bare wheel is left alone
                if (image != null && onWheel != null && e.getWheelRotation() != 0 && e.isShiftDown()) {
                    onWheel.accept(e.getWheelRotation());
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }

    /// Receives the movement since the previous mouse event, in image pixels.
    void setOnDrag(BiConsumer<Double, Double> onDrag) {
        this.onDrag = onDrag;
    }

    /// Wheel rotation units (negative = away from the user, i.e. up).
    void setOnWheel(IntConsumer onWheel) {
        this.onWheel = onWheel;
    }

    void setImage(BufferedImage image, Overlay overlay) {
        this.image = image;
        this.overlay = overlay;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        // Fits while keeping the aspect ratio. An 800 x 400 image in a 360 x 240 panel gives scale
        // 0.45, 360 x 180 on screen and oy = 30.
        scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
        int w = (int) Math.round(image.getWidth() * scale);
        int h = (int) Math.round(image.getHeight() * scale);
        ox = (getWidth() - w) / 2;
        oy = (getHeight() - h) / 2;
        // A copy keeps the translate and hints from leaking into later painting of this component.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, ox, oy, w, h, null);
        if (overlay != null) {
            g2.translate(ox, oy);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            overlay.paint(g2, scale);
        }
        g2.dispose();
    }

    /// Grid values in [0, 1] as RGB gray; NaN shows black.
    static BufferedImage gray(float[] v, int w, int h) {
        return gray(v, w, h, 0);
    }

    /// As [#gray] but unavailable pixels show in a dark blue tint (#101830)
    /// instead of black.
    static BufferedImage grayMarked(float[] v, int w, int h) {
        return gray(v, w, h, 0x101830);
    }

    private static BufferedImage gray(float[] v, int w, int h, int nanRgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < v.length; i++) {
            float f = v[i];
            int rgb;
            if (Float.isNaN(f)) {
                rgb = nanRgb;
            } else {
                // The cast truncates, so only 1.0 reaches 255; values outside [0, 1] are clamped.
                int g = (int) Math.max(0, Math.min(255, f * 255));
                rgb = (g << 16) | (g << 8) | g;
            }
            // v is read row-major with width w, so it must hold w * h values.
            img.setRGB(i % w, i / w, rgb);
        }
        return img;
    }
}
