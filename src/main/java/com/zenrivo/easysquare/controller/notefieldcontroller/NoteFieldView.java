/*
 * Contract through which a note-field presenter sets the note's gravity and style and pushes its
 * text lines, text and title colours and size, plus an icon with its colour, style, size and a row
 * and column position.
 */
package com.zenrivo.easysquare.controller.notefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.forms.NoteField;

import java.util.ArrayList;

/**
 * View side of a note field: markdown lines and a positioned icon.
 */
public interface NoteFieldView extends BaseFieldView {

    void initNoteAlignment(int gravity);

    void initNoteStyle(NoteField.NoteStyle style);

    void updateNoteTextView(ArrayList<String> texts, String textColor, String titleColor, NoteField.NoteSize textSize);

    void updateIconView(String icon, String iconColor, NoteField.NoteStyle style, NoteField.NoteSize iconSize, int row, int column);
}
