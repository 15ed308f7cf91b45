/*
 * Presenter for a section header that can also add and remove copies of a section within its
 * parent sheet. On attach, the view learns whether to offer an add icon (the section is copyable)
 * and a remove icon (the section is itself a copy). Presses come back through the package-private
 * methods below, which change the sheet, record the edit in the session and reindex the form.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;

public class SectionHeaderPresenter extends BaseFieldPresenter<SectionHeaderView> {

    private Section fieldModel;
    private SectionHeaderView view;

    SectionHeaderPresenter(Section fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(SectionHeaderView view) {
        this.view = view;
        this.view.initView();
        this.view.initAddIcon(fieldModel.isCopyable());
        this.view.initRemoveIcon(fieldModel.isCopy());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSubTitleTextView(fieldModel.getSubtitle());
        super.updateView();
    }

    void addCopyableSectionButtonPressed() {
        Section newSection = fieldModel.makeCopyForSectionAdding();
        Sheet parent = (Sheet) fieldModel.getParent();
        // The copy goes right after the original: a section at index 2 gets its copy at index 3.
        parent.insertSubElementAtIndex(newSection, parent.getIndexOfSection(fieldModel) + 1);
        editSession.fieldValueEdited(parent, EditChange.withCopySection(fieldModel));
        editSession.reIndexParentForm();
    }

    void removeCopyableSectionButtonPressed() {
        // A filled-out section needs confirmation through the view's dialog, which calls
        // removeSection if the user accepts; an empty section is removed at once.
        if (fieldModel.isFilledOut()) {
            view.showDeleteConfirmationDialog();
        } else {
            removeSection();
        }
    }

    void removeSection() {
        Sheet parent = (Sheet) fieldModel.getParent();
        parent.removeSubElement(fieldModel);
        editSession.fieldValueEdited(parent, EditChange.withRemoveSection(fieldModel));
        editSession.reIndexParentForm();
    }

}
