/*
 * Lets the user take a photo or pick an image or other file, keeps a local copy of it and adds it
 * as a resource to one form field of an edit session. onCreate resolves the session and field from
 * intent extras, secures the needed permissions and opens a chooser. The chooser offers a
 * get-content picker and, when images are allowed, a camera that writes into a file created
 * beforehand. onActivityResult copies picked content through the content resolver, or scales the
 * camera file after a resolution dialog, then hands the result to notifyEditSession. The activity
 * finishes on cancel, on a non-image for a plain image field, when the error dialog is dismissed,
 * or in onResume once image or attachedFile is set.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.ImageAddingField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.threeten.bp.LocalDateTime;

import timber.log.Timber;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ImagePickerActivity extends BaseActivity {
    /**
     * File Uri of the camera target, created before the chooser opens; it is saved in
     * onSaveInstanceState so a camera result arriving after recreation still finds the file, and
     * processImageFromMediaStore overwrites it with the picked content Uri.
     */
    private Uri imageFileUri;
    /**
     * The same request code is used by the chooser and by the plain picker; onActivityResult only
     * accepts results carrying it.
     */
    private static final int CAMERA_REQUEST = 401;
    private static final String IMAGE_URI_PARCELABLE_KEY = "IMAGE_URI_PARCELABLE_KEY";
    private ImageAddingField imageField;
    /**
     * Set once a picked or captured image was processed; together with attachedFile it tells
     * onResume the work is done.
     */
    private Image image;
    private EditSession editSession;
    private AttachedFile attachedFile;
    /**
     * Read from the "datetag" extra with false as default; when true, camera photos get a
     * timestamp text passed to the scaling step.
     */
    private Boolean isDateTag;
    /**
     * Index checked in the resolution dialog, later passed to getImageQuality to choose the
     * scaling quality.
     */
    public int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field must be resolved before any chooser is built, since the choosers branch on its
        // type.
        imageField = getImageFieldFromActivityIntent();

        // On recreation no chooser is relaunched; only the camera target is restored, and the
        // pending result is then delivered to onActivityResult.
        if (savedInstanceState != null) {
            imageFileUri = savedInstanceState.getParcelable(IMAGE_URI_PARCELABLE_KEY);
        } else {
            // When a permission is missing, a request has already been issued and the chooser is
            // opened later from onRequestPermissionsResult.
            if (checkPermissions()) {
                createCameraOrMediaStoreChooser();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For picked content, image is set in onActivityResult before onResume runs, so the
        // activity closes here; for the camera, image stays null until the dialog is confirmed,
        // which keeps the activity open for the dialog, and the dialog handler finishes it itself.
        if (image != null) {
            finish();
        }
        if (attachedFile != null){
            finish();
        }
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    /**
     * Below Android Q, storage write permission is requested first, and camera permission only
     * once storage is granted; on Q and above only the camera is checked. Each false return has
     * issued exactly one single-permission request, which is what onRequestPermissionsResult
     * relies on.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, AppConstants.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            return false;
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{CAMERA}, AppConstants.CAMERA_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    private ImageAddingField getImageFieldFromActivityIntent() {
        Intent intent = getIntent();
        editSession = EditSessionProvider.getInstance().getEditSession(intent.getStringExtra("session_id"));
        imageField = (ImageAddingField) editSession.getFormElementWithUUID(intent.getStringExtra("fieldUUID"));
        isDateTag = intent.getBooleanExtra("datetag", false);
        return imageField;
    }

    /**
     * Opens the full chooser when the camera is granted and falls back to the picker without a
     * camera when it is not; if storage is still missing below Q, the activity closes.
     */
    private void launchCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA) == PackageManager.PERMISSION_GRANTED) {
                createCameraOrMediaStoreChooser();
            } else {
                startMediaStorePicker();
            }
        } else {
            finish();
        }
    }

    /**
     * Attachment fields accept any type narrowed by EXTRA_MIME_TYPES to the allowed extensions;
     * other fields accept only images.
     */
    private void startMediaStorePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

        if (imageField instanceof AttachmentField) {
            AttachmentField field = (AttachmentField) imageField;
            intent.setType("*/*");
            String mimeType[] = AttachmentField.createMimeType(field.getAllowedExtensions());
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
        } else {
            intent.setType("image/*");
        }

        intent.putExtra(Intent.EXTRA_TITLE, getApplicationContext().getResources().getString(R.string.image_dialogtitlepicker));

        startActivityForResult(intent, CAMERA_REQUEST);
    }

    private void createCameraOrMediaStoreChooser() {
        // The target file is created before launching so its path survives in imageFileUri, even
        // when no camera option ends up in the chooser.
        imageFileUri = Uri.fromFile(ImageUtils.createCapturedImageFile());

        // chooser
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_TITLE, getApplicationContext().getResources().getString(R.string.image_dialogtitlepicker));

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);

        if (imageField instanceof AttachmentField) {
            AttachmentField field = (AttachmentField) imageField;
            galleryIntent.setType("*/*");
            String mimeType[] = AttachmentField.createMimeType(field.getAllowedExtensions());
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);

            // Attachment fields only offer the camera when their allowed types include an image.
            if(AttachmentField.isImageAllowed(mimeType)){
                createCameraIntent(chooser);
            }
        } else {
            galleryIntent.setType("image/*");
            createCameraIntent(chooser);
        }

        // add additional selections
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);

        startActivityForResult(chooser, CAMERA_REQUEST);
    }

    private void createCameraIntent(Intent chooser) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app receives a FileProvider content Uri for the same file, with the authority
        // package name plus ".fileprovider" and a write grant, because a file Uri cannot be handed
        // to another app on newer Android versions.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imageFileUri.getPath())));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable(IMAGE_URI_PARCELABLE_KEY, imageFileUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // getMimeType returns the JPG type when the result has no data Uri, as a camera
            // writing to EXTRA_OUTPUT returns, so camera results count as images; an unknown type
            // gives null and is treated as a non-image.
            String mimeType = getMimeType(imageReturnedIntent);
            boolean isImage = mimeType != null && AttachmentField.isImage(mimeType);

            if (isImage) {
                // A data Uri means something was picked; without one the camera has written to
                // imageFileUri.
                if (isMediaStorePath(imageReturnedIntent)) {
                    try {
                        // The copy helpers turn a failed stream open into IllegalStateException;
                        // it is logged here and leaves image null, which shows the error dialog.
                        image = processImageFromMediaStore(imageReturnedIntent);
                    } catch (IllegalStateException e) {
                        Timber.e(e, "Image from media store could not be processed.");
                    }
                    if (image == null) {
                        showErrorDialog();
                    } else {
                        notifyEditSession(image);
                    }
                } else {
                        DialogManager dialogManager = new DialogManager(this);
                        // The dialog preselects the field's current quality ordinal; on confirm
                        // the checked index is stored before processImageFromCamera reads it.
                        dialogManager.showImageResolutionDialog((dialog, which) -> {
                            int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            setSelectedPosition(selectedPos);
                            image = processImageFromCamera();
                            if (image == null) {
                                showErrorDialog();
                            } else {
                                notifyEditSession(image);
                                finish();
                            }
                        }, imageField.getImageQuality().ordinal());
                    }
            } else {
                // Non-image content is only accepted by attachment fields; a plain image field
                // closes without any change.
                if (imageField instanceof AttachmentField) {
                    try {
                        attachedFile = processPickedAttachedFile(imageReturnedIntent);
                    } catch (IllegalStateException e) {
                        Timber.e(e, "Picked file could not be processed.");
                    }
                    if (attachedFile == null) {
                        showErrorDialog();
                    } else {
                        notifyEditSession(attachedFile);
                    }
                } else {
                    finish();
                }
            }
        } else {
            // A cancelled result, or one with another request code, closes the activity without
            // touching the field.
            finish();
        }
    }

    /**
     * Takes the field's value snapshot before and after adding the resource; a change object is
     * built only when both snapshots exist, otherwise the session is told about the edit with a
     * null change. Nothing happens when the field could not be resolved.
     */
    private void notifyEditSession(Resource resource) {
        if (imageField != null) {
            EditValue previousVal = EditValue.editValueFromResources(imageField);
            imageField.addResource(resource);
            EditValue currentValue = EditValue.editValueFromResources(imageField);
            EditChangeFieldContent fieldContentResult = null;
            if (previousVal != null && currentValue != null) {
                fieldContentResult = EditChange.withChangeValue(previousVal, currentValue);
            }
            editSession.fieldValueEdited(imageField, fieldContentResult);
        }
    }

    private void showErrorDialog() {
        Resources res = getResources();
        // The OK button finishes the activity, so every processing failure ends the picker after
        // the message.
        DialogManager.showDialog(this, null, res.getString(R.string.image_dialogerror),
                res.getString(R.string.general_ok), null, (dialog, which) -> finish(), null);
    }

    private boolean isMediaStorePath(Intent imageReturnedIntent) {
        return imageReturnedIntent != null && imageReturnedIntent.getData() != null;
    }

    /**
     * Copies the picked content into the external cache with an extension derived from its MIME
     * type; the file name is the Uri's last path segment, not a display name queried from the
     * provider.
     */
    private AttachedFile processPickedAttachedFile(Intent imageReturnedIntent) {
        AttachedFile pickedFile = new AttachedFile();
        pickedFile.setId(Utils.createUUID());
        File tempFile = createExternalTemporaryFileFromMediaStoreUriForOtherFileTypes(imageReturnedIntent);
        pickedFile.setLocalDirtyFilePath(tempFile.getPath());
        LocalDateTime timeStamp = LocalDateTime.now();
        // The timestamp is built from local date and time fields to the second, with no zone
        // information.
        pickedFile.setTimestamp(EasysquareDateFormatter.convertDateTimeToISOString(timeStamp.getYear(), timeStamp.getMonthValue(), timeStamp.getDayOfMonth(),
                timeStamp.getHour(), timeStamp.getMinute(), timeStamp.getSecond()));
        pickedFile.setFileName(imageReturnedIntent.getData().getLastPathSegment());

        return pickedFile;
    }

    private Image processImageFromMediaStore(Intent imageReturnedIntent) {
        Image newImage = new Image();
        newImage.setId(Utils.createUUID());

        File tempFile;
        // From here on imageFileUri holds the picked content Uri and no longer points at the
        // camera target file.
        imageFileUri = imageReturnedIntent.getData();

        // Images for attachment fields go to an external file path, images for plain image fields
        // to a local image path from FileUtils.
        if (imageField instanceof AttachmentField) {
            tempFile = createExternalTemporaryFileFromMediaStoreUri(imageFileUri);
        } else {
            tempFile = createTemporaryFileFromMediaStoreUri(imageFileUri);
        }

        newImage.setLocalDirtyFilePath(tempFile.getPath());
        newImage.setFileName(imageFileUri.getLastPathSegment());

        setImageTimestamp(newImage);

        // The type is the extension found in the Uri path; getFileExtensionFromUrl yields an empty
        // string when the path has none.
        String fileType = MimeTypeMap.getFileExtensionFromUrl(imageFileUri.getPath());
        newImage.setType(fileType);

        return newImage;
    }

    private Image processImageFromCamera() {
        Image newImage = new Image();
        newImage.setId(Utils.createUUID());
        String timestampText = null;

        // A missing target file makes this return null, which onActivityResult turns into the
        // error dialog.
        boolean isImageAvailable = FileUtils.doesFileExist(imageFileUri.getPath());

        if (!isImageAvailable) {
            return null;
        }

        try {
            // The tag text comes from the current UTC timestamp formatted with the resource
            // pattern; if parsing gives null, no text is passed and the photo is only scaled.
            if (isDateTag) {
                LocalDateTime date = EasysquareDateFormatter.getLocalDateTimeFromIsoString(EasysquareDateFormatter.getUtcTimestamp());
                if (date != null) {
                    timestampText = EasysquareDateFormatter.getFormattedString(date, getString(R.string.date_format_image_timestamp));
                }
            }
            // The captured file is replaced in place by its scaled version, at the quality chosen
            // by the dialog index; an IOException returns null and leads to the error dialog.
            ImageUtils.replaceBitmapAtImagePathWithScaleDownVersion(imageFileUri.getPath(), imageField.getImageQuality(getSelectedPosition()), timestampText);
        } catch (IOException e) {
            return null;
        }

        newImage.setLocalDirtyFilePath(imageFileUri.getPath());
        newImage.setFileName(imageFileUri.getLastPathSegment());

        setImageTimestamp(newImage);

        String fileType = MimeTypeMap.getFileExtensionFromUrl(imageFileUri.getPath());
        newImage.setType(fileType);

        return newImage;
    }

    private void setImageTimestamp(Image newImage) {
        LocalDateTime timeStamp = LocalDateTime.now();
        newImage.setTimestamp(EasysquareDateFormatter.convertDateTimeToISOString(timeStamp.getYear(), timeStamp.getMonthValue(), timeStamp.getDayOfMonth(),
                timeStamp.getHour(), timeStamp.getMinute(), timeStamp.getSecond()));
    }

    /**
     * When the MIME type has no known extension, the extension is null and the copy is saved
     * without one. Only FileNotFoundException is converted to IllegalStateException, which
     * onActivityResult catches.
     */
    private File createExternalTemporaryFileFromMediaStoreUriForOtherFileTypes(Intent imageReturnedIntent) {
        try {
            File file = getNewExternalFilePathForOtherFiles(MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(imageReturnedIntent)));
            InputStream input = getContentResolver().openInputStream(imageReturnedIntent.getData());
            FileUtils.copyInputStreamToFile(input, file);
            return file;
        } catch (FileNotFoundException e) {
            Timber.e(e);
            throw new IllegalStateException("Could not save media store resource to directory");
        }
    }

    /**
     * Copies the content into a new local image file from FileUtils; it differs from the external
     * variant below only in the destination.
     */
    private File createTemporaryFileFromMediaStoreUri(Uri imageFileUri) {
        try {
            File file = FileUtils.getNewLocalImageFilePath(this);
            InputStream input = getContentResolver().openInputStream(imageFileUri);
            FileUtils.copyInputStreamToFile(input, file);
            return file;
        } catch (FileNotFoundException e) {
            Timber.e(e);
            throw new IllegalStateException("Could not save media store resource to directory");
        }
    }

    /**
     * Same copy as above but into a new external file path, used for images attached to attachment
     * fields.
     */
    private File createExternalTemporaryFileFromMediaStoreUri(Uri imageFileUri) {
        try {
            File file = FileUtils.getNewExternalFilePath(this);
            InputStream input = getContentResolver().openInputStream(imageFileUri);
            FileUtils.copyInputStreamToFile(input, file);
            return file;
        } catch (FileNotFoundException e) {
            Timber.e(e);
            throw new IllegalStateException("Could not save media store resource to directory");
        }
    }

    /**
     * Only single-permission results are handled, matching checkPermissions. A grant re-runs
     * checkPermissions, which may request the camera after storage; once both are held
     * launchCamera opens the chooser. A camera denial still opens the picker without a camera when
     * storage is usable, while a storage denial closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkPermissions()) {
                    launchCamera();
                }
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (requestCode == AppConstants.CAMERA_REQUEST_CODE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        launchCamera();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Content Uris ask the content resolver for their type; other schemes map the path's extension
     * through MimeTypeMap, which gives null for an unknown extension.
     */
    public String getMimeType(Intent imageReturnedIntent) {
        if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
            String mimeType = null;
            Uri uri = imageReturnedIntent.getData();
            if (uri.getScheme().equals("content")) {
                mimeType = getContentResolver().getType(uri);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
            return mimeType;
        }
        return AttachedFile.MimeType.MIME_TYPE_JPG.toString();
    }

    private File getNewExternalFilePathForOtherFiles(String extension) {
        // Produces a path such as <external cache>/easysquare/tmpgallery/<uuid>.pdf for the
        // extension "pdf", and one without an extension when the type is unknown (null).
        File folder = FileUtils.createFolder(getExternalCacheDir().getAbsolutePath().concat("/easysquare/"));
        File itemsFolder = FileUtils.createFolder(folder.getAbsolutePath() + "/tmpgallery");
        // A fresh UUID name means repeated picks never overwrite an earlier copy in the shared
        // folder.
        return new File((itemsFolder.getAbsolutePath()) + "/" + Utils.createUUID() + (extension == null ? "" : "." + extension));
    }
}
