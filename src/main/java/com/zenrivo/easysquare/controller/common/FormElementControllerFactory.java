package com.zenrivo.easysquare.controller.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Section;

/**
 * Creates the view of a form element from its layout, whose root is the element's view group,
 * and hands it the element and the edit session id before it is attached (the presenter is
 * created on attach from both).
 */
public class FormElementControllerFactory {

    private final Context context;

    public FormElementControllerFactory(Context context) {
        this.context = context;
    }

    /**
     * @param chat true for the entries of a chat sheet, whose section headers show as chat headers
     */
    public View createView(ViewGroup parent, Field field, String sessionId, boolean chat) {
        View view = LayoutInflater.from(context).inflate(getLayoutID(field, chat), parent, false);
        if (view instanceof EsqFieldViewGroup) {
            ((EsqFieldViewGroup) view).setSessionId(sessionId);
            ((BaseFieldView) view).setModelData(field);
        }
        return view;
    }

    private static int getLayoutID(Field field, boolean chat) {
        // A section is listed twice: as header (its own entry) and as body (a copy, the footer).
        if (field instanceof Section && ((Section) field).isSectionHeader())
            return chat ? R.layout.viewgroup_formelement_chat_header : R.layout.viewgroup_formelement_section_header;
        return field.getLayoutID();
    }
}
