package com.pribera.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.SwingWorker;

/**
 * Copies the operations file to the file chosen by Save As, in the background, reporting its
 * progress in percent. The result is null on success, or the IOException, which is returned rather
 * than thrown so that get() yields it directly. Live data may still be appended to the source while
 * it is copied, so only the length seen at the start is copied. A cancelled copy deletes the
 * partial file.
 */
class FileCopier extends SwingWorker<IOException, Void> {
    private File _source;
    private File _destination;

    FileCopier(File source, File destination) {
        _source = source;
        _destination = destination;
    }

    @Override
    protected IOException doInBackground() {
        try {
            try (InputStream in = new FileInputStream(_source);
                 OutputStream out = new FileOutputStream(_destination)) {
                long length = _source.length();
                long copied = 0;
                byte[] buffer = new byte[64 * 1024];
                while (copied < length && !isCancelled()) {
                    int count = in.read(buffer, 0, (int) Math.min(buffer.length, length - copied));
                    if (count < 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    copied += count;
                    setProgress((int) (copied * 100 / length));
                }
            }
            if (isCancelled()) {
                _destination.delete();
            }
            return null;
        } catch (IOException ioException) {
            return ioException;                 // Return the exception, do not throw it.
        }
    }
}
