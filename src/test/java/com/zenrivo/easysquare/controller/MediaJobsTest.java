/*
 * Robolectric tests that drive the media fields of form f-all (signature, images, gallery,
 * attachment, audio, PDF, QR scanner, and the signature's location) through FormActivity and the
 * activities those fields start. They check field models, the saved form XML and the portal's
 * stored resources. Before each test, static state left by earlier tests is reset by reflection
 * and the cached files of the form's three resources are deleted. The form is then opened, and the
 * test waits until all three are cached again and no HTTP call is running. Started activities are
 * built from the intents the form records, and reopen() follows the save's answer link to a new
 * FormActivity and takes over its edit session.
 */
package com.zenrivo.easysquare.controller;

import static com.zenrivo.easysquare.portal.PortalStandIn.clickDialogButton;
import static com.zenrivo.easysquare.portal.PortalStandIn.tap;
import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.cache.ResourceCache;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit.ImageEditActivity;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imagepicker.ImagePickerActivity;
import com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager.ImageViewPagerActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SimpleMapActivity;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivityTest;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The media fields as the app shows them: FormActivity started from the home screen for service
 * "repairs", box "inbox", its form "f-all" from the portal stand-in, whose resources (img-1,
 * pdf-1, snd-1) the app downloads; each field's view is taken from the form's list.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Service that is both logged into and opened.
     */
    private static final String SERVICE = "repairs";
    /**
     * Resource ids the form refers to; each test deletes their cached files and waits for them to
     * be fetched again.
     */
    private static final String[] RESOURCES = {"img-1", "pdf-1", "snd-1"};
    /**
     * Set by each login; tests read its recorded calls, its saved form XML and its stored
     * resources.
     */
    private static PortalServer portal;
    private FormActivity activity;
    /**
     * The open form's edit session; reopen() replaces it, but the listener stays on the session it
     * was added to.
     */
    private FormEditSession session;
    private final List<BaseElement> changes = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        // Logging in comes before the resets and the form opening below.
        portal = PortalStandIn.logIn(SERVICE);
        // A download whose answer was dropped with an earlier test's main looper would keep its id
        // waiting in the resource manager for good, so each test gets a fresh one.
        java.lang.reflect.Field manager = ResourceManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // FileProvider keeps the paths of the first test's data folder; each test has its own.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // The cache outlives a test: each test has the app download the resources anew.
        ResourceCache cache = EasysquareApplication.getResourceCache();
        // Deletes the cached file of each resource the cache already knows; ids not cached yet are
        // skipped.
        for (String id : RESOURCES) {
            if (cache.contains(id)) new File(cache.get(id).getFilename()).delete();
        }
        // openForm() leaves the form loaded and its list laid out.
        activity = openForm();
        // The app preloads the form's resources from the portal; a job starts once all answers are in.
        waitFor(() -> Arrays.stream(RESOURCES).allMatch(cache::contains)
                && OkSingleton.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        // Each resource must have been requested from the portal with a get command carrying its
        // id, so the preload went over the network.
        for (String id : RESOURCES) {
            assertTrue(portal.calls().stream().anyMatch(c -> "get".equals(c.params.get("command")) && id.equals(c.params.get("id"))));
        }
        // Taken after loading, so events from the load are not collected.
        session = activity.formViewModel.getFormEditSession();
        session.addSessionListener(new EditSessionListener() {
            @Override
            public void onBaseElementChanged(BaseElement element) {
                changes.add(element);
            }

            @Override
            public void onSaveFormAction() {
            }
        });
    }

    // job 1
    @Test
    public void signatureIsDrawnSavedShownAndCleared() throws Exception {
        SignatureField field = (SignatureField) element("sg1");
        // openSigning taps the row and builds the SignatureActivity from the intent that tap
        // started.
        SignatureActivity sign = openSigning();
        draw(sign);
        // Save finishes the activity. The test expects one local image file with content, the
        // account's username and a timestamp on the field, and the field among the changes.
        sign.findViewById(R.id.signature_saveButton).performClick();
        assertTrue(sign.isFinishing());
        assertEquals(1, field.getImages().size());
        assertTrue(new File(field.getImages().get(0).getLocalDirtyFilePath()).length() > 0);
        assertEquals(account().getUsername(), field.getUsername());
        assertNotNull(field.getTimeStamp());
        assertTrue(changes.contains(field));
        // The row shows the signature later than the model has it, so the drawable is polled for.
        waitFor(() -> ((ImageView) view("sg1").findViewById(R.id.signature_image)).getDrawable() != null);
        assertFalse(((TextView) view("sg1").findViewById(R.id.signature_timestamp)).getText().toString().isEmpty());

        // Saved twice with nothing drawn; the test expects the field's images to be emptied and
        // the timestamp line to end with the account's username.
        sign = openSigning();
        sign.findViewById(R.id.signature_saveButton).performClick();
        sign.findViewById(R.id.signature_saveButton).performClick();
        assertTrue(field.getImages().isEmpty());
        waitFor(() -> ((TextView) view("sg1").findViewById(R.id.signature_timestamp)).getText().toString().endsWith(account().getUsername()));
    }

    // job 2
    @Test
    public void imageFieldTakesAPhotoShowsPagesAndDeletes() throws Exception {
        ImageField field = (ImageField) element("i1");
        // The form's own image must be shown before the add button is used.
        waitFor(() -> thumbnail("i1", 0).getDrawable() != null);
        view("i1").findViewById(R.id.image_add_button).performClick();
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera permission is granted before the picker is set up, so its chooser carries a
        // camera intent as the first initial intent.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The content URI path starts with the provider's path name, and cutting from the second
        // slash keeps the rest: /name/dir/a.jpg becomes /dir/a.jpg. That is resolved under the
        // picker's files folder, where a 40×30 JPEG is written as the camera's shot.
        File shot = new File(picker.getFilesDir(), output.getPath().substring(output.getPath().indexOf("/", 1)));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The chooser result comes back with no data intent and the dialog that follows is
        // confirmed; the field then holds two images, the form's own and the shot.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        assertEquals(2, field.getImages().size());
        waitFor(() -> thumbnails("i1").getChildCount() == 2);

        // Opening thumbnail 1 starts the pager at page 1 of 2.
        thumbnail("i1", 1).performClick();
        Intent pagerIntent = shadowOf(activity).getNextStartedActivity();
        ImageViewPagerActivity pager = Robolectric.buildActivity(ImageViewPagerActivity.class, pagerIntent).setup().get();
        // Idling lets the pager fill its adapter.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = pager.findViewById(R.id.image_viewpager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        View page = pages.getChildAt(0);
        // Drains every start already recorded on the pager, so the assertNull below sees only what
        // the image click starts.
        while (shadowOf(pager).getNextStartedActivity() != null) {
            // earlier starts (the picker's chooser) are not of interest here
        }
        // Clicking the image itself starts nothing; the edit button starts ImageEditActivity and
        // finishes the pager.
        page.findViewById(R.id.image).performClick();
        assertNull(shadowOf(pager).getNextStartedActivity());
        page.findViewById(R.id.to_edit_page_button).performClick();
        Intent editIntent = shadowOf(pager).getNextStartedActivity();
        assertTrue(pager.isFinishing());
        ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, editIntent).setup().get();
        // The image index comes from the edit intent's "image" extra, default 0; its path before
        // the edit is kept for comparison.
        String before = field.getImages().get(editIntent.getIntExtra("image", 0)).getLocalDirtyFilePath();
        edit.findViewById(R.id.image_edit_rotate).performClick();
        // Rotate, then save, goes back to the pager, and the image's local path must change.
        edit.findViewById(R.id.image_edit_save).performClick();
        assertEquals(ImageViewPagerActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertFalse(field.getImages().get(editIntent.getIntExtra("image", 0)).getLocalDirtyFilePath().equals(before));

        // A long click asks to delete; confirming leaves one image and one thumbnail.
        thumbnail("i1", 1).performLongClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, field.getImages().size());
        waitFor(() -> thumbnails("i1").getChildCount() == 1);
    }

    // job 3
    @Test
    public void galleryShowsItsPicturesAndZooms() throws Exception {
        // A gallery only shows pictures: its add button is gone, and its thumbnails are scaled
        // FIT_CENTER.
        waitFor(() -> thumbnail("g1", 0).getDrawable() != null);
        assertEquals(View.GONE, view("g1").findViewById(R.id.image_add_button).getVisibility());
        assertEquals(ImageView.ScaleType.FIT_CENTER, thumbnail("g1", 0).getScaleType());
        thumbnail("g1", 0).performClick();
        assertEquals(ImageViewPagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // job 4
    @Test
    public void attachmentOpensAddsAndRemovesFiles() throws Exception {
        AttachmentField field = (AttachmentField) element("at1");
        // Each attachment row holds the file name at child 0 and a remove control at child 1.
        TextView name = (TextView) attachmentRow(0).getChildAt(0);
        assertEquals("manual.pdf", name.getText().toString());
        name.performClick();
        // The file opens in PDFActivity with its local path in the r_path extra, and that file
        // must exist.
        Intent opened = nextStarted();
        assertEquals(PDFActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(new File(opened.getStringExtra("r_path")).exists());

        // The add button leads to ImagePickerActivity, as it does for images.
        view("at1").findViewById(R.id.attachment_add_button).performClick();
        assertEquals(ImagePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Removing the only file empties the field and reports it as changed.
        attachmentRow(0).getChildAt(1).performClick();
        assertTrue(field.getFiles().isEmpty());
        assertTrue(changes.contains(field));
    }

    // job 4: a picked file that cannot be read is reported, and the field keeps its files
    @Test
    public void unreadablePickedFileIsReported() throws Exception {
        AttachmentField field = (AttachmentField) element("at1");
        int files = field.getFiles().size();
        // gone.pdf is never created, so the picked URI points at no file; after the dialog is
        // confirmed the picker finishes and the file count is unchanged.
        ImagePickerActivity picker = pick("at1", R.id.attachment_add_button, new File(activity.getCacheDir(), "gone.pdf"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        assertEquals(files, field.getFiles().size());
    }

    // job 5
    @Test
    public void audioPlaysAndRecords() throws Exception {
        // Every media source gets a 1000 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioField field = (AudioField) element("a1");
        view("a1").findViewById(R.id.audio_play_button).performClick();
        // While playing, the play button shows the stop label.
        waitFor(() -> activity.getString(R.string.media_stop).contentEquals(((Button) view("a1").findViewById(R.id.audio_play_button)).getText()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Button record = view("a1").findViewById(R.id.audio_record_button);
        // The first click starts recording and the button reads stop; the second stops it and
        // leaves a local .m4a path on the field.
        record.performClick();
        assertEquals(activity.getString(R.string.media_stop), record.getText().toString());
        record.performClick();
        assertTrue(field.getAudio().getLocalDirtyFilePath().endsWith(".m4a"));
        assertTrue(changes.contains(field));
        // the recording's metadata has no duration entry here
        assertEquals(0, Utils.getDurationForAudioFile(field.getAudio().getLocalDirtyFilePath()));
    }

    // job 6
    @Test
    @Config(shadows = {StaggeredServicesActivityTest.PageSizingPdfRenderer.class, StaggeredServicesActivityTest.SizedPage.class})
    public void pdfFieldOpensItsDocument() throws Exception {
        // The button starts PDFActivity with a non-empty local file in r_path.
        view("pd1").findViewById(R.id.pdf_open_button).performClick();
        Intent opened = nextStarted();
        assertEquals(PDFActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(new File(opened.getStringExtra("r_path")).length() > 0);

        // a first page that failed to render once is rendered when the document is opened again
        StaggeredServicesActivityTest.SizedPage.failNextRender = true;
        ViewPager pager = null;
        // Opens PDFActivity twice with the same intent. The first open meets the failed render,
        // and the second must render page 0; pager keeps the last open.
        for (int run = 0; run < 2; run++) {
            ViewPager shown = Robolectric.buildActivity(PDFActivity.class, opened).setup().get().findViewById(R.id.pdf_pager);
            waitFor(() -> shown.getAdapter() != null);
            pager = shown;
        }
        // The test expects the first page of the second open to show a drawable 200 wide.
        assertEquals(200, ((ImageView) pager.getChildAt(0)).getDrawable().getIntrinsicWidth());
    }

    // job 7
    @Test
    public void qrCaptureDecodesFramesIntoTheScannerFieldAndCancels() throws Exception {
        TextField field = (TextField) element("t7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCaptureFragment scanner = openScanner();
        // A 200×200 ZXing QR matrix of the text.
        BitMatrix matrix = new QRCodeWriter().encode("ROOM-42", BarcodeFormat.QR_CODE, 200, 200);
        // Sized as a YUV 4:2:0 preview frame: 200×200 = 40000 luminance bytes, then 20000 chroma
        // bytes that stay zero.
        byte[] frame = new byte[200 * 200 * 3 / 2];
        // Fills the luminance plane row by row: a set module becomes 0 (dark), an unset one 255
        // (light).
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        // Sets a camera preview size that matches the frame, so the fragment reads it as 200×200.
        android.hardware.Camera camera = android.hardware.Camera.open();
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        // The frame goes straight to the fragment's preview callback; the test expects the decode
        // to fill t7, report it, and close the scanner.
        scanner.onPreviewFrame(frame, camera);
        camera.release();
        assertEquals("ROOM-42", field.getText());
        assertTrue(changes.contains(field));
        waitFor(() -> scanner() == null);
        waitFor(() -> "ROOM-42".equals(((EditText) view("t7").findViewById(R.id.edit_txt)).getText().toString()));

        // Cancel closes a newly opened scanner and leaves the text as it was.
        openScanner().getView().findViewById(R.id.qr_cancel).performClick();
        waitFor(() -> scanner() == null);
        assertEquals("ROOM-42", field.getText());
    }

    // job 8
    @Test
    public void locationOfASignatureIsShownOnTheMap() throws Exception {
        // Fine location is granted and GPS enabled before signing, so the signing screen can
        // receive a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SignatureField field = (SignatureField) element("sg1");
        SignatureActivity sign = openSigning();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is delivered, and idling runs the looper so listeners get it before
        // the stroke is drawn.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        draw(sign);
        sign.findViewById(R.id.signature_saveButton).performClick();
        // Latitude is compared within 1e-4.
        assertEquals(52.5, field.getLatitude(), 1e-4);

        // The map icon shows once the field has a location; its click starts SimpleMapActivity.
        waitFor(() -> view("sg1").findViewById(R.id.icon_field_symbol).getVisibility() == View.VISIBLE);
        view("sg1").findViewById(R.id.icon_field_symbol).performClick();
        SimpleMapActivity map = Robolectric.buildActivity(SimpleMapActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getMapAsync answers through a callback, so the camera target is caught in an
        // AtomicReference and read after the looper has run.
        AtomicReference<LatLng> target = new AtomicReference<>();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> target.set(m.getCameraPosition().target));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13.4, target.get().longitude, 1e-4);
    }

    // job 5, saved: the recording is uploaded and the saved form names its new resource
    @Test
    public void recordedAudioIsUploadedOnSave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Button record = view("a1").findViewById(R.id.audio_record_button);
        // Two clicks: start, then stop recording.
        record.performClick();
        record.performClick();
        AudioField field = (AudioField) element("a1");
        // what the microphone gave; the host's recorder writes no file
        Files.write(Paths.get(field.getAudio().getLocalDirtyFilePath()), new byte[]{1, 2, 3});
        // Save is the menu item whose id is "save".hashCode().
        shadowOf(activity).clickMenuItem("save".hashCode());
        // Done once the saved form XML names the audio's resource id in a resourceId attribute.
        waitFor(() -> portal.form(SERVICE, "f-all").contains("resourceId=\"" + field.getAudio().getResourceId() + "\""));
        // Reopens from the cached copy, then compares the bytes the portal stored under the
        // reopened field's resource id.
        reopen();
        assertArrayEquals(new byte[]{1, 2, 3}, portal.resource(((AudioField) element("a1")).getAudio().getResourceId()));
    }

    // jobs 1, 2 and 4, saved: the form opened again names the uploaded signature, photo and file
    @Test
    public void savedMediaOpenAgain() throws Exception {
        SignatureActivity sign = openSigning();
        draw(sign);
        sign.findViewById(R.id.signature_saveButton).performClick();
        // Adds one photo and one file, each to a field that already holds one.
        pick("i1", R.id.image_add_button, picture());
        pick("at1", R.id.attachment_add_button, Files.write(new File(activity.getCacheDir(), "offer.pdf").toPath(), new byte[]{4, 5}).toFile());
        shadowOf(activity).clickMenuItem("save".hashCode());
        // signatureUserName appears once the save with the signature is stored; no
        // localDirtyFilePath may remain, so every new file was uploaded.
        waitFor(() -> portal.form(SERVICE, "f-all").contains("signatureUserName"));
        assertFalse(portal.form(SERVICE, "f-all").contains("localDirtyFilePath"));
        reopen();
        // Index 1 of images and of files is the newly added item, after the form's own one.
        for (Resource saved : Arrays.asList(((SignatureField) element("sg1")).getImages().get(0),
                ((ImageField) element("i1")).getImages().get(1), ((AttachmentField) element("at1")).getFiles().get(1))) {
            assertNotNull(portal.resource(saved.getResourceId()));
        }
        // When opened again, the signing screen's pad is not empty.
        assertFalse(((SignaturePad) openSigning().findViewById(R.id.signature_pad)).isEmpty());
    }

    // a form opened again after its photo was uploaded is saved again without uploading it anew
    @Test
    public void reopenedFormIsSavedAgain() throws Exception {
        pick("i1", R.id.image_add_button, picture());
        shadowOf(activity).clickMenuItem("save".hashCode());
        reopen();
        // Image uploads are counted as calls named save with resource type Image.
        Predicate<PortalServer.Call> upload = c -> "save".equals(c.params.get("name")) && "Image".equals(c.params.get("resourceType"));
        // Counted after reopen, so the first save's uploads are part of the baseline.
        long uploads = portal.calls().stream().filter(upload).count();
        tap(view("cb1"));
        shadowOf(activity).clickMenuItem("save".hashCode());
        // The second save is done once the stored form shows the ticked box.
        waitFor(() -> portal.form(SERVICE, "f-all").contains("checked=\"true\""));
        assertFalse(portal.form(SERVICE, "f-all").contains("localDirtyFilePath"));
        // The second save adds no image upload.
        assertEquals(uploads, portal.calls().stream().filter(upload).count());
    }

    // job 2: two photos picked one after the other from the gallery are both kept
    @Test
    public void twoPickedPhotosAreKept() throws Exception {
        pick("i1", R.id.image_add_button, picture());
        pick("i1", R.id.image_add_button, picture());
        // The form's own image plus two picks make three; the test expects the add button to be
        // hidden then.
        assertEquals(3, ((ImageField) element("i1")).getImages().size());
        waitFor(() -> view("i1").findViewById(R.id.image_add_button).getVisibility() == View.GONE);
    }

    // the waiting dialog of a server action says what it waits for
    @Test
    public void waitingDialogSaysItWaitsForTheServer() throws Exception {
        shadowOf(activity).clickMenuItem("save".hashCode());
        // Right after save, the newest dialog is the waiting one; it must close once the server
        // has answered.
        AlertDialog waiting = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.general_waitingforserver), ((TextView) waiting.findViewById(R.id.waiting_text)).getText().toString());
        waitFor(() -> !waiting.isShowing());
    }

    private static ESQAccount account() {
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    /** Opened from the home screen, as the app opens it: the box list, then a tap on the form. */
    private static FormActivity openForm() {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent(SERVICE, "inbox", false, true, null)).setup().get();
        shadowOf(activity).setIsTaskRoot(false);
        // The form head is tapped only after the box list has loaded rows.
        waitFor(() -> !activity.boxViewModel.firstStart && activity.boxViewModel.adapter != null && activity.boxViewModel.adapter.getItemCount() > 0);
        activity.onFormHeadClicked("f-all", false);
        // Ready when the form value is loaded and the list has at least one child.
        waitFor(() -> activity.formViewModel != null && activity.formViewModel.getLiveData().getValue() != null
                && activity.findViewById(R.id.rv_form) != null && ((RecyclerView) activity.findViewById(R.id.rv_form)).getChildCount() > 0);
        return activity;
    }

    private FormElement element(String xmlId) {
        return (FormElement) activity.formViewModel.getLiveData().getValue().getSheet().findElementByXmlId(xmlId);
    }

    /** The field's view in the form's list, scrolled into sight. */
    private View view(String xmlId) {
        String uuid = element(xmlId).getUuid();
        RecyclerView list = activity.findViewById(R.id.rv_form);
        int position = ((SheetRecyclerViewAdapter) list.getAdapter()).getPosition(uuid);
        list.scrollToPosition(position);
        // A one-element array lets the lambda hand out the holder it found.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor(() -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        // The row's tag is the element UUID, and resolving it through the session must give back
        // the same element.
        assertEquals(element(xmlId), session.getFormElementWithUUID((String) holder[0].itemView.getTag()));
        return ((ViewGroup) holder[0].itemView).getChildAt(0);
    }

    private SignatureActivity openSigning() {
        tap(view("sg1"));
        return Robolectric.buildActivity(SignatureActivity.class, nextStarted()).setup().get();
    }

    /** The answer link of the save opens the form again, as the app does: from its cached copy. */
    private void reopen() {
        Intent[] link = new Intent[1];
        // Skips other started intents until one for FormActivity, the save answer's link, turns
        // up.
        waitFor(() -> (link[0] = shadowOf(activity).getNextStartedActivity()) != null && link[0].getComponent() != null
                && FormActivity.class.getName().equals(link[0].getComponent().getClassName()));
        // Number of calls before the reopen; a get for f-all after this index would mean the form
        // was fetched rather than taken from the cache.
        int calls = portal.calls().size();
        activity = Robolectric.buildActivity(FormActivity.class, link[0]).setup().get();
        waitFor(() -> activity.formViewModel != null && activity.formViewModel.getLiveData().getValue() != null
                && ((RecyclerView) activity.findViewById(R.id.rv_form)).getChildCount() > 0);
        assertFalse(portal.calls().stream().skip(calls).anyMatch(c -> "get".equals(c.params.get("command")) && "f-all".equals(c.params.get("id"))));
        // Later lookups use the new session; the listener from logIn stays on the old one, so
        // changes collects nothing after a reopen.
        session = activity.formViewModel.getFormEditSession();
    }

    /** Hands the file to the field's picker as the gallery does. */
    private ImagePickerActivity pick(String xmlId, int addButton, File file) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view(xmlId).findViewById(addButton).performClick();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, nextStarted()).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker;
    }

    private File picture() throws Exception {
        // A 40×30 PNG written to the cache folder.
        File file = File.createTempFile("photo", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        return file;
    }

    /**
     * One stroke: down at (10,10), a move to (80,60) 20 ms later, and up at (120,90) at 40 ms; all
     * events share the down time t.
     */
    private static void draw(SignatureActivity sign) {
        View pad = sign.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 90, 0));
    }

    /**
     * Clicking t7's edit text opens the scanner; waits until the fragment exists and has a view,
     * so its buttons can be found.
     */
    private QRCaptureFragment openScanner() {
        view("t7").findViewById(R.id.edit_txt).performClick();
        waitFor(() -> scanner() != null && scanner().getView() != null);
        return scanner();
    }

    /**
     * The first QRCaptureFragment among the activity's fragments, or null when there is none.
     */
    private QRCaptureFragment scanner() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QRCaptureFragment) return (QRCaptureFragment) fragment;
        }
        return null;
    }

    /**
     * Polls until the activity has recorded a started intent and returns it; reading it takes it
     * off the queue.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private LinearLayout thumbnails(String xmlId) {
        return view(xmlId).findViewById(R.id.image_thumbnails);
    }

    private ImageView thumbnail(String xmlId, int index) {
        return (ImageView) thumbnails(xmlId).getChildAt(index);
    }

    /**
     * The row at the given index in at1's attachment list.
     */
    private ViewGroup attachmentRow(int index) {
        return (ViewGroup) ((LinearLayout) view("at1").findViewById(R.id.attachment_list)).getChildAt(index);
    }
}
