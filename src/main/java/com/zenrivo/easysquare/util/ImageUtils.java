package com.zenrivo.easysquare.util;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Loads the images of form fields (a local file not yet uploaded, or a server resource through the
 * ResourceManager and its cache), scales captured photos down and saves images to the gallery.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * @return a new, not yet existing file for the camera app to write a photo into
     */
    public static File createCapturedImageFile() {
        return FileUtils.getNewLocalImageFilePath(EasysquareApplication.getInstance());
    }

    /**
     * Replaces the photo at the path by a JPEG no larger than the quality allows, with the time
     * stamp drawn into its lower left corner when one is given.
     */
    public static void replaceBitmapAtImagePathWithScaleDownVersion(String path, ImageField.ImageQuality quality, String timestampText) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("No image at " + path);
        }
        int maxSide = maxSideForQuality(quality);
        if (maxSide > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSide) {
            bitmap = getScaledBitmap(bitmap, maxSide * bitmap.getWidth() / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        }
        if (timestampText != null) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.YELLOW);
            paint.setTextSize(Math.max(12, bitmap.getHeight() / 25f));
            new Canvas(bitmap).drawText(timestampText, paint.getTextSize() / 2, bitmap.getHeight() - paint.getTextSize() / 2, paint);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static int maxSideForQuality(ImageField.ImageQuality quality) {
        if (quality == null) {
            return 0;
        }
        switch (quality) {
            case low:
                return 640;
            case medium:
                return 1280;
            case high:
                return 2048;
            default:
                return 0;
        }
    }

    /**
     * Shows the image: its local file while it is not uploaded, else the server resource, which is
     * downloaded when the cache does not hold it.
     */
    public static void loadImageToImageView(Image image, ImageView imageView, String serviceId) {
        if (image == null) {
            return;
        }
        if (image.getLocalDirtyFilePath() != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(image.getLocalDirtyFilePath()));
            return;
        }
        loadResourceToImageView(image, imageView, serviceId);
    }

    public static void loadResourceToImageView(Image image, ImageView imageView, String serviceId) {
        ResourceManager.getInstance().getImageResourceForImage(ESQAccountManager.getInstance().getCurrentAccount(),
                image.getResourceId(), serviceId, new ESQCallback<ResourceCacheEntry>() {
                    @Override
                    public void onResponse(ResourceCacheEntry entry) {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(entry.getFilename()));
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Timber.w("Image %s not loaded: %s", image.getResourceId(), errorMessage);
                    }
                });
    }

    /**
     * Reads the image from its local file or from the cache only, never from the network.
     *
     * @return the bitmap or null when neither holds it
     */
    public static Bitmap loadResource(Image image, String serviceId) {
        if (image.getLocalDirtyFilePath() != null) {
            return BitmapFactory.decodeFile(image.getLocalDirtyFilePath());
        }
        ResourceCacheEntry entry = image.getResourceId() == null ? null
                : EasysquareApplication.getInstance().getResourceCache().get(image.getResourceId());
        return entry == null ? null : BitmapFactory.decodeFile(entry.getFilename());
    }

    /**
     * Saves the image into the device's picture gallery.
     */
    public static void downLoadImage(Image image, String serviceId) {
        if (image.getLocalDirtyFilePath() != null) {
            saveToGallery(new File(image.getLocalDirtyFilePath()), image.getId());
            return;
        }
        ResourceManager.getInstance().getImageResourceForImage(ESQAccountManager.getInstance().getCurrentAccount(),
                image.getResourceId(), serviceId, new ESQCallback<ResourceCacheEntry>() {
                    @Override
                    public void onResponse(ResourceCacheEntry entry) {
                        saveToGallery(new File(entry.getFilename()), image.getResourceId());
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Timber.w("Image %s not downloaded: %s", image.getResourceId(), errorMessage);
                    }
                });
    }

    private static void saveToGallery(File file, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = EasysquareApplication.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = EasysquareApplication.getInstance().getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Timber.e(e, "Could not save image %s", name);
        }
    }

    /**
     * @return the image at the path scaled to the width, keeping its aspect ratio, or null
     */
    public static Bitmap getScaledDownBitmap(String path, int targetWidthPx) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || bitmap.getWidth() <= targetWidthPx) {
            return bitmap;
        }
        return getScaledBitmap(bitmap, targetWidthPx);
    }

    private static Bitmap getScaledBitmap(Bitmap bitmap, int width) {
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
    }
}
