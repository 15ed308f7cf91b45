package com.zenrivo.easysquare.usecases.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.QuickMenuItem;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The quick-action button and dialogs as the form screens use them, and icons drawn from the
 * shipped icon fonts.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickActionAndIconsTest {

    /**
     * Builds a QuickMenuItem with only its id, title and icon set, which is all the button needs.
     */
    private static QuickMenuItem item(int id, String title, String icon) {
        QuickMenuItem item = new QuickMenuItem();
        item.setItemID(id);
        item.setQuickMenuItemTitle(title);
        item.setQuickMenuItemIcon(icon);
        return item;
    }

    @Test
    public void quickMenuRowReportsItsItemAndBigButtonDoesNot() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        EasysquareFloatingActionButton fab = new EasysquareFloatingActionButton(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(fab);
        List<Integer> clicked = new ArrayList<>();
        fab.setFloatingActionButtonClickedListener(clicked::add);
        fab.setQuickMenuItems(Arrays.asList(item(7, "Send", "sap-icon://Promos/checkmark-b"), item(9, "Delete", "warning")));

        ViewGroup holder = fab.findViewWithTag(EasysquareFloatingActionButton.BUTTON_HOLDER_TAG);
        // Two item rows plus the "+" button, which comes last.
        assertEquals(3, holder.getChildCount());
        IconTextView plus = (IconTextView) holder.getChildAt(2);
        assertEquals("+", plus.getText().toString());
        // The "+" is drawn in an icon font, not the default typeface.
        assertNotEquals(Typeface.DEFAULT, plus.getTypeface());

        // The big button only opens the menu and reports nothing to the listener.
        plus.performClick();
        assertTrue(clicked.isEmpty());
        // Child 1 is the second item, so its id 9 is what gets reported.
        holder.getChildAt(1).performClick();
        assertEquals(Arrays.asList(9), clicked);
        // the row's mini button shows the glyph of its plain icon name, an unknown one the fallback
        IconTextView mini = (IconTextView) ((ViewGroup) holder.getChildAt(1)).getChildAt(1);
        assertEquals("\u26a0", mini.getText().toString());
        mini.setIcon("sap-icon://no-such-icon");
        assertEquals("?", mini.getText().toString());
        // a layout's icon without a brand is a glyph of the SAP font
        IconTextView inflated = new IconTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.iconFont, "sap-icon://warning").build());
        assertEquals("\u26a0", inflated.getText().toString());

        // a menu removed while open is filled again, closed
        plus.performClick();
        fab.remove();
        fab.setQuickMenuItems(Arrays.asList(item(7, "Send", "warning")));
        // After remove, the new single item gives one row plus the "+" button, and the old rows
        // are gone.
        assertEquals(2, holder.getChildCount());
    }

    @Test
    public void dialogShowsButtonsAndRunsTheAcceptListener() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        List<Integer> accepted = new ArrayList<>();
        DialogManager.showDialog(activity, "Title", "Message", "Yes", "No", (d, which) -> accepted.add(which), null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work posted by the click finish before the listener's
        // result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AlertDialog.BUTTON_POSITIVE), accepted);

        // DialogManager keeps the dialog it shows, so the static dismissShowDialog can close it
        // without a reference.
        DialogManager.showWaitingForServerDialog(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        DialogManager.dismissShowDialog();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
