/*
 * Renders an attachment field and forwards its taps to AttachmentFieldPresenter. setModelData
 * stores the AttachmentField that createPresenter uses to build the presenter once; initView wires
 * the add button, and updateFiles rebuilds every row from scratch on each call, each row bound to
 * its own file for opening and removing.
 */
package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;

import java.util.List;

/**
 * Attachment field: one row per file (tap: open, cross: remove) and an add button.
 */
public class AttachmentFieldViewGroup extends EsqFieldViewGroup<AttachmentFieldView, AttachmentFieldPresenter> implements AttachmentFieldView {

    private AttachmentField modelData;
    private AttachmentFieldPresenter presenter;
    private LinearLayout fileList;
    private View addButton;

    public AttachmentFieldViewGroup(Context context) {
        super(context);
    }

    public AttachmentFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public AttachmentFieldPresenter createPresenter() {
        // Built once and reused; modelData must already be set, or the presenter is handed a null
        // model.
        if (presenter == null) {
            presenter = new AttachmentFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (AttachmentField) element;
    }

    @Override
    public void initView() {
        super.initView();
        fileList = findViewById(R.id.attachment_list);
        addButton = findViewById(R.id.attachment_add_button);
        // The lambda reads presenter at tap time, not when wired, so the presenter only has to
        // exist by the first tap.
        addButton.setOnClickListener(v -> {
            removeFocusFromAllViews();
            presenter.addFile();
        });
    }

    @Override
    public void updateFiles(List<AttachedFile> files, boolean removable) {
        // All rows are dropped and rebuilt, so an empty list leaves the list empty and old row
        // listeners are discarded.
        fileList.removeAllViews();
        for (AttachedFile file : files) {
            LinearLayout row = new LinearLayout(getContext());
            TextView name = new TextView(getContext());
            name.setText(file.getFileName());
            // Width 0 with weight 1 gives the name the row's spare width, leaving the remove
            // button at its natural size at the end.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            name.setOnClickListener(v -> presenter.openFile(file));
            row.addView(name);
            // Without removable no remove button is added, so a read-only field can only open its
            // files.
            if (removable) {
                Button remove = new Button(getContext());
                remove.setText(R.string.media_remove);
                remove.setOnClickListener(v -> presenter.removeFile(file));
                row.addView(remove);
            }
            fileList.addView(row);
        }
    }

    @Override
    public void updateAddButton(boolean visible) {
        addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Row touches do nothing here; files open through their own name views.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
