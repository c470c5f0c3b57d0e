// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage): an object path; the object is a file under the app's files dir.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /** pathString may hold several segments ("a/b/c.jpg"); empty segments are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(segment);
            }
        }
        return new StorageReference(bucket, sb.toString());
    }

    public UploadTask putBytes(final byte[] bytes) {
        return new UploadTask(completed(new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() throws Exception {
                write(new ByteArrayInputStream(bytes));
                return new UploadTask.TaskSnapshot();
            }
        }));
    }

    /** uri is a file: or content: URI, read through the app's ContentResolver. */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(completed(new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() throws Exception {
                write(StandInContext.get().getContentResolver().openInputStream(uri));
                return new UploadTask.TaskSnapshot();
            }
        }));
    }

    /** Fails when the object is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        return completed(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                File file = existingFile();
                if (file.length() > maxDownloadSizeBytes) {
                    throw new StorageException(StorageException.ERROR_UNKNOWN,
                            "the maximum allowed buffer size was exceeded.", null);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(new FileInputStream(file), out);
                return out.toByteArray();
            }
        });
    }

    /** Copies the object to destinationFile, creating its folder if needed. */
    public FileDownloadTask getFile(final File destinationFile) {
        return new FileDownloadTask(completed(new Callable<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot call() throws Exception {
                File file = existingFile();
                destinationFile.getParentFile().mkdirs();
                copy(new FileInputStream(file), new FileOutputStream(destinationFile));
                return new FileDownloadTask.TaskSnapshot();
            }
        }));
    }

    /** A file: URI of the stored object, which Picasso and Glide can load. */
    public Task<Uri> getDownloadUrl() {
        return completed(new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                return Uri.fromFile(existingFile());
            }
        });
    }

    /**
     * Runs the (local, quick) file work at once; the task gets its result, or the exception it
     * threw as a StorageException. Listeners are still called on the main thread, as Task does.
     */
    private static <T> Task<T> completed(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            source.setResult(work.call());
        } catch (StorageException e) {
            source.setException(e);
        } catch (Exception e) {
            source.setException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage(), e));
        }
        return source.getTask();
    }

    private File file() {
        return new File(new File(StandInContext.storageRoot(), bucket), path);
    }

    private File existingFile() throws StorageException {
        File file = file();
        if (!file.isFile()) {
            throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                    "Object does not exist at location.", null);
        }
        return file;
    }

    /** Writes the whole stream to a temporary file, then puts it in place. */
    private void write(InputStream in) throws IOException {
        File file = file();
        File temp = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        copy(in, new FileOutputStream(temp));
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot store " + file);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** "gs://<bucket>/<path>", also the Glide cache key. */
    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
