/*
 * Copies one document into the public Downloads folder as a WorkManager job. doWork picks the
 * source from its input data: a local file path wins over a link, and with neither the job fails.
 * fileName then settles the saved name, and save streams the bytes either to a MediaStore
 * Downloads entry on Android 10 and later or to a plain file on older releases. Any IOException on
 * either path ends the work as failure.
 */
package com.zenrivo.easysquare.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenrivo.easysquare.OkSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Saves a document into the user's Downloads: a local file ("KEY_RESOURCE_PATH" with
 * "KEY_FILE_NAME" and "KEY_MIME_TYPE") or the document at "KEY_RESOURCE_URI", fetched with the
 * app's HTTP client so the session cookies apply.
 */
public class DownloadWorker extends Worker {
    /**
     * Used both when the input names no MIME type and to decide whether fileName appends a .pdf
     * extension.
     */
    private static final String DEFAULT_MIME_TYPE = "application/pdf";

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String path = getInputData().getString("KEY_RESOURCE_PATH");
        String link = getInputData().getString("KEY_RESOURCE_URI");
        String mimeType = getInputData().getString("KEY_MIME_TYPE");
        if (mimeType == null) mimeType = DEFAULT_MIME_TYPE;
        try {
            // When both a path and a link are given, the link is ignored.
            if (path != null) {
                String name = getInputData().getString("KEY_FILE_NAME");
                try (InputStream in = new FileInputStream(path)) {
                    // Without KEY_FILE_NAME the file's own name is used, so a path ending in
                    // /report with the default type is saved as report.pdf.
                    save(in, fileName(name != null ? name : new File(path).getName(), mimeType), mimeType);
                }
            } else if (link != null) {
                Request request = new Request.Builder().url(link).build();
                try (Response response = OkSingleton.getInstance().getOkHttpClient().newCall(request).execute()) {
                    // A non-2xx status or a missing body ends the work as failure before anything
                    // is written.
                    if (!response.isSuccessful() || response.body() == null) {
                        Timber.e("download failed with %d", response.code());
                        return Result.failure();
                    }
                    // The link's last path segment names the file, and a link with no path segment
                    // falls back to document. A link ending in /files/plan with the default type
                    // gives plan.pdf.
                    String name = Uri.parse(link).getLastPathSegment();
                    save(response.body().byteStream(), fileName(name != null ? name : "document", mimeType), mimeType);
                }
            } else {
                return Result.failure();
            }
        } catch (IOException e) {
            Timber.e(e);
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Appends .pdf only for the PDF type, and only when the name lacks that ending in any letter
     * case. Plan.PDF stays as it is, plan becomes plan.pdf, and a name with type image/png is
     * never changed.
     */
    private static String fileName(String name, String mimeType) {
        return DEFAULT_MIME_TYPE.equals(mimeType) && !name.toLowerCase().endsWith(".pdf") ? name + ".pdf" : name;
    }

    private void save(InputStream in, String name, String mimeType) throws IOException {
        OutputStream out;
        // From Android 10 (Q) on, the entry is created through MediaStore with a RELATIVE_PATH
        // under Downloads. Older releases write straight into the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the entry. Turning that into an
            // IOException lets doWork report failure.
            if (target == null) throw new IOException("no download entry for " + name);
            out = resolver.openOutputStream(target);
            if (out == null) throw new IOException("cannot write " + target);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            // On this path, an existing file with the same name is overwritten.
            out = new FileOutputStream(new File(dir, name));
        }
        // Only the output stream is closed here. The input stream belongs to the caller, whose try
        // block closes it.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                target.write(buffer, 0, read);
            }
        }
        Timber.d("saved %s to Downloads", name);
    }
}
