/*
 * Drives FormActivity end to end under Robolectric against the portal server that PortalStandIn
 * logs into. Each test opens a form through the box list, then works the sheet grid, sub-sheets
 * and choice lists, the edit journal and discarding, actions and saving, the summary and links.
 * The helpers find the form RecyclerView, map each view holder back to its element through the
 * uuid in the item view's tag, and wait for conditions. The static portal, the journal folder and
 * the resource manager's static instance are shared state, and every test resets them before it
 * starts.
 */
package com.zenrivo.easysquare.editsession;

import static com.zenrivo.easysquare.portal.PortalStandIn.clickDialogButton;
import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListAdapter;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListFragment;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.sheet.ChatSheetRecyclerViewAdapter;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The form jobs as the app runs them: FormActivity started by its intent, the forms coming from the
 * portal stand-in (service "repairs": f-all in box "inbox", the template f-new in "templates").
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
    private static final String SERVICE = "repairs";
    /**
     * This field is reassigned in logIn and after a restart; tests read its recorded calls and
     * stored forms from it.
     */
    private static PortalServer portal;

    @Before
    public void logIn() throws Exception {
        portal = PortalStandIn.logIn(SERVICE);
        // Clearing the journal folder keeps edits journaled by an earlier test from being offered
        // for resume.
        FileUtils.deleteRecursive(new File(journalFolder()));
        // A download whose answer was dropped with an earlier test's main looper would keep its id
        // waiting in the resource manager for good, so each test gets a fresh one.
        java.lang.reflect.Field manager = ResourceManager.class.getDeclaredField("instance");
        // setAccessible lets the test write the static field even when it is not public; setting
        // it to null drops the old instance.
        manager.setAccessible(true);
        manager.set(null, null);
    }

    // job 1; issue 20: at density 3 the form keeps its 8 dp margin on each side
    @Test
    @Config(qualifiers = "xxhdpi")
    public void showsTheSheetAsGridOfSectionHeaderFieldsAndFooter() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        // At density 3 an 8 dp margin is 24 px, so the list is 48 px narrower than its parent.
        waitFor(() -> list(activity).getWidth() == ((android.view.View) list(activity).getParent()).getWidth() - 48);
        SheetRecyclerViewAdapter adapter = (SheetRecyclerViewAdapter) list(activity).getAdapter();
        Section header = (Section) fieldAt(activity, 0);
        assertTrue(header.isSectionHeader());
        // Position 0 is the section header, which takes a span of 12.
        assertEquals(12, adapter.getSpan(0));
        // The first field of the first section sits at position 1, directly below its header.
        assertTrue(adapter.getPosition(session(activity).getForm().getSheet().getSections().get(0).getSubElements().get(0).getUuid()) == 1);
        // The last position maps to no form element, so fieldAt gives null.
        assertEquals(null, fieldAt(activity, adapter.getItemCount() - 1));
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(1);
        EsqFieldViewGroup view = (EsqFieldViewGroup) ((android.view.ViewGroup) holder.itemView).getChildAt(0);
        // The field's view carries the id of the session that owns the form.
        assertEquals(session(activity).getSessionId(), view.getSessionId());
    }

    // job 2
    @Test
    public void entersASubSheetAndComesBack() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        Sheet details = (Sheet) session(activity).getForm().getSheet().findElementByXmlId("s2");
        // Entering a sub-sheet is done by its uuid, and its first row is then section sec3.
        activity.toSubContent(details.getUuid());
        waitFor(() -> fieldAt(activity, 0) != null && "sec3".equals(fieldAt(activity, 0).getId()));
        activity.onBackPressed();
        // Back scrolls to the sub-sheet's row, so the top is scrolled back into view.
        waitFor(() -> {
            list(activity).scrollToPosition(0);
            return fieldAt(activity, 0) != null && "sec1".equals(fieldAt(activity, 0).getId());
        });
        // After Back, no sub-element is left open and the form fragment "ff" is still there.
        assertTrue(activity.formViewModel.subElementList.isEmpty());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ff"));

        // a chat sheet has its own list, and the sheet it was entered from gets the grid again
        activity.toSubContent(session(activity).getForm().getSheet().findElementByXmlId("s4").getUuid());
        // The chat sheet s4 gets a ChatSheetRecyclerViewAdapter; after Back the exact class check
        // requires the plain sheet adapter again.
        waitFor(() -> list(activity).getAdapter() instanceof ChatSheetRecyclerViewAdapter);
        activity.onBackPressed();
        waitFor(() -> activity.formViewModel.subElementList.isEmpty());
        assertEquals(SheetRecyclerViewAdapter.class, list(activity).getAdapter().getClass());
    }

    // job 3
    @Test
    public void selectsChoicesFromTheChoiceList() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        ChoiceField room = (ChoiceField) session(activity).getForm().getSheet().findElementByXmlId("c1");
        activity.toSubContent(room.getUuid());
        // Choice field c1 shows two entries; a search for bath narrows the list to one.
        waitFor(() -> list(activity).getAdapter() instanceof ChoiceListAdapter && list(activity).getChildCount() == 2);
        activity.choiceViewModel.searchChoices("bath");
        assertEquals(1, activity.choiceViewModel.getCurrentChoiceList().size());
        // An empty search restores both entries before the second one is clicked.
        activity.choiceViewModel.searchChoices("");
        // Clicking the second entry selects bath and returns to the sheet.
        list(activity).getChildAt(1).performClick();
        waitFor(() -> list(activity).getAdapter() instanceof SheetRecyclerViewAdapter);
        assertEquals("bath", room.getSelectionString());
        assertTrue(activity.formViewModel.subElementList.isEmpty());

        // the portal's colour catalog: Blue holds Navy
        ChoiceField colour = (ChoiceField) session(activity).getForm().getSheet().findElementByXmlId("c2");
        activity.toSubContent(colour.getUuid());
        // Clicking the third of c2's entries opens its single child, and picking that child
        // selects navy.
        waitFor(() -> list(activity).getAdapter() instanceof ChoiceListAdapter && list(activity).getChildCount() == 3);
        list(activity).getChildAt(2).performClick();
        waitFor(() -> list(activity).getChildCount() == 1);
        list(activity).getChildAt(0).performClick();
        waitFor(() -> list(activity).getAdapter() instanceof SheetRecyclerViewAdapter);
        assertEquals("navy", colour.getSelectionString());

        activity.toSubContent(colour.getUuid());
        waitFor(() -> list(activity).getAdapter() instanceof ChoiceListAdapter);
        // The delete menu item clears the selection to an empty string and closes the list.
        shadowOf(activity).clickMenuItem(FormActivity.DELETE_ID);
        waitFor(() -> list(activity).getAdapter() instanceof SheetRecyclerViewAdapter);
        assertEquals("", colour.getSelectionString());
    }

    // job 3 on a tablet: the box beside the form, a popover choice field's list in ChoiceListFragment
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void popoverChoicesOpenInTheirOwnListBesideTheBox() throws Exception {
        // The intent names only the box; the test then waits until the activity itself shows form
        // f-all.
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent(SERVICE, "inbox", false, false, null)).setup();
        FormActivity activity = controller.get();
        waitFor(() -> activity.formViewModel != null && activity.formViewModel.getLiveData().getValue() != null
                && "f-all".equals(activity.formViewModel.formID));
        ChoiceField colour = (ChoiceField) session(activity).getForm().getSheet().findElementByXmlId("c2");
        // The test waits until c2 holds its three choices before opening it.
        waitFor(() -> colour.getChoices().size() == 3);
        activity.toSubContent(colour.getUuid());
        waitFor(() -> {
            Fragment popover = activity.getSupportFragmentManager().findFragmentByTag("clf");
            return popover != null && popover.getView() != null
                    && ((RecyclerView) popover.getView().findViewById(R.id.rv_choices)).getChildCount() == 3;
        });
        Fragment popover = activity.getSupportFragmentManager().findFragmentByTag("clf");
        ((RecyclerView) popover.getView().findViewById(R.id.rv_choices)).getChildAt(0).performClick();
        // Picking the first entry selects red and removes the popover fragment "clf".
        waitFor(() -> "red".equals(colour.getSelectionString()) && !popover.isAdded());

        // issue 26: the tablet turned while the list is open makes the screen again, list included
        activity.toSubContent(colour.getUuid());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("clf") != null);
        // After recreate, the new activity again has a ChoiceListFragment under "clf".
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("clf") instanceof ChoiceListFragment);
    }

    // job 4
    @Test
    public void journalsEditsAndResumesOrDiscardsThem() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        FormEditSession session = session(activity);
        TextField text = (TextField) session.getForm().getSheet().findElementByXmlId("t1");
        // The text is set and the session is told about the change, which writes editscript.xml in
        // a folder named after the form.
        text.setText("Drips faster");
        session.fieldValueEdited(text, EditChange.withChangeValue("The tap drips.", "Drips faster"));
        assertTrue(new File(journalFolder() + "f-all/editscript.xml").exists());

        // A second start finds the journal, and its confirm button resumes the edits.
        FormActivity resumed = start("inbox");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> resumed.formViewModel != null && resumed.formViewModel.getLiveData().getValue() != null);
        TextField restored = (TextField) session(resumed).getForm().getSheet().findElementByXmlId("t1");
        assertEquals("Drips faster", restored.getText());

        // reset brings back the portal text and deletes the form's journal folder.
        session(resumed).reset();
        assertEquals("The tap drips.", ((TextField) session(resumed).getForm().getSheet().findElementByXmlId("t1")).getText());
        assertFalse(new File(journalFolder() + "f-all").exists());
    }

    // job 5
    @Test
    public void closingAFormWithEditsAsksToDiscardThem() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        FormEditSession session = session(activity);
        TextField text = (TextField) session.getForm().getSheet().findElementByXmlId("t1");
        // The session alone is told of an edit, which is enough for Back to ask about discarding.
        session.fieldValueEdited(text, EditChange.withChangeValue("The tap drips.", ""));
        activity.onBackPressed();
        // Confirming the discard closes the form fragment and leaves the session without changes.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ff") == null);
        assertFalse(session.hasChanges());
    }

    // jobs 6 and 7
    @Test
    public void actionValidatesSavesAndFollowsTheServersLink() throws Exception {
        FormActivity activity = openForm("templates", "f-new");
        FormEditSession session = session(activity);
        // Action menu items use the hash code of the action id as their item id.
        shadowOf(activity).clickMenuItem("submit".hashCode());
        assertFalse(session.isShowInValidIcon());
        // Confirming the action with t1 still empty only turns on the invalid icon, and no call
        // with command action reaches the portal.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.isShowInValidIcon());
        assertFalse(portal.calls().stream().anyMatch(c -> "action".equals(c.params.get("command"))));

        TextField text = (TextField) session.getForm().getSheet().findElementByXmlId("t1");
        text.setText("Window broken");
        session.fieldValueEdited(text, EditChange.withChangeValue("", "Window broken"));
        shadowOf(activity).clickMenuItem("submit".hashCode());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With t1 filled in, exactly one submit call must arrive.
        waitFor(() -> portal.calls().stream().filter(c -> "submit".equals(c.params.get("name"))).count() == 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        // The started FormActivity's data contains the id that the submit call sent.
        assertTrue(next.getData().toString().contains(portal.calls().stream().filter(c -> "submit".equals(c.params.get("name"))).findFirst().get().params.get("id")));
        // After a successful action the form's journal folder is gone.
        assertFalse(new File(journalFolder() + "f-new").exists());
        // the new request is listed in the box "My requests"
        FormActivity inbox = start("inbox");
        // The new form's id is taken from the formid query parameter of the started intent's data.
        waitFor(() -> inbox.boxViewModel.adapter != null && inbox.boxViewModel.containsForm(next.getData().getQueryParameter("formid")));
    }

    // job 7: Save ends without an error, and the portal's link opens the form with the saved values
    @Test
    public void saveEndsCleanlyAndTheLinkShowsTheSavedValues() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        type(activity, element(activity, "t1"), "Drips faster");
        shadowOf(activity).clickMenuItem("save".hashCode());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The form is reopened with the intent that the save started.
        FormActivity reopened = Robolectric.buildActivity(FormActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> reopened.formViewModel != null && reopened.formViewModel.getLiveData().getValue() != null && list(reopened).getChildCount() > 0);
        assertEquals("Drips faster", ((TextView) view(reopened, element(reopened, "t1")).findViewById(R.id.edit_txt)).getText().toString());
        // the box list keeps the form's title (the app sends its head empty)
        FormActivity inbox = start("inbox");
        waitFor(() -> inbox.boxViewModel.adapter != null && inbox.boxViewModel.containsForm("f-all"));
        // The head in the box list still carries the title Leaking tap after the save.
        assertTrue(inbox.boxViewModel.adapter.getItems().stream().anyMatch(h -> "f-all".equals(h.getId()) && "Leaking tap".equals(h.getTitle())));
    }

    // job 7, error: a save the portal refuses (the password was changed there) shows its error
    @Test
    public void saveThePortalRefusesShowsTheError() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        // Changing the password and dropping sessions makes the portal refuse the save, and the
        // error dialog's text is then checked.
        portal.setPassword("demo@easysquare.com", "changed");
        portal.dropSessions();
        shadowOf(activity).clickMenuItem("save".hashCode());
        waitForError("Error while trying to save form");
    }

    // job 7: a save queued while the portal is down is sent after the app restarted
    @Test
    public void queuedSaveIsSentAfterARestart() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        // finally restarts the portal even when the wait fails, so later tests have a server.
        portal.stop();
        try {
            type(activity, element(activity, "t1"), "Drips faster");
            shadowOf(activity).clickMenuItem("save".hashCode());
            waitForError(activity.getString(R.string.confirmation_errorconnection));
        } finally {
            PortalStandIn.restart();
        }
        // Logging in again after the restart replaces the static portal; the queued save must then
        // reach form f-all.
        portal = PortalStandIn.logIn(SERVICE);
        waitFor(() -> portal.form(SERVICE, "f-all").contains("Drips faster"));
    }

    // job 7: the text typed into a copied section is saved
    @Test
    public void textOfACopiedSectionIsSaved() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        Sheet details = (Sheet) element(activity, "s2");
        // Clicking the sub-sheet's row enters it, and the add icon of its first section appends a
        // copy.
        view(activity, details).performClick();
        waitFor(() -> fieldAt(activity, 0) != null && "sec3".equals(fieldAt(activity, 0).getId()));
        view(activity, details.getSections().get(0)).findViewById(R.id.copyable_icon_add).performClick();
        waitFor(() -> details.getSections().size() == 2);
        // The text goes into the first field of the second section, which is the new copy.
        type(activity, details.getSections().get(1).getSubElements().get(0), "Second tap");
        shadowOf(activity).clickMenuItem("save".hashCode());
        waitFor(() -> portal.form(SERVICE, "f-all").contains("Second tap"));
    }

    // job 7: Send of f-all reaches the portal and its link opens
    @Test
    public void sendReachesThePortalAndItsLinkOpens() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        // Here the submit goes through without a confirmation dialog being clicked.
        shadowOf(activity).clickMenuItem("submit".hashCode());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(portal.calls().stream().anyMatch(c -> "submit".equals(c.params.get("name"))));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("f-all"));
    }

    // job 8
    @Test
    public void opensTheFlatSummaryAndTogglesItsLength() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        // The summary id that createFlatSummaryFromForm returns opens a LONG summary; the b_id
        // extra names the box.
        String summaryId = session(activity).createFlatSummaryFromForm(null);
        Intent intent = IntentUtils.getFormSummaryIntent(summaryId, SERVICE, SummaryActionType.SummaryActionConfigurationOption.LONG);
        intent.putExtra("b_id", "inbox");
        FormActivity summary = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        waitFor(() -> summary.formViewModel != null && summary.formViewModel.getLiveData().getValue() != null
                && list(summary) != null && list(summary).getAdapter() != null);
        Form form = summary.formViewModel.getLiveData().getValue();
        // In the flat summary, the sub-sheet's section sec3 appears among the top-level sections,
        // second of three.
        assertEquals(3, form.getSheet().getSections().size());
        assertEquals("sec3", form.getSheet().getSections().get(1).getId());
        // Menu item -107 switches the summary state from LONG to SHORT.
        shadowOf(summary).clickMenuItem(-107);
        assertEquals(FormSummaryFactory.FormSummaryState.SHORT, summary.formViewModel.summaryState);
    }

    // job 9
    @Test
    public void resetAndOpenFormLinksGoThroughTheSession() throws Exception {
        FormActivity activity = openForm("inbox", "f-all");
        FormEditSession session = session(activity);
        TextField text = (TextField) session.getForm().getSheet().findElementByXmlId("t1");
        session.fieldValueEdited(text, EditChange.withChangeValue("The tap drips.", "x"));
        // The handler runs links through the session's action executor.
        UrlHandler handler = new UrlHandler(session.actionExecutor(), activity);
        // A link with resetForm=1 is handled and clears the session's changes.
        assertTrue(handler.handleUrl("https://host/form?resetForm=1", false, R.string.form_errorbutton1));
        assertFalse(session.hasChanges());
        // A forms link naming f-new is handled by starting an activity whose data contains f-new.
        assertTrue(handler.handleUrl("oppc://forms/f-new", false, R.string.form_errorbutton1));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("f-new"));
    }

    private static ESQAccount account() {
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    private static String journalFolder() {
        // Journals live under the account's services directory in editscript/, one folder per form
        // id.
        return FileUtils.getServicesDirectoryUrlForAccount(RuntimeEnvironment.getApplication(), account().getAccountId(), true) + "editscript/";
    }

    private static FormEditSession session(FormActivity activity) {
        return activity.formViewModel.getFormEditSession();
    }

    private static RecyclerView list(FormActivity activity) {
        return activity.findViewById(R.id.rv_form);
    }

    /** The element of a list entry (null for a section body, which is a copy made for display). */
    private static FormElement fieldAt(FormActivity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        // The item view's tag holds the element uuid; a position that is not laid out has no
        // holder, which also gives null.
        return holder == null ? null : session(activity).getFormElementWithUUID((String) holder.itemView.getTag());
    }

    private static FormElement element(FormActivity activity, String xmlId) {
        return (FormElement) session(activity).getForm().getSheet().findElementByXmlId(xmlId);
    }

    /** The view of an element of the list, scrolled into view. */
    private static android.view.View view(FormActivity activity, FormElement element) {
        int position = ((SheetRecyclerViewAdapter) list(activity).getAdapter()).getPosition(element.getUuid());
        list(activity).scrollToPosition(position);
        // Waiting until no layout is pending makes sure the holder found belongs to the scrolled
        // position.
        waitFor(() -> list(activity).findViewHolderForAdapterPosition(position) != null && !list(activity).isLayoutRequested());
        // The field view is the first child of the item view.
        return ((android.view.ViewGroup) list(activity).findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** Types into the text box of the field as a user does. */
    private static void type(FormActivity activity, FormElement field, String text) {
        TextView edit = view(activity, field).findViewById(R.id.edit_txt);
        // The text is set between gaining and losing focus, the order a user's typing follows.
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    private static void waitForError(String message) {
        // The condition holds once the newest dialog is a showing AlertDialog whose message
        // contains the text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(message));
    }

    private static FormActivity start(String box) {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent(SERVICE, box, false, true, null)).setup().get();
        // Opened from the home screen, as the app opens it, so Back closes the form.
        shadowOf(activity).setIsTaskRoot(false);
        return activity;
    }

    private static FormActivity openForm(String box, String formId) throws Exception {
        FormActivity activity = start(box);
        // The box list must finish its first load and list at least one form head before one is
        // clicked.
        waitFor(() -> !activity.boxViewModel.firstStart && activity.boxViewModel.adapter != null && activity.boxViewModel.adapter.getItemCount() > 0);
        activity.onFormHeadClicked(formId, false);
        // The form counts as open once the view model has a form and the list shows rows.
        waitFor(() -> activity.formViewModel != null && activity.formViewModel.getLiveData().getValue() != null
                && list(activity) != null && list(activity).getChildCount() > 0);
        return activity;
    }
}
