/*
 * Drives a note field view: on attach it sets up the view, alignment and style once, then
 * updateView pushes the text lines and icon settings from the NoteField.
 */
package com.zenrivo.easysquare.controller.notefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.NoteField;

import java.util.ArrayList;
import java.util.Arrays;

public class NoteFieldPresenter extends BaseFieldPresenter<NoteFieldView> {

    private NoteFieldView noteFieldView;
    private NoteField noteField;

    NoteFieldPresenter(NoteField noteField, String sessionId) {
        super(noteField, sessionId);
        this.noteField = noteField;
    }

    @Override
    public void attachView(NoteFieldView view) {
        this.noteFieldView = view;
        // initView runs first because the alignment and style setters only act once the view has
        // found its child views.
        noteFieldView.initView();
        noteFieldView.initNoteAlignment(noteField.getAlignment());
        noteFieldView.initNoteStyle(noteField.getStyle());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        String text = noteField.getText();
        ArrayList<String> texts = new ArrayList<>();
        // Splitting on newlines gives one view line per text line, for example "Title\nBody" gives
        // two entries. String.split drops trailing empty lines, and text without a newline becomes
        // a single entry.
        if (text.contains("\n")) {
            texts = new ArrayList<>(Arrays.asList(text.split("\n")));
        } else {
            texts.add(text);
        }
        noteFieldView.updateNoteTextView(texts, noteField.getTextColor(), noteField.getTitleColor(), noteField.getTextSize());
        noteFieldView.updateIconView(noteField.getIcon(),
                noteField.getIconColor(),noteField.getStyle(), noteField.getIconSize(),noteField.getIconRowForGridLayout(),noteField.getIconColumnForGridLayout());
        super.updateView();
    }
}
