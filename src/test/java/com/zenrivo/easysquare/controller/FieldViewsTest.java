package com.zenrivo.easysquare.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.FormElementEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The field views of a form read as the app reads it (the app's serializer), with its edit
 * session, each view made by the form's FormElementControllerFactory and attached in an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViewsTest {

    private static final String FORM = "<form><sheet title='Sheet'>"
            + "<section title='Data' subtitle='Sub' footer='Foot'>"
            + "<textfield title='Name' tooltip='Your name' required='true' placeholder='type here'/>"
            + "<textfield title='Locked' editable='false'>fixed</textfield>"
            + "<textfield title='Mail' keyboard='EmailAddress' multiline='3'/>"
            + "<textfield title='Calc' keyboard='Calculator'/>"
            + "<numberfield title='Length' decimaldigits='2' suffix=' m' maxvalue='10'/>"
            + "<datefield title='Day' contenttype='date'/>"
            + "<datefield title='At' contenttype='datetime' minuteResolution='15' defaultValue='2024-05-06T10:37:00Z'/>"
            + "<checkboxfield title='Done'/>"
            + "<choicefield title='Colour'><choice title='Red'/><choice title='Blue' selected='true'/></choicefield>"
            + "<notefield textColor='#333333'>Read [more](https://example.com/a)\n# Head</notefield>"
            + "<progressfield title='Progress' progress='40' progressColor='#FF0000'/>"
            + "<sheet title='Sub' url='https://example.com/sub'/>"
            + "<separator/>"
            + "<button title='Open' url='https://example.com/b'/>"
            + "<contactfield title='Contact' name='Ann' phone='+49 30 1234' email='ann@example.com'/>"
            + "</section><section title='Rooms' copyable='true'><textfield title='Room'/></section></sheet></form>";

    private AppCompatActivity activity;
    private FrameLayout container;
    private Form form;
    private FormEditSession session;
    private FormElementControllerFactory factory;
    private final List<BaseElement> changes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Takes the focus that a cleared field hands back outside touch mode (as a device in touch mode drops it).
        View focusSink = new View(activity);
        focusSink.setFocusable(true);
        container.addView(focusSink);
        form = EasysquareApplication.getSerializer().read(Form.class, FORM, false);
        session = EditSessionProvider.getInstance().createFormEditSession(null, null, form, true);
        session.addSessionListener(new EditSessionListener() {
            @Override
            public void onBaseElementChanged(BaseElement element) {
                changes.add(element);
            }

            @Override
            public void onSaveFormAction() {
            }
        });
        factory = new FormElementControllerFactory(activity);
    }

    private Section section() {
        return form.getSheet().getSections().get(0);
    }

    private Field field(int index) {
        return section().getSubElements().get(index);
    }

    private View show(Field field, boolean chat) {
        View view = factory.createView(container, field, session.getSessionId(), chat);
        container.addView(view);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private View show(int index) {
        return show(field(index), false);
    }

    private static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chromeShowsTitleTooltipRequiredPlaceholderAndLock() {
        View view = show(0);
        EsqTextView title = view.findViewById(R.id.title_text);
        assertEquals("Name", title.getText().toString());
        assertTrue(title.isRequired());
        assertEquals("type here", ((TextView) view.findViewById(R.id.edit_txt)).getHint().toString());
        view.findViewById(R.id.tooltip_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tooltip_text).getVisibility());
        assertEquals("Your name", ((TextView) view.findViewById(R.id.tooltip_text)).getText().toString());

        View locked = show(1);
        tap(locked);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_icon).getVisibility());
        assertFalse(locked.findViewById(R.id.edit_txt).isFocusableInTouchMode());
    }

    @Test
    public void textFieldCommitsOnFocusLossAndClears() {
        TextField field = (TextField) field(0);
        View view = show(0);
        FormElementEditText edit = view.findViewById(R.id.edit_txt);
        assertTrue(edit.requestFocus());
        edit.setText("  Ann ");
        edit.clearFocus();
        assertEquals("Ann", field.getText());
        assertTrue(changes.contains(field));

        edit.requestFocus();
        view.findViewById(R.id.clear_icon).performClick();
        assertEquals("", field.getText());

        FormElementEditText mail = show(2).findViewById(R.id.edit_txt);
        assertEquals(InputType.TYPE_CLASS_TEXT, mail.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(3, mail.getMaxLines());
    }

    @Test
    public void calculatorKeyboardComputesInput() {
        NumberFieldKeyboard keyboard = new NumberFieldKeyboard(activity);
        keyboard.setId(R.id.custom_keyboard);
        keyboard.setVisibility(View.GONE);
        container.addView(keyboard);
        TextField field = (TextField) field(3);
        FormElementEditText edit = show(3).findViewById(R.id.edit_txt);
        edit.requestFocus();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        for (int id : new int[]{R.id.button_3, R.id.button_plus, R.id.button_4, R.id.button_multiply, R.id.button_2}) {
            keyboard.findViewById(id).performClick();
        }
        keyboard.findViewById(R.id.button_enter).performClick();
        assertEquals("11", field.getText());
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void numberFieldRoundsShowsUnitAndMarksLimits() {
        NumberField field = (NumberField) field(4);
        View view = show(4);
        FormElementEditText edit = view.findViewById(R.id.edit_txt);
        edit.requestFocus();
        edit.setText("3.14159");
        edit.clearFocus();
        assertEquals(3.14, field.getNumber(), 0.0);
        assertEquals("3.14 m", edit.getText().toString());
        assertTrue(changes.contains(field));
        assertFalse(((EsqTextView) view.findViewById(R.id.title_text)).isRequired());

        edit.requestFocus();
        edit.setText("12");
        edit.clearFocus();
        assertFalse(field.isValid());
        assertTrue(((EsqTextView) view.findViewById(R.id.title_text)).isRequired());
    }

    private AlertDialog openPicker(View view) {
        tap(view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    @Test
    public void dateFieldPicksWithResolutionAndClears() {
        DateField field = (DateField) field(6);
        View view = show(6);
        AlertDialog dialog = openPicker(view);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(30, field.getLocaleDateTime().getMinute());
        assertTrue(changes.contains(field));
        assertFalse(((TextView) view.findViewById(R.id.date_text)).getText().toString().isEmpty());

        openPicker(view).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", field.getDate());
        assertEquals("", ((TextView) view.findViewById(R.id.date_text)).getText().toString());
    }

    @Test
    public void checkBoxChecksAndUnchecks() {
        CheckBoxField field = (CheckBoxField) field(7);
        View view = show(7);
        tap(view);
        assertTrue(field.isChecked());
        assertTrue(((CheckBox) view.findViewById(R.id.checkbox)).isChecked());
        assertTrue(changes.contains(field));
        tap(view);
        assertFalse(field.isChecked());
    }

    @Test
    public void choiceRowShowsSelection() {
        View view = show(8);
        assertEquals("Blue", ((TextView) view.findViewById(R.id.selection_text)).getText().toString());
    }

    @Test
    public void noteFieldRendersMarkdownLinks() {
        View view = show(9);
        LinearLayout lines = view.findViewById(R.id.note_list);
        assertEquals(2, lines.getChildCount());
        TextView first = (TextView) lines.getChildAt(0);
        assertEquals("Read more", first.getText().toString().trim());
        ClickableSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(first);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressFieldShowsModelProgress() {
        ProgressBar bar = show(10).findViewById(R.id.progressfield_progress);
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void sectionHeaderAddsAndRemovesCopies() {
        Sheet sheet = form.getSheet();
        section().setSectionHeader(true);
        View header = show(section(), false);
        assertEquals("Sub", ((TextView) header.findViewById(R.id.subtitle_text)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.copyable_icon_add).getVisibility());

        Section rooms = sheet.getSections().get(1);
        rooms.setSectionHeader(true);
        show(rooms, false).findViewById(R.id.copyable_icon_add).performClick();
        assertEquals(3, sheet.getSections().size());
        assertTrue(changes.contains(sheet));

        Section copy = sheet.getSections().get(2);
        copy.setSectionHeader(true);
        View copyHeader = show(copy, false);
        copyHeader.findViewById(R.id.copyable_icon_remove).performClick();
        assertEquals(2, sheet.getSections().size());

        section().setSectionHeader(false);
        Section body = new Section(section());
        body.setSectionHeader(false);
        body.setSectionHeaderUuid(section().getUuid());
        assertEquals("Foot", ((TextView) show(body, false).findViewById(R.id.footer_text)).getText().toString());

        section().setSectionHeader(true);
        assertTrue(((TextView) show(section(), true).findViewById(R.id.subtitle_text)).getText().toString().contains("Sub"));
    }

    @Test
    public void sheetRowOpensItsUrl() {
        show(11).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void separatorButtonAndContactShowTheirModels() {
        assertEquals(View.VISIBLE, show(12).getVisibility());
        Button button = show(13).findViewById(R.id.field_button);
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        View contact = show(14);
        assertEquals("Ann", ((TextView) contact.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("+49 30 1234", ((TextView) contact.findViewById(R.id.contact_phone)).getText().toString());
    }
}
