/*
 * Robolectric tests that drive each kind of form field through its real view in FormActivity's
 * form list, and check both the view and the FormElement model behind it. Before each test the
 * activity is built with the box intent. The test waits for the box list, opens form f-all by its
 * head, and adds a listener to the form's edit session that collects every element reported as
 * changed. Helpers turn a field's XML id into a UUID, find its adapter position, scroll there and
 * wait for layout, so each lookup returns the view bound now. idle() advances the main looper so
 * delayed focus and commit work has run before assertions.
 */
package com.zenrivo.easysquare.controller;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.sectioncontroller.ChatHeaderViewGroup;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListAdapter;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.FormElementEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.zenrivo.easysquare.portal.PortalStandIn.tap;
import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The field views as the app shows them: FormActivity opened from the home screen on the portal
 * stand-in's form f-all (service "repairs", box "inbox"), each field's view taken from the form's
 * list by its element.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViewsTest {
    /**
     * Service name used both to log in and to build the FormActivity intent.
     */
    private static final String SERVICE = "repairs";
    private static PortalServer portal;

    /**
     * Built anew for every test, so no view state carries over from one test to the next.
     */
    private FormActivity activity;
    /**
     * Elements the edit session reports through onBaseElementChanged, in order and with repeats;
     * tests only check membership with contains, so one edit that leaves several entries does not
     * matter.
     */
    private final List<BaseElement> changes = new ArrayList<>();

    @Before
    public void openForm() throws Exception {
        // Logging in comes first, because the activity built next opens service repairs, box
        // inbox, for this account.
        portal = PortalStandIn.logIn(SERVICE);

        // setup() runs the activity through create, start and resume, so its view models start
        // loading right away.
        activity = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent(SERVICE, "inbox", false, true, null)).setup().get();
        // Opened from the home screen, as the app opens it, so Back closes the form.
        shadowOf(activity).setIsTaskRoot(false);
        // The form head is tapped only once the box view model has left its first start and its
        // adapter holds rows; waitFor polls until the condition holds.
        waitFor(() -> !activity.boxViewModel.firstStart && activity.boxViewModel.adapter != null && activity.boxViewModel.adapter.getItemCount() > 0);
        activity.onFormHeadClicked("f-all", false);
        // Done when the form view model has a loaded value and the form RecyclerView has laid out
        // at least one child; only then do view() lookups have a list to search.
        waitFor(() -> activity.formViewModel != null && activity.formViewModel.getLiveData().getValue() != null
                && list() != null && list().getChildCount() > 0);
        // Registered after the form has loaded, so events from loading are not collected;
        // onSaveFormAction is left empty because no test here saves.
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
    public void chromeShowsTitleTooltipRequiredPlaceholderAndLock() throws Exception {
        // t3 starts with text, so its title shows no required mark.
        View view = view("t3");
        EsqTextView title = view.findViewById(R.id.title_text);
        assertEquals("Name", title.getText().toString());
        assertFalse(title.isRequired());
        assertEquals("type here", ((TextView) view.findViewById(R.id.edit_txt)).getHint().toString());
        // The tooltip text is checked only after the tooltip button has been clicked.
        view.findViewById(R.id.tooltip_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tooltip_text).getVisibility());
        assertEquals("Your name", ((TextView) view.findViewById(R.id.tooltip_text)).getText().toString());
        // emptied, the required field is marked
        FormElementEditText edit = view.findViewById(R.id.edit_txt);
        // The commit happens on focus loss, so the steps are focus, edit, clear focus, then idle
        // for the posted work.
        edit.requestFocus();
        edit.setText("");
        edit.clearFocus();
        idle();
        // The view is looked up again after the commit, so the check reads the view that is bound
        // now.
        assertTrue(((EsqTextView) view("t3").findViewById(R.id.title_text)).isRequired());

        View locked = view("t4");
        // Tapping a locked field shows its lock icon, and its edit text does not take focus in
        // touch mode, so it cannot be typed into.
        tap(locked);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_icon).getVisibility());
        assertFalse(locked.findViewById(R.id.edit_txt).isFocusableInTouchMode());
    }

    // job 2
    @Test
    public void textFieldCommitsOnFocusLossAndClears() throws Exception {
        TextField field = (TextField) element("t3");
        FormElementEditText edit = view("t3").findViewById(R.id.edit_txt);
        assertTrue(edit.requestFocus());
        // Leading and trailing spaces are trimmed on commit: "  Bea " is stored as "Bea".
        edit.setText("  Bea ");
        edit.clearFocus();
        idle();
        assertEquals("Bea", field.getText());
        assertTrue(changes.contains(field));

        View name = view("t3");
        ((View) name.findViewById(R.id.edit_txt)).requestFocus();
        name.findViewById(R.id.clear_icon).performClick();
        idle();
        assertEquals("", field.getText());

        FormElementEditText mail = view("t5").findViewById(R.id.edit_txt);
        // The input type is split with the masks: the class bits must be plain text and the
        // variation bits the e-mail variation, so other flags set on the field do not affect the
        // check.
        assertEquals(InputType.TYPE_CLASS_TEXT, mail.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.getInputType() & InputType.TYPE_MASK_VARIATION);
        // t1 is a multi-line field capped at three lines.
        assertEquals(3, ((TextView) view("t1").findViewById(R.id.edit_txt)).getMaxLines());
    }

    // job 2
    @Test
    public void calculatorComputesAndScannerOpensTheQrCapture() throws Exception {
        // The number keyboard belongs to the activity layout, not to the row, and is shown when t6
        // gains focus.
        NumberFieldKeyboard keyboard = activity.findViewById(R.id.custom_keyboard);
        TextField sum = (TextField) element("t6");
        view("t6").findViewById(R.id.edit_txt).requestFocus();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // The keys enter 3 + 4 × 2, and enter gives 11. Multiplication is done before addition (3
        // + 8), not left to right, which would give 7 × 2 = 14.
        for (int id : new int[]{R.id.button_3, R.id.button_plus, R.id.button_4, R.id.button_multiply, R.id.button_2}) {
            keyboard.findViewById(id).performClick();
        }
        keyboard.findViewById(R.id.button_enter).performClick();
        idle();
        assertEquals("11", sum.getText());
        // Enter also hides the keyboard.
        assertEquals(View.GONE, keyboard.getVisibility());

        // Camera permission is granted before the tap, so the tap can open the QRCaptureFragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TextField code = (TextField) element("t7");
        View scanner = view("t7");
        scanner.findViewById(R.id.edit_txt).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof QRCaptureFragment));
        ((QRCaptureFragment.QRCodeListener) scanner).onQRAccept("QR-42");
        assertEquals("QR-42", code.getText());
        assertTrue(changes.contains(code));
    }

    // job 3
    @Test
    public void numberFieldRoundsShowsUnitAndMarksLimits() throws Exception {
        NumberField field = (NumberField) element("n2");
        FormElementEditText edit = view("n2").findViewById(R.id.edit_txt);
        edit.requestFocus();
        // 3.14159 is rounded to two places, 3.14, and shown with the unit as "3.14 m".
        edit.setText("3.14159");
        edit.clearFocus();
        idle();
        assertEquals(3.14, field.getNumber(), 0.0);
        assertEquals("3.14 m", ((TextView) view("n2").findViewById(R.id.edit_txt)).getText().toString());
        assertTrue(changes.contains(field));
        assertFalse(((EsqTextView) view("n2").findViewById(R.id.title_text)).isRequired());

        // Fetched anew, because the earlier reference may no longer be the bound view.
        edit = view("n2").findViewById(R.id.edit_txt);
        edit.requestFocus();
        // 12 lies outside the field's limits in this form, so the model reports invalid and the
        // title carries the same mark used for required fields.
        edit.setText("12");
        edit.clearFocus();
        idle();
        assertFalse(field.isValid());
        assertTrue(((EsqTextView) view("n2").findViewById(R.id.title_text)).isRequired());
    }

    // job 4
    @Test
    public void dateFieldPicksWithResolutionAndClears() throws Exception {
        DateField field = (DateField) element("d2");
        // openPicker taps the row and returns the AlertDialog; the positive button accepts the
        // preset time, and the test expects its minute to be 30.
        openPicker("d2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(30, field.getLocaleDateTime().getMinute());
        assertTrue(changes.contains(field));
        assertFalse(((TextView) view("d2").findViewById(R.id.date_text)).getText().toString().isEmpty());

        // The neutral button clears the date: the date string and the shown text both become
        // empty.
        openPicker("d2").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", field.getDate());
        assertEquals("", ((TextView) view("d2").findViewById(R.id.date_text)).getText().toString());
    }

    // job 5
    @Test
    public void checkBoxChecksUnchecksAndAutoLocksWhatComesBefore() throws Exception {
        CheckBoxField field = (CheckBoxField) element("cb1");
        // Each tap toggles both the model and the row's CheckBox.
        tap(view("cb1"));
        assertTrue(field.isChecked());
        assertTrue(((CheckBox) view("cb1").findViewById(R.id.checkbox)).isChecked());
        assertTrue(changes.contains(field));
        tap(view("cb1"));
        assertFalse(field.isChecked());

        FormElement description = element("t1");
        // Ticking cb2 locks t1 but leaves s3 editable; the test expects only elements ahead of the
        // box to be locked.
        tap(view("cb2"));
        assertTrue(((CheckBoxField) element("cb2")).isChecked());
        assertFalse(description.isEditable());
        assertFalse(view("t1").findViewById(R.id.edit_txt).isFocusableInTouchMode());
        assertTrue(element("s3").isEditable());

        // Unticking gives the same elements back their editability.
        tap(view("cb2"));
        assertTrue(description.isEditable());
        assertTrue(view("t1").findViewById(R.id.edit_txt).isFocusableInTouchMode());
    }

    // job 6
    @Test
    public void choiceRowShowsSelectionAndOpensTheChoiceList() throws Exception {
        FormElement room = element("c1");
        View view = view("c1");
        // The row shows the label of the current choice.
        assertEquals("Kitchen", ((TextView) view.findViewById(R.id.selection_text)).getText().toString());
        tap(view);
        // Tapping a choice replaces the form list's adapter with a ChoiceListAdapter of two rows
        // and adds the choice's UUID to subElementList.
        waitFor(() -> list().getAdapter() instanceof ChoiceListAdapter && list().getChildCount() == 2);
        assertTrue(activity.formViewModel.subElementList.contains(room.getUuid()));
    }

    // job 7
    @Test
    public void noteFieldRendersMarkdownLinks() throws Exception {
        // The note has one child view per line; nf2 gives two.
        LinearLayout lines = view("nf2").findViewById(R.id.note_list);
        assertEquals(2, lines.getChildCount());
        TextView first = (TextView) lines.getChildAt(0);
        assertEquals("Read more", first.getText().toString().trim());
        // The markdown link becomes one ClickableSpan over the shown text, and clicking it must
        // start an activity.
        ClickableSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(first);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    // job 8
    @Test
    public void progressFieldShowsModelProgress() throws Exception {
        // The bar's progress comes from the model; p1 holds 30.
        ProgressBar bar = view("p1").findViewById(R.id.progressfield_progress);
        assertEquals(30, bar.getProgress());
    }

    // job 9
    @Test
    public void sectionHeaderAddsAndRemovesCopiesAndShowsFooter() throws Exception {
        // At the top level, the header in the first row hides its add icon.
        assertEquals(View.GONE, viewAt(0).findViewById(R.id.copyable_icon_add).getVisibility());

        Sheet details = (Sheet) element("s2");
        // toSubContent opens sheet s2 in the same list; the wait ends when its first row is the
        // element with id sec3.
        activity.toSubContent(details.getUuid());
        waitFor(() -> elementAt(0) != null && "sec3".equals(elementAt(0).getId()));
        View header = viewAt(0);
        assertEquals("Sub", ((TextView) header.findViewById(R.id.subtitle_text)).getText().toString());
        // Row 2 of the sub sheet is its footer.
        assertEquals("Foot", ((TextView) viewAt(2).findViewById(R.id.footer_text)).getText().toString());

        // Adding copies the section into the sheet, making two sections, and reports the sheet as
        // changed.
        header.findViewById(R.id.copyable_icon_add).performClick();
        idle();
        assertEquals(2, details.getSections().size());
        assertTrue(changes.contains(details));

        Section copy = details.getSections().get(1);
        // The copy is found by its UUID, because its position is known only through the adapter.
        viewOf(copy.getUuid()).findViewById(R.id.copyable_icon_remove).performClick();
        idle();
        assertEquals(1, details.getSections().size());

        // a chat sheet's sections get the chat header
        activity.onBackPressed();
        // Back leaves the sub sheet; an empty subElementList means the top level is shown again.
        waitFor(() -> activity.formViewModel.subElementList.isEmpty());
        activity.toSubContent(element("s4").getUuid());
        waitFor(() -> elementAt(0) != null && "sec4".equals(elementAt(0).getId()));
        // The header of a chat section is a ChatHeaderViewGroup whose subtitle ends with the send
        // time.
        assertTrue(((TextView) viewAt(0).findViewById(R.id.subtitle_text)).getText().toString().endsWith("Sent at 9:00"));
        assertTrue(viewAt(0) instanceof ChatHeaderViewGroup);
    }

    // job 10
    @Test
    public void sheetRowOpensItsUrlOrItsSubSheet() throws Exception {
        // s3 carries a URL, so a click starts another activity; s2 carries a sub sheet, so a click
        // opens it in the same list.
        view("s3").performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        view("s2").performClick();
        waitFor(() -> elementAt(0) != null && "sec3".equals(elementAt(0).getId()));
    }

    // job 11
    @Test
    public void separatorButtonAndContactShowTheirModels() throws Exception {
        assertEquals(View.VISIBLE, view("sep1").getVisibility());
        // The button's click must start an activity; the contact row shows the name and phone from
        // its model.
        Button button = view("b1").findViewById(R.id.field_button);
        assertEquals("Help", button.getText().toString());
        button.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        View contact = view("ct1");
        assertEquals("Max Muster", ((TextView) contact.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("+49 30 7654321", ((TextView) contact.findViewById(R.id.contact_phone)).getText().toString());
    }

    /**
     * Taps the row, runs the looper so the dialog is shown, and returns the newest dialog; fails
     * if no dialog is shown.
     */
    private AlertDialog openPicker(String xmlId) throws Exception {
        tap(view(xmlId));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static ESQAccount account() {
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    /**
     * Read from the current form view model on each call, so it follows whatever form is loaded.
     */
    private FormEditSession session() {
        return activity.formViewModel.getFormEditSession();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rv_form);
    }

    /**
     * Searches the loaded sheet by XML id; the cast assumes the id names a FormElement.
     */
    private FormElement element(String xmlId) {
        return (FormElement) activity.formViewModel.getLiveData().getValue().getSheet().findElementByXmlId(xmlId);
    }

    /**
     * Returns null while no holder is bound at the position; otherwise it resolves the row's tag,
     * its element UUID, through the edit session.
     */
    private FormElement elementAt(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : session().getFormElementWithUUID((String) holder.itemView.getTag());
    }

    /** The view of a form element in the list, scrolled into view. */
    private View view(String xmlId) throws Exception {
        return viewOf(element(xmlId).getUuid());
    }

    /**
     * Maps a UUID to its adapter position, fails if the adapter does not know it, and checks that
     * the returned view's parent carries that UUID as its tag.
     */
    private View viewOf(String uuid) throws Exception {
        int position = ((SheetRecyclerViewAdapter) list().getAdapter()).getPosition(uuid);
        assertTrue(position >= 0);
        View view = viewAt(position);
        assertEquals(uuid, ((View) view.getParent()).getTag());
        return view;
    }

    private View viewAt(int position) throws Exception {
        list().scrollToPosition(position);
        // Laid out, so a rebuilt list shows its new views.
        waitFor(() -> list().findViewHolderForAdapterPosition(position) != null && !list().hasPendingAdapterUpdates() && !list().isLayoutRequested());
        // The first child of the row's item view is the field's own view, which callers cast or
        // search inside.
        return ((ViewGroup) list().findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** Runs the main looper past the delayed work that taps and edits post (focus after 150 ms). */
    private static void idle() {
        // 300 ms covers the 150 ms focus delay twice over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
