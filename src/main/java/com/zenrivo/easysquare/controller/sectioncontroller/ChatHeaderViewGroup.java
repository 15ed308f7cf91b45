/*
 * Chat-sheet section header that shows the subtitle pushed by its presenter and hides it when the
 * subtitle is empty. The subtitle and the title take the same horizontal alignment from the
 * section. The presenter is built once from the section given to setModelData.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.Alignment;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.util.widget.EsqTextView;

/**
 * Header of a section in a chat sheet: the chat subtitle, placed left, centred or right.
 */
public class ChatHeaderViewGroup extends EsqFieldViewGroup<ChatHeaderView, ChatHeaderPresenter> implements ChatHeaderView {

    private Section modelData;
    private ChatHeaderPresenter presenter;
    private EsqTextView subtitleTextView;

    public ChatHeaderViewGroup(Context context) {
        super(context);
    }

    public ChatHeaderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatHeaderViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ChatHeaderPresenter createPresenter() {
        // setModelData must run before the first call, because the section is captured here; later
        // calls reuse the same presenter.
        if (presenter == null) {
            presenter = new ChatHeaderPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (Section) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        subtitleTextView = findViewById(R.id.subtitle_text);
    }

    @Override
    public void updateSubTitleTextView(String subtitle, Alignment alignment) {
        if (subtitleTextView != null) {
            subtitleTextView.setText(subtitle);
            // The subtitle must not be null; an empty one is set to GONE and takes no space.
            subtitleTextView.setVisibility(subtitle.isEmpty() ? GONE : VISIBLE);
            // right maps to END, center to CENTER_HORIZONTAL, and left or any other value,
            // including null, to START.
            int gravity = alignment == Alignment.right ? Gravity.END : alignment == Alignment.center ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            subtitleTextView.setGravity(gravity);
            if (titleTextView != null) {
                // The title, which the base class holds, follows the subtitle's alignment so both
                // lines line up.
                titleTextView.setGravity(gravity);
            }
        }
    }

    /**
     * Taps on the header do nothing.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
