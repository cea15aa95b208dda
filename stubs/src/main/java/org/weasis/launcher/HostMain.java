package org.weasis.launcher;

/** Stand-in for the host program's start (placeholder until the host stand-in is written). */
public class HostMain {
  public static void main(String[] args) {}
}
