/*
 * Activity that rotates one image of an image field and saves the result as a new local image.
 * onCreate resolves the edit session, the field and the image index from the intent extras and
 * loads the bitmap; rotate replaces the bitmap with a copy turned a quarter turn on each tap. save
 * writes the bitmap as a JPEG file and swaps it into the field's list at the same index. It then
 * reports the before and after resources to the session, reopens the pager on that index and
 * closes.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Edit page of one image of an image field ("session_id", "fieldUUID", "image" index, "s_id"):
 * turns the picture; Save replaces the image by the edited copy, records the change and reopens
 * the pager on it.
 */
public class ImageEditActivity extends AppCompatActivity {

    private EditSession editSession;
    private ImageField imageField;
    private int index;
    private Bitmap bitmap;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        editSession = EditSessionProvider.getInstance().getEditSession(getIntent().getStringExtra("session_id"));
        imageField = (ImageField) editSession.getFormElementWithUUID(getIntent().getStringExtra("fieldUUID"));
        // A missing extra falls back to the first image.
        index = getIntent().getIntExtra("image", 0);
        imageView = findViewById(R.id.image);
        // rotate and save both check the bitmap for null, which covers a load that returned none.
        bitmap = ImageUtils.loadResource(imageField.getImages().get(index), getIntent().getStringExtra("s_id"));
        imageView.setImageBitmap(bitmap);
        findViewById(R.id.image_edit_rotate).setOnClickListener(v -> rotate());
        findViewById(R.id.image_edit_save).setOnClickListener(v -> save());
        findViewById(R.id.image_edit_cancel).setOnClickListener(v -> finish());
    }

    private void rotate() {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // Each tap adds 90 degrees and swaps width and height, e.g. 400×300 becomes 300×400;
        // filtering is on for smoother sampling.
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(bitmap);
    }

    private void save() {
        if (bitmap != null) {
            File file = FileUtils.getNewLocalImageFilePath(this);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Written as JPEG at quality 90 into the new local file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                Image edited = new Image();
                // The edited copy gets a fresh id and only a local file path, so it does not share
                // the original's id.
                edited.setId(Utils.createUUID());
                edited.setLocalDirtyFilePath(file.getAbsolutePath());
                edited.setFileName(file.getName());
                edited.setTimestamp(EasysquareDateFormatter.getUtcTimestamp());
                // The snapshot is taken before the swap, so the reported change holds both the old
                // and the new resources.
                EditValue previous = EditValue.editValueFromResources(imageField);
                // set keeps the image's position in the list.
                imageField.getImages().set(index, edited);
                editSession.fieldValueEdited(imageField, EditChange.withChangeValue(previous, EditValue.editValueFromResources(imageField)));
            } catch (IOException e) {
                // If writing fails, the field is left unchanged, but the pager still reopens
                // below.
                Timber.e(e, "Edited image not saved");
            }
        }
        // Runs whether or not anything was saved; the pager opens at the same index, and finish
        // removes this page from the stack.
        startActivity(IntentUtils.getImageViewPagerActivityIntent(imageField.getUuid(), index, editSession.getSessionId()));
        finish();
    }
}
