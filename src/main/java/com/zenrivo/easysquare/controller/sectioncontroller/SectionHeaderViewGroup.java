/*
 * Renders a section header with a title, a subtitle and optional add and remove icons, acting as
 * the view for SectionHeaderPresenter. The presenter is created once and cached, and both the icon
 * clicks and the delete dialog call back into that instance, so createPresenter must run before
 * any click. initView looks up the widgets, and the presenter then enables the icons and supplies
 * the subtitle. Icons that are not offered are set to null so that later editable-state updates
 * skip them.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.IconTextView;

public class SectionHeaderViewGroup extends EsqFieldViewGroup<SectionHeaderView, SectionHeaderPresenter> implements SectionHeaderView {

    private Section modelData;
    private SectionHeaderPresenter presenter;

    private EsqTextView subtitleTextView;
    private IconTextView iconRemove;
    private IconTextView iconAdd;

    public SectionHeaderViewGroup(Context context) {
        super(context);
    }

    public SectionHeaderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    public SectionHeaderPresenter createPresenter() {
        // Caching keeps the click listeners and the base class pointed at the same presenter.
        if (presenter == null) {
            presenter = new SectionHeaderPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (Section) modelData;
    }

    @Override
    public void initView() {
        super.initView();

        subtitleTextView = findViewById(R.id.subtitle_text);
        iconRemove = findViewById(R.id.copyable_icon_remove);
        iconAdd = findViewById(R.id.copyable_icon_add);
    }

    @Override
    public void initAddIcon(boolean isCopyableSection) {
        // When the section is not copyable or the layout has no add icon, the field is cleared and
        // the icon's visibility is left unchanged.
        if (isCopyableSection && iconAdd != null) {
            iconAdd.setVisibility(View.VISIBLE);
            iconAdd.setOnClickListener(v -> {
                // isEnabled is checked at click time, so disabling the header later blocks adds
                // without removing the listener.
                if (isEnabled) {
                    removeFocusFromAllViews();
                    presenter.addCopyableSectionButtonPressed();
                }
            });
        } else {
            iconAdd = null;
        }
    }

    @Override
    public void initRemoveIcon(boolean isCopiedSection) {
        // Only a copied section can be removed; otherwise iconRemove becomes null, like iconAdd
        // above.
        if (isCopiedSection && iconRemove != null) {
            iconRemove.setVisibility(View.VISIBLE);
            iconRemove.setOnClickListener(v -> {
                if (isEnabled) {
                    removeFocusFromAllViews();
                    presenter.removeCopyableSectionButtonPressed();
                }
            });
        } else {
            iconRemove = null;
        }
    }

    @Override
    public void updateSubTitleTextView(String text) {
        if (subtitleTextView != null) {
            subtitleTextView.setText(text);
            // text must not be null, because isEmpty is called on it.
            subtitleTextView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

            final int indentLeft = (int) getContext().getResources().getDimension(R.dimen.form_text_indent_small);
            final int paddingBottom = (int) getContext().getResources().getDimension(R.dimen.margin_all_default);
            // The bottom spacing goes under whichever line comes last. With the subtitle "Floor
            // 2", the subtitle gets margin_all_default and the title gets 0. With an empty
            // subtitle, the subtitle is hidden and the title gets the spacing instead.
            subtitleTextView.setPadding(indentLeft, 0, 0, text.isEmpty() ? 0 : paddingBottom);
            if (titleTextView != null) {
                titleTextView.setPadding(indentLeft, 0, 0, !text.isEmpty() ? 0 : paddingBottom);
            }
        }
    }


    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        if (subtitleTextView != null) {
            subtitleTextView.setEditable(isEditable);
        }
        if (titleTextView != null) {
            // This is set after the base update so the title keeps a clear background whatever the
            // base class applied.
            titleTextView.setBackgroundColor(getContext().getResources().getColor(R.color.colorClear));
        }
        if (iconRemove != null) {
            iconRemove.setEditable(isEditable);
        }
        if (iconAdd != null) {
            iconAdd.setEditable(isEditable);
        }
    }

    @Override
    public void updateRequiredState(boolean isRequiredAndEmpty) {
        // No required marking is added here; only the title background is cleared again after the
        // base call.
        super.updateRequiredState(isRequiredAndEmpty);
        if (titleTextView != null) {
            titleTextView.setBackgroundColor(getContext().getResources().getColor(R.color.colorClear));
        }
    }

    @Override
    public void showDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.section_deletetitle));
        builder.setMessage(getResources().getString(R.string.section_deletetext));

        // Only the positive button removes the section; the negative button just lets the dialog
        // close.
        builder.setPositiveButton(getResources().getString(R.string.choice_menutitledelete), (dialog, which) -> {
            presenter.removeSection();

        });

        builder.setNegativeButton(getResources().getString(R.string.signature_cancel), (dialog, which) -> {

        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Touching outside the dialog no longer dismisses it.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onTouchExecuteMainTask() {
    }

}
