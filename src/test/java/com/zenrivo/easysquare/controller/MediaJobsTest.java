package com.zenrivo.easysquare.controller;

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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit.ImageEditActivity;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imagepicker.ImagePickerActivity;
import com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager.ImageViewPagerActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SimpleMapActivity;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.LocationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The media fields of the portal stand-in's form "f-all" (read with the app's serializer into an
 * edit session, views made by the form's controller factory), its resources in the app's resource
 * cache, with their helper screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private static PortalServer portal;
    private AppCompatActivity activity;
    private LinearLayout container;
    private Form form;
    private FormEditSession session;
    private final Map<String, View> views = new HashMap<>();
    private final List<BaseElement> changes = new ArrayList<>();

    @Before
    public void openForm() throws Exception {
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test in this process
        }
        if (portal == null) portal = new PortalServer(0);
        portal.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("userserver", portal.url()).commit();
        ESQAccount before = ESQAccountManager.getInstance().getCurrentAccount();
        ESQAccountManager.getInstance().authenticateUser("demo@easysquare.com", "demo", null);
        waitFor(() -> account() != before && account() != null && account().getService("repairs") != null);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(container);
        form = EasysquareApplication.getSerializer().read(Form.class, new File("stubs/portal/data/portal/forms/all-fields.xml"), false);
        session = EditSessionProvider.getInstance().createFormEditSession(null, null, form, true);
        ImageField.sessionID = session.getSessionId();
        // The portal's resources, as its download puts them into the cache.
        String res = "stubs/portal/data/portal/res/";
        ResourceManager.getInstance().putToResourceCache("img-1", new FileInputStream(res + "pixel.png"), APIConstants.ResourceType.IMAGE);
        ResourceManager.getInstance().putToResourceCache("pdf-1", new FileInputStream(res + "page.pdf"), APIConstants.ResourceType.PDF);
        ResourceManager.getInstance().putToResourceCache("snd-1", new FileInputStream(res + "beep.wav"), APIConstants.ResourceType.AUDIO);
        session().addSessionListener(new EditSessionListener() {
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
        view("sg1");
        Intent intent = IntentUtils.getSignatureActivityIntent("repairs", "inbox", "f-all", field.getUuid(), session.getSessionId());

        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        View pad = sign.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 90, 0));
        sign.findViewById(R.id.signature_saveButton).performClick();
        assertTrue(sign.isFinishing());
        assertEquals(1, field.getImages().size());
        assertTrue(new File(field.getImages().get(0).getLocalDirtyFilePath()).length() > 0);
        assertEquals(account().getUsername(), field.getUsername());
        assertNotNull(field.getTimeStamp());
        assertTrue(changes.contains(field));
        waitFor(() -> ((ImageView) view("sg1").findViewById(R.id.signature_image)).getDrawable() != null);
        assertFalse(((TextView) view("sg1").findViewById(R.id.signature_timestamp)).getText().toString().isEmpty());

        sign = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        sign.findViewById(R.id.signature_saveButton).performClick();
        sign.findViewById(R.id.signature_saveButton).performClick();
        assertTrue(field.getImages().isEmpty());
        waitFor(() -> ((TextView) view("sg1").findViewById(R.id.signature_timestamp)).getText().toString().endsWith(account().getUsername()));
    }

    // job 2
    @Test
    public void imageFieldTakesAPhotoShowsPagesAndDeletes() throws Exception {
        ImageField field = (ImageField) element("i1");
        waitFor(() -> thumbnail("i1", 0).getDrawable() != null);
        view("i1").findViewById(R.id.image_add_button).performClick();
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        File shot = new File(picker.getFilesDir(), output.getPath().substring(output.getPath().indexOf("/", 1)));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        assertEquals(2, field.getImages().size());
        waitFor(() -> thumbnails("i1").getChildCount() == 2);

        thumbnail("i1", 1).performClick();
        Intent pagerIntent = shadowOf(activity).getNextStartedActivity();
        ImageViewPagerActivity pager = Robolectric.buildActivity(ImageViewPagerActivity.class, pagerIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = pager.findViewById(R.id.image_viewpager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        View page = pages.getChildAt(0);
        while (shadowOf(pager).getNextStartedActivity() != null) {
            // earlier starts (the picker's chooser) are not of interest here
        }
        page.findViewById(R.id.image).performClick();
        assertNull(shadowOf(pager).getNextStartedActivity());
        page.findViewById(R.id.to_edit_page_button).performClick();
        Intent editIntent = shadowOf(pager).getNextStartedActivity();
        assertTrue(pager.isFinishing());
        ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, editIntent).setup().get();
        String before = field.getImages().get(editIntent.getIntExtra("image", 0)).getLocalDirtyFilePath();
        edit.findViewById(R.id.image_edit_rotate).performClick();
        edit.findViewById(R.id.image_edit_save).performClick();
        assertEquals(ImageViewPagerActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertFalse(field.getImages().get(editIntent.getIntExtra("image", 0)).getLocalDirtyFilePath().equals(before));

        thumbnail("i1", 1).performLongClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, field.getImages().size());
        waitFor(() -> thumbnails("i1").getChildCount() == 1);
    }

    // job 3
    @Test
    public void galleryShowsItsPicturesAndZooms() throws Exception {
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
        LinearLayout rows = view("at1").findViewById(R.id.attachment_list);
        TextView name = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        assertEquals("manual.pdf", name.getText().toString());
        name.performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PDFActivity.class.getName(), opened[0].getComponent().getClassName());
        assertTrue(new File(opened[0].getStringExtra("r_path")).exists());

        view("at1").findViewById(R.id.attachment_add_button).performClick();
        assertEquals(ImagePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(field.getFiles().isEmpty());
        assertTrue(changes.contains(field));
    }

    // job 5
    @Test
    public void audioPlaysAndRecords() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioField field = (AudioField) element("a1");
        Button play = view("a1").findViewById(R.id.audio_play_button);
        play.performClick();
        waitFor(() -> activity.getString(R.string.media_stop).contentEquals(((Button) view("a1").findViewById(R.id.audio_play_button)).getText()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Button record = view("a1").findViewById(R.id.audio_record_button);
        record.performClick();
        assertEquals(activity.getString(R.string.media_stop), record.getText().toString());
        record.performClick();
        assertTrue(field.getAudio().getLocalDirtyFilePath().endsWith(".m4a"));
        assertTrue(changes.contains(field));
    }

    // job 6
    @Test
    public void pdfFieldOpensItsDocument() throws Exception {
        view("pd1").findViewById(R.id.pdf_open_button).performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PDFActivity.class.getName(), opened[0].getComponent().getClassName());
        assertTrue(new File(opened[0].getStringExtra("r_path")).length() > 0);
    }

    // job 7
    @Test
    public void qrCaptureDecodesFramesAndCancels() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        QRCaptureFragment.QRCodeListener listener = new QRCaptureFragment.QRCodeListener() {
            @Override
            public void onQRAccept(String text) {
                result.set(text);
            }

            @Override
            public void onQRCancel() {
                result.set("cancelled");
            }

            @Override
            public void onPermissionGranted() {
            }
        };
        QRCaptureFragment fragment = new QRCaptureFragment();
        fragment.setListener(listener);
        fragment.show(activity.getSupportFragmentManager(), "qr");
        shadowOf(Looper.getMainLooper()).idle();
        BitMatrix matrix = new QRCodeWriter().encode("ROOM-42", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        android.hardware.Camera camera = android.hardware.Camera.open();
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        fragment.onPreviewFrame(frame, camera);
        camera.release();
        assertEquals("ROOM-42", result.get());

        QRCaptureFragment second = new QRCaptureFragment();
        second.setListener(listener);
        second.show(activity.getSupportFragmentManager(), "qr2");
        shadowOf(Looper.getMainLooper()).idle();
        second.getView().findViewById(R.id.qr_cancel).performClick();
        assertEquals("cancelled", result.get());
    }

    // job 8
    @Test
    public void locationReachesTheControllerAndTheMapShowsThePoint() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationController controller = new LocationController();
        controller.startLocationUpdates();
        AtomicReference<Location> found = new AtomicReference<>();
        controller.getCurrentLocation(found::set);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5, found.get().getLatitude(), 1e-6);

        SimpleMapActivity map = Robolectric.buildActivity(SimpleMapActivity.class, IntentUtils.getSimpleMapActivityIntent(52.5f, 13.4f)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<LatLng> target = new AtomicReference<>();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> target.set(m.getCameraPosition().target));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13.4, target.get().longitude, 1e-4);
    }

    private static ESQAccount account() {
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    private FormEditSession session() {
        return session;
    }

    private FormElement element(String xmlId) {
        return (FormElement) form.getSheet().findElementByXmlId(xmlId);
    }

    /** The field's view, made by the form's controller factory as the form list makes it. */
    private View view(String xmlId) {
        View view = views.get(xmlId);
        if (view == null) {
            view = new FormElementControllerFactory(activity).createView(container, (Field) element(xmlId), session.getSessionId(), false);
            container.addView(view);
            shadowOf(Looper.getMainLooper()).idle();
            views.put(xmlId, view);
        }
        return view;
    }

    private LinearLayout thumbnails(String xmlId) {
        return view(xmlId).findViewById(R.id.image_thumbnails);
    }

    private ImageView thumbnail(String xmlId, int index) {
        return (ImageView) thumbnails(xmlId).getChildAt(index);
    }

    private static void click(int button) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
