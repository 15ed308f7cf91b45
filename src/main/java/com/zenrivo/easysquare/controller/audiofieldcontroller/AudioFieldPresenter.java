/*
 * Plays and records an audio field's sound. The null state of player and recorder drives both
 * toggles and the button flags sent to the view. playPressed plays from the local path or a cached
 * download; recordPressed, once RECORD_AUDIO is granted, records an .m4a file under the app's
 * files/audio folder. A kept recording becomes the field's Audio and is reported to the edit
 * session, and detachView releases both player and recorder.
 */
package com.zenrivo.easysquare.controller.audiofieldcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.Audio;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Presenter of an audio field: plays its recording (the local one while it is not uploaded, else
 * the portal's through the resource cache) and, on an editable field, records a new one, which
 * the save uploads as a dirty resource.
 */
public class AudioFieldPresenter extends BaseFieldPresenter<AudioFieldView> {

    private final AudioField fieldModel;
    private AudioFieldView view;
    private MediaPlayer player;
    private MediaRecorder recorder;
    /**
     * Target file of the current or latest recording; stopRecording reads it when the recording is
     * kept.
     */
    private File recording;

    AudioFieldPresenter(AudioField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(AudioFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        super.updateView();
        // The flags are: has audio, is playing, is editable, is recording; the view enables and
        // labels its buttons from them.
        view.updateButtons(fieldModel.getAudio() != null, player != null, fieldModel.isEditable(), recorder != null);
    }

    @Override
    public void detachView() {
        // stopRecording(false) discards an unfinished recording instead of making it the field's
        // audio when the view goes.
        stopPlaying();
        stopRecording(false);
        super.detachView();
    }

    void playPressed() {
        if (player != null) {
            stopPlaying();
        } else if (fieldModel.getAudio() != null && fieldModel.getAudio().getLocalDirtyFilePath() != null) {
            play(fieldModel.getAudio().getLocalDirtyFilePath());
        } else {
            // Without a local file the sound comes from the resource cache; the refresh right
            // after this request runs before play starts, and play refreshes again once it begins.
            ResourceManager.getInstance().getAudioResourceForAudioField(ESQAccountManager.getInstance().getCurrentAccount(),
                    fieldModel, editSession.getServiceId(), new ESQCallback<ResourceCacheEntry>() {
                        @Override
                        public void onResponse(ResourceCacheEntry entry) {
                            play(entry.getFilename());
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            Timber.w("Audio of %s not loaded: %s", fieldModel.getUuid(), errorMessage);
                        }
                    });
        }
        updateView();
    }

    private void play(String path) {
        // A new player for each play; any failure in setDataSource, prepare or start releases it
        // through stopPlaying, so player is back to null.
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // On completion the player is released and the play button returns to its idle label.
            player.setOnCompletionListener(mp -> {
                stopPlaying();
                updateView();
            });
            // prepare is synchronous here, so start follows on a ready player.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Audio %s not playable", path);
            stopPlaying();
        }
        updateView();
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void recordPressed() {
        if (recorder != null) {
            stopRecording(true);
        } else if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the request is only sent and this press records nothing; a
            // later press records once it is granted.
            ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 702);
        } else {
            stopPlaying();
            File dir = FileUtils.createFolder(new File(view.getContext().getFilesDir(), "audio").getAbsolutePath());
            // A fresh UUID name for each recording, so earlier recordings' files are not
            // overwritten.
            recording = new File(dir, Utils.createUUID() + ".m4a");
            recorder = new MediaRecorder();
            // MediaRecorder needs source, then format, then encoder and output file before
            // prepare; calling them out of this order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getAbsolutePath());
            try {
                recorder.prepare();
                recorder.start();
            } catch (IOException | RuntimeException e) {
                // On failure the recorder is released and nulled, so the button returns to record
                // and no file is attached.
                Timber.e(e, "Recording not started");
                recorder.release();
                recorder = null;
            }
        }
        updateView();
    }

    /**
     * @param keep whether the recording becomes the field's audio
     */
    private void stopRecording(boolean keep) {
        // A no-op when not recording, which lets detachView call it unconditionally.
        if (recorder == null) {
            return;
        }
        try {
            // stop throws a RuntimeException when no valid data was captured, for instance when
            // stopped right after start; the file is then not kept.
            recorder.stop();
        } catch (RuntimeException e) {
            Timber.e(e, "Recording not stopped cleanly");
            keep = false;
        }
        // Released whether or not stop succeeded, so recorder is always null afterwards.
        recorder.release();
        recorder = null;
        if (keep) {
            // The new Audio gets its own UUID id and the local path, which playPressed then
            // prefers over the cache; the session is told with a null change.
            Audio audio = new Audio();
            audio.setId(Utils.createUUID());
            audio.setLocalDirtyFilePath(recording.getAbsolutePath());
            audio.setFileName(recording.getName());
            fieldModel.setAudio(audio);
            editSession.fieldValueEdited(fieldModel, null);
        }
    }
}
