/*
 * Android view group that serves as the view for a text form field and forwards edits to
 * TextFieldPresenter. initView wires the edit text: gaining focus opens the calculator keyboard or
 * the QR scanner unless the field is locked, and losing focus hides keyboards and hands the
 * trimmed text to the presenter. initKeyboardType maps the model's keyboard type onto Android
 * input types. Scanner fields check the camera permission before showing the QR fragment, and a
 * scanned code goes through the presenter like typed text. setModelData must be called before
 * createPresenter, which builds the presenter from that model.
 */
package com.zenrivo.easysquare.controller.textfieldcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.controller.NumberFieldKeyboard;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.FormElementEditText;
import com.zenrivo.easysquare.util.widget.IconTextView;

public class TextFieldViewGroup extends EsqFieldViewGroup<TextFieldView, TextFieldPresenter> implements TextFieldView, QRCaptureFragment.QRCodeListener {

    private IconTextView clearIcon;
    private FormElementEditText editText;
    private NumberFieldKeyboard keyboard;
    /**
     * Set only by initKeyboardType for Scanner fields; makes focus open the QR scanner instead of
     * a keyboard.
     */
    private boolean isQRScannerType;
    private TextField modelData;
    private TextFieldPresenter presenter;

    public TextFieldViewGroup(Context context) {
        super(context);
    }

    public TextFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public TextFieldPresenter createPresenter() {
        // Built once and reused, so later calls return the same presenter even if setModelData is
        // called again.
        if (presenter == null) {
            presenter = new TextFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (TextField) element;
    }

    @Override
    public void initView() {
        super.initView();
        clearIcon = findViewById(R.id.clear_icon);
        editText = findViewById(R.id.edit_txt);
        // Looked up in the root view rather than this row, so fields on the screen share it; it
        // may be absent, hence the null checks below.
        keyboard = getRootView().findViewById(R.id.custom_keyboard);
        // Clickable, so the row receives the whole gesture up to ACTION_UP.
        setClickable(true);
        // Listeners are attached whenever the edit text exists; the shared custom keyboard is
        // optional.
        if (editText != null) {

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keeps the clear icon in step with every keystroke, without touching the
                    // model.
                    updateClearIconVisibility(String.valueOf(editText.getText()));
                }
            });

            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // A locked field gives focus straight back and plays the locked animation
                    // instead of opening any input.
                    if (isEnabled) {
                        openKeyboard();
                        // Refreshes the view so the clear icon appears now that the field has
                        // focus.
                        presenter.updateView();
                    } else {  // if field is locked
                        editText.clearFocus();
                        showLockedAnimation();
                    }
                } else {
                    Utils.hideKeyboard(editText.getContext(), editText);
                    // Typed text reaches the model here, on focus loss, not per keystroke; leading
                    // and trailing spaces are dropped first.
                    presenter.updateText(String.valueOf(editText.getText()).trim());
                    if (keyboard != null) {
                        keyboard.setVisibility(GONE);
                        // Detaches the shared keyboard so its keys no longer write into this edit
                        // text.
                        keyboard.setInputConnection(null);
                        keyboard.setEditText(null);
                    }
                }

            });

            if (clearIcon != null)
                clearIcon.setOnClickListener(v -> {
                    // Clearing focus after emptying the text fires the focus-loss branch above,
                    // which stores the empty text through the presenter.
                    editText.setText("");
                    editText.clearFocus();
                });

        }
    }

    private void openKeyboard() {
        // Scanner field
        if (isQRScannerType) {
            // Registered so the view model can call onPermissionGranted after a camera permission
            // request; openQRScanner clears it again.
            if (context instanceof FormActivity)
                ((FormActivity) context).formViewModel.permissionListener = this;
            if (checkPermissions()) openQRScanner(this);
        } else {
            // Calculator field
            if (editText.getInputType() == InputType.TYPE_CLASS_PHONE && keyboard != null && keyboard.getVisibility() == GONE) {
                keyboard.setEditText(editText);
                // A fresh input connection from this edit text makes the custom keyboard's keys
                // type into this field.
                keyboard.setInputConnection(editText.onCreateInputConnection(new EditorInfo()));
                keyboard.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void initLineCount(int multiLines) {
        if (editText != null)
            if (multiLines != 1) {
                editText.setSingleLine(false);
                editText.setLines(multiLines == Integer.MAX_VALUE ? 1 : multiLines);
                editText.setMaxLines(multiLines);
                editText.setGravity(Gravity.TOP);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
    }

    @Override
    public void initKeyboardType(TextField.KeyboardType keyboardType) {
        if (editText != null) {
            // A multi-line field gets TYPE_TEXT_FLAG_MULTI_LINE; suggestions are switched off for
            // every keyboard type that uses these flags.
            int flags = editText.getMaxLines() != 1
                    ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            switch (keyboardType) {
                case Default:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | flags);
                    break;
                case NumbersAndPunctuation:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | flags);
                    break;
                case NumberPad:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | flags);
                    break;
                case URL:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | flags);
                    break;
                case EmailAddress:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | flags);
                    break;
                case DecimalPad:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | flags);
                    break;

                case Calculator:
                    // Calculator ignores the flags: the phone class with the soft keyboard
                    // suppressed leaves input to the custom keyboard opened in openKeyboard.
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    editText.setShowSoftInputOnFocus(false);
                    break;

                case Scanner:
                    if (context instanceof QRCaptureFragment.QRScannerActivity)
                        ((QRCaptureFragment.QRScannerActivity) context).setQRCodeListener(this);
                    isQRScannerType = true;
                    // A click also opens the scanner directly, but only once the camera permission
                    // is granted.
                    editText.setOnClickListener(v -> {
                        if (checkPermissions()) openQRScanner(this);
                    });
                    break;

            }

        }
    }

    @Override
    public void updateTextView(String text) {
        // Unchanged text is not set again, so the caret stays where it is on focus.
        if (editText != null && !text.equals(String.valueOf(editText.getText())))
            editText.setText(text);
    }

    @Override
    public void updateClearIconVisibility(String text) {
        if (clearIcon != null && editText != null)
            clearIcon.setVisibility(!text.isEmpty() && editText.hasFocus() ? VISIBLE : GONE);
    }

    @Override
    public void updatePlaceholderView(String caption) {
        super.updatePlaceholderView(caption);
        if (editText != null) editText.setHint(caption);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        if (editText != null) {
            // Locking also removes focusability in both modes, so a locked field cannot be focused
            // by touch or key navigation.
            editText.setEditable(isEditable);
            editText.setFocusable(isEditable);
            // setFocusable(false) also cleared focusableInTouchMode, so it is restored here.
            editText.setFocusableInTouchMode(isEditable);
        }
    }

    @Override
    public void onTouchExecuteMainTask() {
        // Delayed by AppConstants.DELAY_TIME; requesting focus fires the focus listener, which
        // opens the keyboard or scanner, and the hasFocus check avoids firing it twice.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    if (!editText.hasFocus()) editText.requestFocus();
                }, AppConstants.DELAY_TIME);
    }

    // ===== QR Scanner methods =====
    private boolean checkPermissions() {
        // When the permission is missing, a request is started with CAMERA_REQUEST_CODE and false
        // is returned; the scanner is opened later from the permission callbacks below.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) getContext()), new String[]{Manifest.permission.CAMERA}, AppConstants.CAMERA_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onQRCancel() {
        // show keyboard again when fragment is closing
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) return;
                    // Posted 100 ms later on the main looper so the keyboard is shown after the
                    // scanner fragment has closed.
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }, 100);

    }

    private void openQRScanner(QRCaptureFragment.QRCodeListener listener) {
        // Without an InputMethodManager the scanner is not opened at all.
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Cleared so a later permission result is not routed back to this field through the view
        // model.
        if (context instanceof FormActivity) ((FormActivity) context).formViewModel.permissionListener = null;
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); // hide keyboard
        QRCaptureFragment addFragment = new QRCaptureFragment();
        // The fragment reports back through onQRAccept or onQRCancel on this listener.
        addFragment.setListener(listener);
        addFragment.show(((AppCompatActivity) editText.getContext()).getSupportFragmentManager(), addFragment.getTag());
    }

    @Override
    public void onQRAccept(String text) {
        // The scanned text follows the same path as typed text, including the change report to the
        // edit session.
        presenter.updateText(text);
        removeFocusFromAllViews();
    }

    @Override
    public void onPermissionGranted() {
        // Open the scanner in a later pass of the message loop
        new Handler().post(() -> openQRScanner(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Open the scanner in a later pass of the message loop
        new Handler().post(() -> openQRScanner(this));
    }
}
