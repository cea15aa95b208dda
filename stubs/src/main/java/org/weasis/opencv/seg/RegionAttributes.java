/*
 * Keeps one segment's settings in plain mutable fields with no checks on setters; a new segment
 * starts fully opaque, filled and visible.
 */
package org.weasis.opencv.seg;

import java.awt.Color;

/**
 * Stand-in for the host's segment attributes: the id, name, colour, description, opacity and
 * visibility of one segment of a segmentation.
 */
public class RegionAttributes {

  private final int id;
  private String label;
  private String description;
  private Color color;
  private float interiorOpacity = 1.0f;
  private boolean filled = true;
  private boolean visible = true;

  public RegionAttributes(int id, String label, Color color) {
    this.id = id;
    this.label = label;
    this.color = color;
  }

  public int getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public float getInteriorOpacity() {
    return interiorOpacity;
  }

  public void setInteriorOpacity(float interiorOpacity) {
    this.interiorOpacity = interiorOpacity;
  }

  public boolean isFilled() {
    return filled;
  }

  public void setFilled(boolean filled) {
    this.filled = filled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
