package com.zenrivo.easysquare.usecases.box.choice;

import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.editsession.FormEditSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * State of the choice list of one level of a choice field: the choices below the current choice
 * (or the field's top level), filtered by the search text. Selections go through the edit session.
 */
public class ChoiceViewModel {

    public ChoiceListAdapter choiceAdapter;
    private final ChoiceField choiceField;
    private final Choice currentChoice;
    private final FormEditSession editSession;
    private String searchText = "";

    public ChoiceViewModel(ChoiceField choiceField, Choice currentChoice, FormEditSession editSession) {
        this.choiceField = choiceField;
        this.currentChoice = currentChoice;
        this.editSession = editSession;
    }

    public ChoiceField getChoiceField() {
        return choiceField;
    }

    public Choice getCurrentChoice() {
        return currentChoice;
    }

    public boolean isMultipleChoiceField() {
        return choiceField.isMultipleChoice();
    }

    public boolean showSearchIcon() {
        return true;
    }

    /**
     * @return the choices of the current level, or while searching every choice below it whose
     * title contains the search text
     */
    public List<Choice> getCurrentChoiceList() {
        List<Choice> level = currentChoice != null ? currentChoice.getChoices() : choiceField.getChoices();
        if (searchText.isEmpty()) return level;
        List<Choice> result = new ArrayList<>();
        collectMatches(level, searchText.toLowerCase(Locale.ROOT), result);
        return result;
    }

    private static void collectMatches(List<Choice> choices, String query, List<Choice> result) {
        for (Choice choice : choices) {
            if (choice.getTitle().toLowerCase(Locale.ROOT).contains(query)) result.add(choice);
            collectMatches(choice.getChoices(), query, result);
        }
    }

    public void searchChoices(String text) {
        searchText = text == null ? "" : text.trim();
    }

    /**
     * Selects a leaf choice; in a multiple choice field a selected leaf is deselected instead.
     */
    public void selectChoiceInModel(Choice choice) {
        String oldValue = choiceField.getSelectionString();
        choiceField.selectChoice(choice, !isMultipleChoiceField() || !choice.isSelected());
        choiceEdited(oldValue);
    }

    public void deselectAllChoices() {
        String oldValue = choiceField.getSelectionString();
        for (Choice choice : choiceField.getSelectedChoices()) choiceField.selectChoice(choice, false);
        choiceEdited(oldValue);
    }

    private void choiceEdited(String oldValue) {
        String newValue = choiceField.getSelectionString();
        if (!newValue.equals(oldValue))
            editSession.fieldValueEdited(choiceField, EditChange.withChangeValue(oldValue, newValue));
        if (choiceAdapter != null) choiceAdapter.notifyDataSetChanged();
    }
}
