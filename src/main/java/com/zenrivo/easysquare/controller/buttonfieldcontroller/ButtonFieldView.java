/*
 * Adds the button's icon setup and a confirmation prompt that runs a callback once accepted.
 */
package com.zenrivo.easysquare.controller.buttonfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.actions.Confirmation;

/**
 * View side of a button field.
 */
public interface ButtonFieldView extends BaseFieldView {

    void initButton(String icon);

    void showConfirmation(Confirmation confirmation, Runnable onConfirmed);
}
