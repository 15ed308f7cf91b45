/*
 * Lets the user draw a signature for one signature field of an edit session, on a landscape
 * screen, and records the result in that field through the session. onCreate looks up the field
 * from the intent's field UUID and session id and starts location lookup when asked to; onStart
 * shows any existing signature read-only, with the save button offering Clear. Two button-state
 * fields decide what save and done do, while userSigned and userCleared record what the user did
 * and so choose whether the old image is removed, a new PNG is written, or both. Each change is
 * reported to the edit session as an old/new value pair.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.LocationController;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

public class SignatureActivity extends BaseActivity {

    /**
     * Done states: DONE leaves and applies a pending clear, while CANCEL leaves without recording
     * anything.
     */
    private static final int DONE_BUTTON_DONE = 0;
    private static final int DONE_BUTTON_CANCEL = 1;

    /**
     * Save states: INACTIVE disables and dims the button, SAVE records the pad's content, and
     * CLEAR wipes a shown signature and unlocks the pad; these values never overlap the done
     * states.
     */
    private static final int SAVE_BUTTON_INACTIVE = 10;
    private static final int SAVE_BUTTON_SAVE = 11;
    private static final int SAVE_BUTTON_CLEAR = 12;

    private SignaturePad pad;

    private TextView doneButton;
    private int doneButtonState;
    private TextView saveButton;
    private int saveButtonState;
    private EditSession editSession;
    private SignatureField signatureField;
    private final LocationController locationController = new LocationController();
    private Location location;
    /**
     * userSigned is set when a stroke starts and reset when the pad clears; userCleared stays true
     * once Clear is pressed, so a later onStart does not reload the old image.
     */
    private boolean userSigned = false;
    private boolean userCleared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_signature);

        pad = findViewById(R.id.signature_pad);
        doneButton = findViewById(R.id.signature_doneButton);
        saveButton = findViewById(R.id.signature_saveButton);
        TextView title = findViewById(R.id.signature_pad_title);

        // Any exception from the lookup, the cast or the title below is logged and finishes the
        // activity, and finishing inside onCreate means onStart, which needs signatureField, is
        // not reached.
        String fieldUuid = getIntent().getStringExtra("fieldUUID");
        String sessionId = getIntent().getStringExtra("session_id");
        editSession = EditSessionProvider.getInstance().getEditSession(sessionId);
        try {
            signatureField = (SignatureField) editSession.getFormElementWithUUID(fieldUuid);
            title.setText(signatureField.getTitle());
            // Location is used only when the resource flag and the field's own setting are both
            // true.
            if (getResources().getBoolean(R.bool.useLocation) && signatureField.isShouldLocate()) {
                checkPermissions();
            }
        } catch (Exception e) {
            Timber.e(e, "Element not found %s", e.getMessage());
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onSigned refreshes the buttons, and updateButtonStates acts only after a stroke has set
        // userSigned.
        pad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                userSigned = true;
            }

            @Override
            public void onSigned() {
                updateButtonStates();
            }

            @Override
            public void onClear() {
                userSigned = false;
            }
        });
        // An existing image is shown locked unless the user already cleared it; a non-empty local
        // dirty path wins over loading by service id, and a null loaded bitmap leaves the pad
        // empty but still locked with Clear offered.
        if (!signatureField.getImages().isEmpty() && !userCleared) {
            Image image = signatureField.getImages().get(0);
            if (image.getLocalDirtyFilePath() != null && !image.getLocalDirtyFilePath().isEmpty()) {
                pad.setSignatureBitmap(BitmapFactory.decodeFile(image.getLocalDirtyFilePath()));
            } else {
                Bitmap bitmap = ImageUtils.loadResource(image, editSession.getServiceId());
                if (bitmap != null) {
                    pad.setSignatureBitmap(bitmap);
                }
            }
            pad.setEnabled(false);
            setSaveButtonState(SAVE_BUTTON_CLEAR);
            setDoneButtonState(DONE_BUTTON_DONE);
        } else {
            // Reached with no image or after a clear; a drawing already started keeps Save active
            // when onStart runs again.
            if (userSigned) {
                setSaveButtonState(SAVE_BUTTON_SAVE);
                setDoneButtonState(DONE_BUTTON_CANCEL);
            } else {
                setSaveButtonState(SAVE_BUTTON_INACTIVE);
                setDoneButtonState(DONE_BUTTON_DONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location listening stops on every pause.
        locationController.removeListener();
    }

    /**
     * Each fix replaces the stored one and refreshes the buttons, which changes nothing until the
     * user has signed.
     */
    private void startLocationUpdates() {
        locationController.startLocationUpdates();
        locationController.getCurrentLocation(location -> {
            this.location = location;
            updateButtonStates();
        });

    }

    private void updateButtonStates() {
        if (userSigned) {
            setSaveButtonState(SAVE_BUTTON_SAVE);
            setDoneButtonState(DONE_BUTTON_CANCEL);
        }
    }


    private void saveSignature() {
        // The name comes from the field UUID, so a field with UUID "abc" always writes
        // filesDir/signature_abc.png and a new signature replaces the earlier file.
        File file = new File(getFilesDir(), "signature_" + signatureField.getUuid() + ".png");
        // A file that could not be written is not recorded; the field keeps its value.
        if (!storeSignatureImage(file)) {
            Toast.makeText(this, R.string.signature_errorsave, Toast.LENGTH_LONG).show();
            return;
        }

        // Boxed Float keeps both coordinates null when the field does not locate or no fix has
        // arrived; doubles are narrowed to float.
        Float latitude = null;
        Float longitude = null;
        if (signatureField.isShouldLocate() && location != null) {
            latitude = (float) location.getLatitude();
            longitude = (float) location.getLongitude();
        }

        Image image = createNewImageResourceForSignature(file);

        // The old value is taken before the field changes so the reported change holds both
        // states; the signing time is the image's own timestamp.
        EditValue oldValue = EditValue.editValueFromResources(signatureField);
        signatureField.setSignatureImageWithUserNameDateAndLocation(image, ESQAccountManager.getInstance().getCurrentAccount().getUsername(), image.getTimestamp(), latitude, longitude);
        editSession.fieldValueEdited(signatureField, EditChange.withChangeValue(oldValue, EditValue.editValueFromResources(signatureField)));

        finish();
    }

    @NonNull
    private Image createNewImageResourceForSignature(File file) {
        // The new image gets a fresh id and only a local path and timestamp.
        Image image = new Image();
        image.setId(Utils.createUUID());
        image.setLocalDirtyFilePath(file.getAbsolutePath());

        image.setTimestamp(EasysquareDateFormatter.getUtcTimestamp());
        return image;
    }

    private boolean storeSignatureImage(File targetFile) {
        try (FileOutputStream resourceOutputStream = new FileOutputStream(targetFile)) {
            // The pad's transparent bitmap is written as PNG. False when it could not be written.
            boolean written = pad.getTransparentSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, resourceOutputStream);
            resourceOutputStream.flush();
            return written;
        } catch (IOException e) {
            Timber.e(e, "Exception on saving signature bitmap %s", e.getMessage());
            return false;
        }
    }

    public void save(View view) {
        // CLEAR only resets the pad and the buttons, and nothing reaches the field until SAVE or
        // DONE. SAVE removes the old image first, then writes a drawing only when a stroke was
        // made.
        switch (saveButtonState) {
            case SAVE_BUTTON_CLEAR:
                userCleared = true;
                pad.clear();
                pad.setEnabled(true);
                setDoneButtonState(DONE_BUTTON_CANCEL);
                setSaveButtonState(SAVE_BUTTON_SAVE);
                break;
            case SAVE_BUTTON_SAVE:
                if (userCleared) {
                    clearSignatureField();
                }
                if (userSigned) {
                    saveSignature();
                }
                finish();
                break;
            default:
                break;
        }
    }

    public void done(View view) {
        switch (doneButtonState) {
            // CANCEL also drops a clear made before drawing, because Clear moves the done button
            // to CANCEL.
            case DONE_BUTTON_CANCEL:
                finish();
                break;
            case DONE_BUTTON_DONE:
                // userCleared is true here only when onStart ran again after a clear with nothing
                // drawn, which sets DONE.
                if (userCleared) {
                    clearSignatureField();
                }
                finish();
                break;
        }
    }

    public void showSummary(View view) {
        // The field is passed only when it is auto-locked, otherwise null; a null summary id opens
        // nothing, and the "b_id" extra is forwarded from this activity's intent.
        String summaryId = editSession.createFlatSummaryFromForm(signatureField.isAutoLock() ? signatureField : null);
        if (summaryId != null) {
            Intent intent = IntentUtils.getFormSummaryIntent(summaryId, editSession.getServiceId(), signatureField.getSummaryConfiguration());
            intent.putExtra("b_id", getIntent().getStringExtra("b_id"));
            startActivity(intent);
        }
    }

    private void clearSignatureField() {
        // The clearing user and time are stored with no image or coordinates, the first image is
        // deleted and the change reported, then location restarts so a new signature can get a
        // fresh fix. The field must hold at least one image, or get(0) throws.
        signatureField.setSignatureImageWithUserNameDateAndLocation(null, ESQAccountManager.getInstance().getCurrentAccount().getUsername(), EasysquareDateFormatter.getUtcTimestamp(), null, null);

        EditValue oldValue = EditValue.editValueFromResources(signatureField);
        signatureField.deleteImage(signatureField.getImages().get(0));
        EditValue newValue = EditValue.editValueFromResources(signatureField);
        editSession.fieldValueEdited(signatureField, EditChange.withChangeValue(oldValue, newValue));
        startLocationUpdates();
    }

    /**
     * Both setters keep the stored state and the button's label in step; change state only through
     * them.
     */
    private void setDoneButtonState(@DONE_BUTTON_STATE int state) {
        doneButtonState = state;
        doneButton.setText(getString(doneButtonState == DONE_BUTTON_DONE ? R.string.signature_done : R.string.signature_cancel));
    }

    private void setSaveButtonState(@SAVE_BUTTON_STATE int state) {
        saveButtonState = state;
        saveButton.setText(getString(saveButtonState == SAVE_BUTTON_CLEAR ? R.string.signature_clear : R.string.signature_save));
        saveButton.setEnabled(saveButtonState != SAVE_BUTTON_INACTIVE);
        // Only INACTIVE disables and dims the button; CLEAR and SAVE differ just in the label.
        saveButton.setAlpha(saveButtonState == SAVE_BUTTON_INACTIVE ? AppConstants.BUTTON_ALPHA_DISABLED : AppConstants.BUTTON_ALPHA_ENABLED);
    }

    /**
     * Source-retained IntDefs let lint check the setter arguments and have no effect at run time.
     */
    @IntDef({DONE_BUTTON_CANCEL, DONE_BUTTON_DONE})
    @Retention(RetentionPolicy.SOURCE)
    @interface DONE_BUTTON_STATE {
    }

    @IntDef({SAVE_BUTTON_CLEAR, SAVE_BUTTON_INACTIVE, SAVE_BUTTON_SAVE})
    @Retention(RetentionPolicy.SOURCE)
    @interface SAVE_BUTTON_STATE {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getResources().getBoolean(R.bool.useLocation)) {
            // Location starts for each granted fine-location entry; a denial or the flag being off
            // does nothing.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(ACCESS_FINE_LOCATION)) {
                    startLocationUpdates();
                }
            }
        }

    }

    private void checkPermissions() {
        // When the permission is missing it is requested and the PermissionsViewModel list is
        // observed as well, starting location once that list contains fine location; if the
        // permission is already held, location starts at once.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionsViewModel permissionViewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, AppConstants.ACCESS_FINE_LOCATION);
            permissionViewModel.getPermissions().observe(this,
                    permissions -> {
                        if (permissionViewModel.getPermissions().getValue().contains(ACCESS_FINE_LOCATION)) {
                            startLocationUpdates();
                        }
                    });
        } else {
            startLocationUpdates();
        }
    }
}
