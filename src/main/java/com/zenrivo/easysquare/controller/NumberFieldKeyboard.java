/*
 * On-screen keyboard for number fields that writes into whatever InputConnection it is given, in
 * place of the system keyboard. Inflating the layout wires every button to this view as its click
 * listener and maps each button id to its key text from string resources. A click commits that
 * text or handles space, delete and enter specially, and nothing happens while no connection is
 * set. The edit text reference is only stored and returned here.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.FormElementEditText;

public class NumberFieldKeyboard extends ConstraintLayout implements View.OnClickListener {

	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;
	Button button0;
	Button buttonSpace;
	Button buttonDecimalSeparator;
	Button buttonPlus;
	Button buttonMinus;
	Button buttonMultiply;
	Button buttonDivide;
	Button buttonLeftBracket;
	Button buttonRightBracket;
	Button buttonDelete;
	Button buttonEnter;

	private FormElementEditText editText;

	/**
	 * Maps button ids to the text committed for them. Delete and enter get entries too, but
	 * onClick handles those ids in their own cases.
	 */
	private SparseArray<String> keyValues = new SparseArray<>();

	private InputConnection inputConnection;

	public NumberFieldKeyboard(Context context) {
		this(context, null);
	}

	public NumberFieldKeyboard(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public NumberFieldKeyboard(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
	}

	/**
	 * Inflating with attachToRoot true adds the layout as this view's child, so the later lookups
	 * find the buttons. Each button must exist in the layout, because setOnClickListener is called
	 * on every lookup result.
	 */
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.numberfield_keyboard, this, true);
		ConstraintLayout layout = findViewById(R.id.layout_keyboard_buttons);

		button1 = layout.findViewById(R.id.button_1);
		button1.setOnClickListener(this);

		button2 = layout.findViewById(R.id.button_2);
		button2.setOnClickListener(this);

		button3 = layout.findViewById(R.id.button_3);
		button3.setOnClickListener(this);

		button4 = layout.findViewById(R.id.button_4);
		button4.setOnClickListener(this);

		button5 = layout.findViewById(R.id.button_5);
		button5.setOnClickListener(this);

		button6 = layout.findViewById(R.id.button_6);
		button6.setOnClickListener(this);

		button7 = layout.findViewById(R.id.button_7);
		button7.setOnClickListener(this);

		button8 = layout.findViewById(R.id.button_8);
		button8.setOnClickListener(this);

		button9 = layout.findViewById(R.id.button_9);
		button9.setOnClickListener(this);

		button0 = layout.findViewById(R.id.button_0);
		button0.setOnClickListener(this);

		buttonSpace = layout.findViewById(R.id.button_space);
		buttonSpace.setOnClickListener(this);

		buttonDecimalSeparator = layout.findViewById(R.id.button_decimal_separator);
		buttonDecimalSeparator.setOnClickListener(this);

		buttonPlus = layout.findViewById(R.id.button_plus);
		buttonPlus.setOnClickListener(this);

		buttonMinus = layout.findViewById(R.id.button_minus);
		buttonMinus.setOnClickListener(this);

		buttonMultiply = layout.findViewById(R.id.button_multiply);
		buttonMultiply.setOnClickListener(this);

		buttonDivide = layout.findViewById(R.id.button_divide);
		buttonDivide.setOnClickListener(this);

		buttonLeftBracket = layout.findViewById(R.id.button_left_bracket);
		buttonLeftBracket.setOnClickListener(this);

		buttonRightBracket = layout.findViewById(R.id.button_right_bracket);
		buttonRightBracket.setOnClickListener(this);

		buttonDelete = layout.findViewById(R.id.button_delete);
		buttonDelete.setOnClickListener(this);

		buttonEnter = layout.findViewById(R.id.button_enter);
		buttonEnter.setOnClickListener(this);

		keyValues.put(R.id.button_1, context.getResources().getString(R.string.key_1));
		keyValues.put(R.id.button_2, context.getResources().getString(R.string.key_2));
		keyValues.put(R.id.button_3, context.getResources().getString(R.string.key_3));
		keyValues.put(R.id.button_4, context.getResources().getString(R.string.key_4));
		keyValues.put(R.id.button_5, context.getResources().getString(R.string.key_5));
		keyValues.put(R.id.button_6, context.getResources().getString(R.string.key_6));
		keyValues.put(R.id.button_7, context.getResources().getString(R.string.key_7));
		keyValues.put(R.id.button_8, context.getResources().getString(R.string.key_8));
		keyValues.put(R.id.button_9, context.getResources().getString(R.string.key_9));
		keyValues.put(R.id.button_0, context.getResources().getString(R.string.key_0));
		keyValues.put(R.id.button_space, context.getResources().getString(R.string.key_space));
		keyValues.put(R.id.button_decimal_separator, context.getResources().getString(R.string.key_decimal_separator));
		keyValues.put(R.id.button_plus, context.getResources().getString(R.string.key_plus));
		keyValues.put(R.id.button_minus, context.getResources().getString(R.string.key_minus));
		keyValues.put(R.id.button_multiply, context.getResources().getString(R.string.key_multiply));
		keyValues.put(R.id.button_divide, context.getResources().getString(R.string.key_divide));
		keyValues.put(R.id.button_left_bracket, context.getResources().getString(R.string.key_left_bracket));
		keyValues.put(R.id.button_right_bracket, context.getResources().getString(R.string.key_right_bracket));
		keyValues.put(R.id.button_delete, context.getResources().getString(R.string.key_delete));
		keyValues.put(R.id.button_enter, context.getResources().getString(R.string.key_enter));
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored until setInputConnection has received a non-null connection.
		if (inputConnection == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.button_space: {
				// A newCursorPosition of 1 puts the cursor just after the committed text.
				inputConnection.commitText(" ", 1);
				break;
			}
			case R.id.button_delete: {
				// The 0 flag asks for plain text without styles; null or empty means nothing is
				// selected.
				CharSequence selectedText = inputConnection.getSelectedText(0);

				if (TextUtils.isEmpty(selectedText)) {
					// no selection, so delete previous character
					inputConnection.deleteSurroundingText(1, 0);
				} else {
					// delete the selection
					inputConnection.commitText("", 1);
				}
				break;
			}
			case R.id.button_enter: {
				// Sends the done action to the connected editor, as the done key of a system
				// keyboard would.
				inputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
				break;
			}
			default: {
				// Any other button commits its mapped text; for example, button_5 commits the
				// string of key_5.
				String value = keyValues.get(view.getId());
				inputConnection.commitText(value, 1);
			}
		}
	}

	/**
	 * A connection is taken only when none is set, or when ic is null. To move to another field,
	 * null must be passed first. For example, setting A and then B keeps A, while setting A, then
	 * null, then B gives B.
	 */
	public void setInputConnection(InputConnection ic) {
		if (inputConnection == null || ic == null) {
			inputConnection = ic;
		}
	}

	public void setEditText(FormElementEditText editText) {
		this.editText = editText;
	}

	public FormElementEditText getEditText() {
		return editText;
	}
}
