/*
 * Checks that VideoViewActivity, opened with the intent IntentUtils.getVideoViewIntent builds,
 * hands the URI unchanged, port included, to its VideoView; Robolectric's VideoView shadow records
 * the URI set on it, so nothing has to play.
 */
package com.zenrivo.easysquare.usecases.service.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    @Test
    public void playsTheUriExtra() {
        Uri uri = Uri.parse("http://127.0.0.1:8191/media/video/intro.mp4");
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, IntentUtils.getVideoViewIntent(uri)).setup().get();
        VideoView video = activity.findViewById(R.id.video_view);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
    }
}
