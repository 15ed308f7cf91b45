/*
 * Shows an audio field's play and record buttons and forwards each press to AudioFieldPresenter,
 * which decides whether it starts or stops. The AudioField stored by setModelData builds the
 * presenter once in createPresenter, and updateButtons turns the presenter's four flags into
 * button states.
 */
package com.zenrivo.easysquare.controller.audiofieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.AudioField;

/**
 * Audio field: a play/stop button and, where the field is editable, a record/stop button.
 */
public class AudioFieldViewGroup extends EsqFieldViewGroup<AudioFieldView, AudioFieldPresenter> implements AudioFieldView {

    private AudioField modelData;
    private AudioFieldPresenter presenter;
    private Button playButton;
    private Button recordButton;

    public AudioFieldViewGroup(Context context) {
        super(context);
    }

    public AudioFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public AudioFieldPresenter createPresenter() {
        // Reused once created; setModelData has to run first, since the presenter is built from
        // modelData.
        if (presenter == null) {
            presenter = new AudioFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (AudioField) element;
    }

    @Override
    public void initView() {
        super.initView();
        playButton = findViewById(R.id.audio_play_button);
        recordButton = findViewById(R.id.audio_record_button);
        playButton.setOnClickListener(v -> presenter.playPressed());
        recordButton.setOnClickListener(v -> presenter.recordPressed());
    }

    @Override
    public void updateButtons(boolean canPlay, boolean playing, boolean canRecord, boolean recording) {
        // Play is disabled with no audio and during recording; canPlay true with recording true
        // still gives a disabled button.
        playButton.setEnabled(canPlay && !recording);
        playButton.setText(playing ? R.string.media_stop : R.string.media_play);
        // A read-only field hides the record button entirely rather than disabling it.
        recordButton.setVisibility(canRecord ? View.VISIBLE : View.GONE);
        recordButton.setText(recording ? R.string.media_stop : R.string.media_record);
    }

    /**
     * No row-touch action; all work goes through the two buttons.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
