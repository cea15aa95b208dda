package org.weasis.dicom.explorer.library;

import java.nio.file.Path;

/** Stand-in for the host's stored library instance: its series and SOP UIDs and its file. */
public record StoredInstance(String seriesUid, String sopUid, Path file) {}
