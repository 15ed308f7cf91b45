package com.zenrivo.easysquare.cache;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;

import com.zenrivo.easysquare.data.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class ResourceUtils
{
    private static final char UNDERSCORE = '_';

    public static ArrayList<Image> pdf2Webp(String cachePath, PdfRenderer renderer, String fileName)
    {
        // Every page is encoded as WEBP at quality 75.
        return pdf2Image(cachePath, renderer, fileName, 75, Bitmap.CompressFormat.WEBP);
    }

    private static ArrayList<Image> pdf2Image(String cachePath, PdfRenderer renderer, String fileName, int quality, Bitmap.CompressFormat format)
    {
        ArrayList<Image> images = new ArrayList<>();
        int count = renderer.getPageCount();

        for (int i = 0; i < count; i++)
        {
            // mkdirs returns false when the directory already exists, which is the usual case
            // after the first page. Only a log line follows.
            if (!new File(cachePath).mkdirs())
            {
                Timber.v("[] cachePath exists: %s", cachePath);
            }
            // Page files are named fileName_index without an extension. For example, fileName
            // "doc" with two pages gives "doc_0" and "doc_1".
            String filenameImg = fileName + UNDERSCORE + i;
            String resultPath = cachePath + File.separator + filenameImg;
            File fileLocal = new File(resultPath);
            // A page file already on disk is reused without rendering.
            if (!fileLocal.exists())
            {
                boolean written = false;
                try (FileOutputStream fos = new FileOutputStream(resultPath))
                {
                    // The output file is already open here, so a page that fails to render or
                    // compress leaves a file at resultPath, which is deleted below.
                    Bitmap bitmap = generateBitmapFromPdfPage(renderer, i);
                    if (bitmap != null)
                    {
                        written = bitmap.compress(format, quality, fos);
                        bitmap.recycle();
                    }
                    else
                    {
                        Timber.w("Failed imageName %s", filenameImg);
                    }
                }
                catch (Exception e)
                {
                    written = false;
                    Timber.e(e);
                }
                // No empty or partial page file stays, so a later run renders the page again.
                if (!written)
                {
                    fileLocal.delete();
                }
            }
            else
            {
                Timber.v("[] imageName exists: %s", filenameImg);
            }
            // Every page yields an Image pointing at its path, whether rendering succeeded or not.
            Image image = new Image();
            image.setLocalDirtyFilePath(resultPath);
            images.add(image);
        }
        // The renderer is closed here, so callers must not use it afterwards.
        renderer.close();
        return images;
    }

    private static Bitmap generateBitmapFromPdfPage(PdfRenderer pdfRenderer, int pageIndex)
    {
        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
        if (page != null)
        {
            // The bitmap size follows the page size. A 595 × 842 page gives 595 × 842 × 4 =
            // 2,003,960 bytes.
            try
            {
                Bitmap resultBitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // The bitmap is filled white before rendering. Otherwise areas the page leaves
                // undrawn would stay transparent in the output.
                resultBitmap.eraseColor(Color.WHITE);
                page.render(resultBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return resultBitmap;
            }
            finally
            {
                // PdfRenderer allows only one open page at a time, so this page is closed before
                // the next one is opened, also when rendering failed.
                page.close();
            }
        }
        else
        {
            return null;
        }
    }
}
