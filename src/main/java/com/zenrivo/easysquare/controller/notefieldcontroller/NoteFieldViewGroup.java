/*
 * Renders a note field as a vertical list of markdown text lines beside an icon placed in a small
 * grid. The presenter is created lazily from the model given to setModelData. On attach the
 * presenter calls initView, then the alignment and style setters, then the update methods, so the
 * child views and context exist before they are used. Each text update rebuilds the list from
 * scratch, and NoteSize values are mapped to text styles and dimension resources.
 */
package com.zenrivo.easysquare.controller.notefieldcontroller;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.circularreveal.CircularRevealGridLayout;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.easysquare.data.forms.NoteField.NoteSize;
import com.zenrivo.easysquare.data.forms.NoteField.NoteStyle;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.markdown.EsqMarkdownParser;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;

public class NoteFieldViewGroup extends EsqFieldViewGroup<NoteFieldView, NoteFieldPresenter> implements NoteFieldView {

    /**
     * Gravity remembered from initNoteAlignment and applied to every text line built later.
     */
    int currentAlignment;
    private NoteFieldPresenter presenter;
    private NoteField modelData;
    private LinearLayout noteList;
    private IconTextView iconView;
    private CircularRevealGridLayout gridForIconPosition;
    private Context context;

    public NoteFieldViewGroup(Context context) {
        super(context);
    }

    public NoteFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteFieldViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @NonNull
    @Override
    public NoteFieldPresenter createPresenter() {
        // Created once and reused; setModelData must have run before this, since the presenter
        // keeps the NoteField passed here.
        if (presenter == null) {
            presenter = new NoteFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (NoteField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        gridForIconPosition = findViewById(R.id.grid_icon_position);
        noteList = findViewById(R.id.note_list);
        iconView = findViewById(R.id.note_icon);
        // Kept for the update methods, which build views and parse colors with it.
        context = getContext();
    }

    @Override
    public void initNoteStyle(NoteStyle style) {
        if (noteList != null) {
            // Only WARNING changes anything, turning off the icon's required flag; the other
            // styles leave it as it is.
            switch (style) {
                case WARNING:
                    iconView.setRequired(false);
                    break;
                case INFO:
                case CAPTION:
                case ITEM:
                default:
                    break;
            }
        }
    }

    @Override
    public void initNoteAlignment(int alignment) {
        if (noteList != null) {
            noteList.setGravity(alignment);
            currentAlignment = alignment;
        }
    }

    @Override
    public void updateNoteTextView(ArrayList<String> texts, String textColor, String titleColor, NoteSize noteSize) {
        if (noteList != null) {
            // An empty list hides the whole block; otherwise the old lines are removed first so
            // repeated updates don't stack.
            if (texts.isEmpty()) {
                noteList.setVisibility(GONE);
            } else {
                noteList.removeAllViews();
                UrlHandler urlHandler = new UrlHandler(EditSessionProvider.getInstance().getEditSession(getSessionId()).actionExecutor(), context);
                // Black is the fallback passed to Utils.parseColor for both the text and the title
                // color.
                int fallbackColor = context.getResources().getColor(R.color.black);
                int basicColor = Utils.parseColor(context, textColor, fallbackColor);
                int headerColor = Utils.parseColor(context, titleColor, fallbackColor);

                for (String textcontent : texts) {
                    TextView textView = new TextView(context);
                    textView.setTextAppearance(context, getStyleFromSize(noteSize));
                    // Lines starting with "#" take the title color and the others the text color.
                    // The markdown pass still receives the basic color.
                    textView.setTextColor(textcontent.startsWith("#") ? headerColor : basicColor);
                    if (textcontent.startsWith(" ")) {
                        textcontent = Utils.replaceSpacesAtBeginning(textcontent);}
                    EsqMarkdownParser.setMarkdown(textView, textcontent, basicColor, urlHandler);
                    textView.setGravity(currentAlignment);
                    noteList.addView(textView);
                }
                noteList.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void updateIconView(String icon, String iconColor, NoteStyle style, NoteSize iconSize, int row, int column) {
        if (iconView != null && gridForIconPosition != null) {
            // An empty icon name hides the icon, but it is still sized, colored and positioned.
            iconView.setVisibility(icon.isEmpty() ? GONE : VISIBLE);
            iconView.setTypeface(IconTextView.getFontName(icon));
            iconView.setIcon(icon);
            // The sizes are resource dimensions in pixels, hence COMPLEX_UNIT_PX.
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSizeFromStyle(style, iconSize));
            int colorToSet = Utils.parseColor(context, iconColor, Color.BLACK);
            iconView.setTextColor(colorToSet);
            // Only column 1 uses the given row as its grid row; other columns sit in row 1. The
            // row also picks the vertical alignment: 0 is top, 2 is bottom, and anything else is
            // centered. For example, row 0 with column 0 gives row spec (1, TOP) and column spec
            // (0, CENTER), while row 2 with column 1 gives (2, BOTTOM) and (1, CENTER).
            gridForIconPosition.updateViewLayout(iconView, new GridLayout.LayoutParams(
                    GridLayout.spec(column == 1 ? row : 1, row == 0 ? GridLayout.TOP : row == 2 ? GridLayout.BOTTOM : GridLayout.CENTER), GridLayout.spec(column, GridLayout.CENTER)));
        }
    }

    /**
     * The styles INFO, WARNING, ITEM and CAPTION have fixed icon sizes; any other style takes its
     * size from iconSize.
     */
    private float getSizeFromStyle(NoteStyle style, NoteSize iconSize) {
        float size;
        switch (style) {
            case INFO:
            case WARNING:
            case ITEM:
                size = getResources().getDimension(R.dimen.notefield_icon_size_regular);
                break;
            case CAPTION:
                size = getResources().getDimension(R.dimen.notefield_icon_size_small);
                break;
            default:
                size = getValueFromIconSize(iconSize);
                break;
        }
        return size;
    }

    /**
     * Maps each NoteSize to its dimension resource; unmatched values fall back to the regular
     * size.
     */
    private float getValueFromIconSize(NoteSize iconSize) {
        float size;
        switch (iconSize) {
            case micro:
                size = getResources().getDimension(R.dimen.notefield_icon_size_micro);
                break;
            case mini:
                size = getResources().getDimension(R.dimen.notefield_icon_size_mini);
                break;
            case small:
                size = getResources().getDimension(R.dimen.notefield_icon_size_small);
                break;
            case regular:
                size = getResources().getDimension(R.dimen.notefield_icon_size_regular);
                break;
            case large:
                size = getResources().getDimension(R.dimen.notefield_icon_size_large);
                break;
            case huge:
                size = getResources().getDimension(R.dimen.notefield_icon_size_huge);
                break;
            case gigantic:
                size = getResources().getDimension(R.dimen.notefield_icon_size_gigantic);
                break;
            case epic:
                size = getResources().getDimension(R.dimen.notefield_icon_size_epic);
                break;
            default:
                size = getResources().getDimension(R.dimen.notefield_icon_size_regular);
                break;
        }
        return size;
    }

    /**
     * Maps each NoteSize to a text appearance style; unmatched values return 0.
     */
    private int getStyleFromSize(NoteSize noteSize) {
        int style = 0;
        switch (noteSize) {
            case micro:
                style = R.style.NoteField_Micro;
                break;
            case mini:
                style = R.style.NoteField_Mini;
                break;
            case small:
                style = R.style.NoteField_Small;
                break;
            case regular:
                style = R.style.NoteField_regular;
                break;
            case large:
                style = R.style.NoteField_Large;
                break;
            case huge:
                style = R.style.NoteField_Huge;
                break;
            case gigantic:
                style = R.style.NoteField_Gigantic;
                break;
            case epic:
                style = R.style.NoteField_Epic;
                break;
            default:
                break;
        }
        return style;
    }

    /**
     * Touching a note field triggers nothing.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
