/*
 * Adds the two refreshes an attachment presenter needs beyond the base field view: the file rows
 * and the add button's visibility.
 */
package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.forms.AttachedFile;

import java.util.List;

/**
 * View side of an attachment field.
 */
public interface AttachmentFieldView extends BaseFieldView {

    void updateFiles(List<AttachedFile> files, boolean removable);

    void updateAddButton(boolean visible);
}
