package com.zenrivo.easysquare.usecases.sheet;

import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.forms.Field;

import java.util.ArrayList;

/**
 * Sheet adapter of a chat sheet: its section headers show as chat headers.
 */
public class ChatSheetRecyclerViewAdapter extends SheetRecyclerViewAdapter {

    public ChatSheetRecyclerViewAdapter(ArrayList<Field> fieldList, ArrayList<Integer> spanList, FormElementControllerFactory factory, String sessionId) {
        super(fieldList, spanList, factory, sessionId);
    }

    @Override
    protected boolean isChat() {
        return true;
    }
}
