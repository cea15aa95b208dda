package com.telrovik.viewer.templating;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Shared DICOM-file utilities.
 */
final class XrayFile {

    private XrayFile() {}

    /**
     * Add a File Meta Information group to {@code file} in place, if absent,
     * derived from the dataset and its transfer syntax. A no-op when the file
     * already carries meta-info.
     *
     * <p>The rewritten file is first written to a temporary file in the same
     * directory, which then replaces the original.
     */
    static void withFileMeta(Path file) throws IOException {
        final Attributes ds;
        final String ts;
        try (DicomInputStream dis = new DicomInputStream(file.toFile())) {
            if (dis.readFileMetaInformation() != null) {
                return;                       // already a proper part-10 file
            }
            // The detected transfer syntax goes into the new meta group so it matches how the
            // dataset is encoded.
            ts = dis.getTransferSyntax();
            ds = dis.readDataset();
        }
        // Same directory keeps the move on one file system; the original is replaced only after
        // the copy is fully written and closed.
        Path tmp = Files.createTempFile(file.getParent(), "meta-", ".dcm");
        try (DicomOutputStream dos = new DicomOutputStream(tmp.toFile())) {
            dos.writeDataset(ds.createFileMetaInformation(ts), ds);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
