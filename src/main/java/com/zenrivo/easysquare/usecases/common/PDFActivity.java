/*
 * Shows a PDF as swipeable page images. If the intent data is a PDF link, it is fetched with
 * OkHttp, with this activity as the callback, and the bytes are written to a randomly named file
 * in the cache folder. Otherwise an "r_path" extra names a local file, which is opened on a new
 * thread. In both cases preparePDF opens the file with PdfRenderer, converts the pages through
 * ResourceUtils.pdf2Webp, then on the UI thread sets a PdfPagerAdapter, jumps to page "p_page" and
 * wires up the download icon. That icon enqueues a DownloadWorker job, asking for storage
 * permission first on older Android. Failures end in fallback text or an error dialog.
 */
package com.zenrivo.easysquare.usecases.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.MainActivity;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.cache.ResourceUtils;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;
import com.zenrivo.easysquare.workers.DownloadWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class PDFActivity extends MainActivity implements Callback {

    private PdfRenderer mPdfRenderer;
    private ViewPager mViewPager;
    private ProgressBar spinner;
    private String mCachePath;
    private ArrayList<Image> mPdfImages;
    private Uri uri;
    private TextView titleText;

    /**
     * Shown in place of the pager when nothing can be displayed and the intent asks for imprint
     * text.
     */
    private TextView fallbackText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        spinner = findViewById(R.id.loading_spinner);
        fallbackText = findViewById(R.id.fallback_imprint_text);
        mViewPager = findViewById(R.id.pdf_pager);
        // Holds the copied PDF and its rendered pages; onDestroy deletes this folder.
        mCachePath = getCacheDir() + FileUtils.DIRECTORY_PDF_ACTIVITY_IMG;

        titleText = findViewById(R.id.pdf_title);


        uri = getIntent().getData();
        setSpinner(true);

        String title = getIntent().getStringExtra("t_title");

        if (title != null && !title.isEmpty()) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // Only data URIs that ESQLinkUtil classifies as pdf links are downloaded. Any other URI,
        // or none, falls back to the "r_path" extra, and with neither the fallback is shown.
        String link = uri != null && ESQLinkUtil.getLinkNavigationType(uri) == ESQLinkUtil.LinkNavigationType.pdf
                ? uri.toString() : null;
        if (link != null) {
            mViewPager.setVisibility(View.VISIBLE);
            fallbackText.setVisibility(View.GONE);
            downloadPdf(link);
        } else {
            String resourcePath = getIntent().getStringExtra("r_path");
            if (resourcePath != null) {
                // Page conversion runs on a new thread; preparePDF posts its final view updates
                // back with runOnUiThread.
                new Thread(() -> preparePDF(resourcePath, null)).start();
            } else {
                showFallBackText();
            }

        }
    }

    /**
     * Receives the string preparePDF was given: the web link for downloads, or the local path when
     * "r_path" is set.
     */
    private void checkPermissions(String uri) {
        // From Android 10 on, saving to Downloads needs no storage permission (and it cannot be
        // granted there).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(PDFActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            PermissionsViewModel permissionsViewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
            ActivityCompat.requestPermissions(PDFActivity.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConstants.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            // One observer per screen, so repeated taps start one download job.
            permissionsViewModel.getPermissions().removeObservers(this);
            permissionsViewModel.getPermissions().observe(this, permissions -> {
                // The observer runs on each change of the permissions list and starts the job only
                // once that list holds the write permission.
                if (permissionsViewModel.getPermissions().getValue().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startDownloadJob(uri);
                }
            });
        } else {
            // permission already granted
            startDownloadJob(uri);
        }
    }

    /**
     * For "r_path", the job gets the local path, a file name taken from "r_name" or else
     * "fieldUUID", and the PDF MIME type; otherwise it gets only the link under KEY_RESOURCE_URI.
     */
    private void startDownloadJob(String uri) {

        Data inputData;

        Intent intent = getIntent();
        if (intent.getStringExtra("r_path") != null) {
            String resourceName = intent.getStringExtra("r_name");

            inputData = new Data.Builder()
                    .putString("KEY_RESOURCE_PATH", uri)
                    .putString("KEY_FILE_NAME", resourceName == null ? intent.getStringExtra("fieldUUID") : resourceName)
                    .putString("KEY_MIME_TYPE", AttachedFile.MimeType.MIME_TYPE_PDF.toString())
                    .build();
        } else {
            inputData = new Data.Builder()
                    .putString("KEY_RESOURCE_URI", uri)
                    .build();
        }

        OneTimeWorkRequest resourceDownloadWorkRequest =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInputData(inputData)
                        .addTag("WRITE_EXTERNAL_STORAGE")
                        .build();
        // Each call enqueues a separate one-time request.
        WorkManager.getInstance().enqueue(resourceDownloadWorkRequest);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Deleting the folder removes the downloaded copy and the rendered page images together.
        if (new File(mCachePath).exists()) {
            FileUtils.deleteRecursive(new File(mCachePath));
        }
    }

    private void setSpinner(boolean on) {
        spinner.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Called from OkHttp's callback thread and from the preparePDF thread, so every view change is
     * posted to the UI thread. The download icon is hidden because there is nothing to save.
     */
    private void onFail() {
        runOnUiThread(() -> {
            findViewById(R.id.download_icon).setVisibility(View.GONE);
            showFallBackText();
            setSpinner(false);
        });
    }

    private void showFallBackText() {

        // With "extra_pdf_impressum" set, a built-in imprint text replaces the PDF; otherwise an
        // error dialog appears whose button finishes the activity.
        if (getIntent().getBooleanExtra("extra_pdf_impressum", false)) {
            mViewPager.setVisibility(View.GONE);
            fallbackText.setText(R.string.default_imprint_text);
            fallbackText.setVisibility(View.VISIBLE);
        } else {
            mViewPager.setVisibility(View.GONE);
            showBasicDialog((dialog, which) -> finish(), getString(R.string.general_error_title));
        }
    }

    private void downloadPdf(String uri){
        if (!uri.startsWith("http")) {
            onFail();
            return;
        }

        Request request = new Request.Builder().url(uri).build();
        // enqueue runs the call asynchronously, and OkHttp then calls onResponse or onFailure on a
        // background thread.
        OkSingleton.getInstance()
                .getOkHttpClient()
                .newCall(request)
                .enqueue(this);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Timber.e("onFailure with %s", e.getMessage());
        onFail();
    }

    private void preparePDF(String uri, @Nullable byte[] pdf) {
        try {
            File tmpFile;

            // The "r_path" extra picks the source: that path is read in place, otherwise the
            // downloaded bytes are written to a new file.
            if (getIntent().getStringExtra("r_path") != null) {
                tmpFile = new File(uri);
            } else {
                // mkdirs returns false when the folder already exists, which is normal after the
                // first PDF, so the result is only logged.
                if (!new File(mCachePath).mkdirs()) {
                    Timber.v("[] cachePath exists: %s", mCachePath);
                }
                // copy file & create
                tmpFile = new File(mCachePath + File.separator + UUID.randomUUID());
                InputStream inputStream = new ByteArrayInputStream(pdf);

                FileUtils.copyInputStreamToFile(inputStream, tmpFile);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_ONLY);
            if (fd != null) {
                mPdfRenderer = new PdfRenderer(fd);
            }

            // The renderer and the file's name go to pdf2Webp, and the image list it returns feeds
            // the pager adapter below.
            mPdfImages = ResourceUtils.pdf2Webp(mCachePath, mPdfRenderer, tmpFile.getName());
            mViewPager.setVisibility(View.VISIBLE);
            fallbackText.setVisibility(View.GONE);
        } catch (Exception e) {
            Timber.e(e);
            onFail();
        }

        runOnUiThread(() -> {

            mViewPager.setAdapter(new PdfPagerAdapter(PDFActivity.this, mPdfImages));
            // "p_page" picks the first page shown, defaulting to 0.
            mViewPager.setCurrentItem(getIntent().getIntExtra("p_page", 0));
            setSpinner(false);

            // Wired only once the pages are ready, so a tap passes on the link or the local path.
            findViewById(R.id.download_icon).setOnClickListener(view -> checkPermissions(uri));
        });
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // A non-2xx status or a missing body goes straight to onFail without reading anything.
        if (!response.isSuccessful() || response.body() == null) {
            Timber.e("onResponse with status %d or empty body", response.code());
            onFail();
            return;
        }

        try {
            // bytes() reads the whole body into memory before handing it on; the catch here covers
            // errors from that read, since preparePDF handles its own.
            preparePDF(uri.toString(), response.body().bytes());
        } catch (Exception e) {
            Timber.e(e);
            onFail();
        }
    }
}
