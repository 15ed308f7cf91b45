/*
 * Models a form field holding one audio recording, read from an optional audio child element. Both
 * constructors set the type code "af". The copy constructor shares the source's Audio object, and
 * the field counts as filled out only while a recording is present.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A recording to listen to: &lt;audiofield&gt;&lt;audio resourceId=".."/&gt;&lt;/audiofield&gt;.
 */
@Root(strict = false)
public class AudioField extends Field {
    @Element(name = "audio", required = false)
    private Audio audio;

    public AudioField() {
        super();
        this.type = "af";
    }

    public AudioField(BaseElement copy) {
        super(copy);
        // The cast throws ClassCastException when copy is not an AudioField.
        this.audio = ((AudioField) copy).audio;
        this.type = "af";
    }

    /**
     * @return the recording, or null
     */
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    @Override
    public boolean isFilledOut() {
        return audio != null;
    }

    @Override
    public BaseElement findElementByXmlId(String xmlId) {
        if (Objects.equals(this.xmlId, xmlId)) {
            return this;
        }
        // Also answers for the recording's own xml id, so lookups can reach the Audio; any other
        // id gives null.
        return audio != null && Objects.equals(audio.getId(), xmlId) ? audio : null;
    }

    @Override
    public String getFieldIcon() {
        return IconTextView.Defaults.AUDIO;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPAudioField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_audiofield;
    }
}
