/*
 * Builds a speed-dial style floating button menu inside a full-size RelativeLayout, with a
 * backdrop view and a button holder stacked in the bottom-end corner. setQuickMenuItems fills the
 * holder with one row per QuickMenuItem (a hidden title card plus a mini round button), then adds
 * a big plus button last. Clicks on these views go to onClick, which toggles between
 * showFloatingActionButtonMenu and closeFloatingActionButtonMenu. Those two share
 * isFloatingActionButtonOpen: they animate the backdrop with a circular reveal, rotate the big
 * button, and slide the rows up or back. Row clicks also report the item ID to the registered
 * listener, and touches outside the holder close an open menu.
 */
package com.zenrivo.easysquare.usecases.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.QuickMenuItem;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.List;

public class EasysquareFloatingActionButton extends RelativeLayout implements View.OnClickListener {

    /**
     * Set as the tag of the holder view, so other code can find the holder with findViewWithTag.
     */
    public static final String BUTTON_HOLDER_TAG = "button_tag";

    /**
     * Tag of the big plus button. isCollapsingButton compares against it, so clicking that button
     * toggles the menu without reporting -1 to the listener; a row whose item ID is -1 would be
     * treated the same way.
     */
    private static final int FLOATING_ACTION_BUTTON_HOLDER_ID = -1;

    /**
     * A String tag, so onClick's instanceof check keeps backdrop clicks from reaching the
     * listener.
     */
    private static final String MAIN_VIEW_TAG = "MAIN_VIEW";

    private static final int STARTING_POINT = 0;

    /**
     * Degrees the big button turns to while the menu is open; closing turns it back to 0.
     */
    private static final int TURNING_ANGLE = 45;

    private static final String PLUS_BUTTON_ICON = "sap-icon://Promos/add-big";

    private static final int FIRST_CHILD_POSITION = 0;

    private static final int DEFAULT_VALUE = 0;

    /**
     * Written only by showFloatingActionButtonMenu (true) and closeFloatingActionButtonMenu
     * (false); toggles, rebuilds, remove and outside touches read it to choose which of the two to
     * run.
     */
    private boolean isFloatingActionButtonOpen = false;

    /**
     * Null until the first setQuickMenuItems call. Its children are the item rows in list order
     * with the big button last, and the show and close loops rely on that order when they index
     * from the end.
     */
    private RelativeLayout buttonHolder;

    private RelativeLayout animatedBackground;

    private List<QuickMenuItem> quickMenuItemList;

    private FloatingActionButtonListener listener;

    public EasysquareFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasysquareFloatingActionButton(Context context) {
        super(context);
    }

    public EasysquareFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the items and rebuilds every row at once; an empty or null list leaves the holder
     * empty, with no big button either.
     */
    public void setQuickMenuItems(List<QuickMenuItem> quickMenuItems) {
        this.quickMenuItemList = quickMenuItems;
        createFloatingActionButtons();
    }

    private void createFloatingActionButtons() {

        // The first call creates the backdrop and holder; later calls reuse them. An open menu is
        // closed first, so the flag, backdrop drawable and clickable state are reset before the
        // old rows are dropped.
        if (buttonHolder == null) {
            initializeRootView();
        } else {
            if (isFloatingActionButtonOpen) {
                closeFloatingActionButtonMenu();
            }
            buttonHolder.removeAllViews();
        }

        if (quickMenuItemList != null && !quickMenuItemList.isEmpty()) {

            for (QuickMenuItem quickMenuItem : quickMenuItemList) {

                LinearLayout menuItemHolder = new LinearLayout(getContext());
                menuItemHolder.setOrientation(LinearLayout.HORIZONTAL);
                menuItemHolder.setGravity(Gravity.CENTER);

                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every row is pinned to the holder's end side, so all rows start stacked in the
                // same bottom-end spot until opening moves them apart.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

                menuItemHolder.setLayoutParams(layoutParams);

                CardView menuItemTitle = createTitleWithBackground(quickMenuItem.getQuickMenuItemTitle());

                IconTextView menuItemButton = createMiniFloatingActionButton(quickMenuItem.getQuickMenuItemIcon());

                menuItemHolder.addView(menuItemTitle);
                menuItemHolder.addView(menuItemButton);
                // The item ID becomes the row's tag; onClick casts it back to int and passes it to
                // the listener.
                menuItemHolder.setTag(quickMenuItem.getItemID());
                menuItemHolder.setOnClickListener(this);
                buttonHolder.addView(menuItemHolder);
            }

            // Added after the loop so it is the holder's last child and draws above the stacked
            // rows.
            createBigActionButton(PLUS_BUTTON_ICON, FLOATING_ACTION_BUTTON_HOLDER_ID);
        }
    }

    /**
     * Makes a square IconTextView sized by floating_action_button_size_mini, with left and right
     * margins and white icon text on the round shape. The icon name is set as given, while the big
     * button's name first goes through IconTextView.getIconName.
     */
    private IconTextView createMiniFloatingActionButton(String iconName) {
        IconTextView miniFloatingActionButton = new IconTextView(getContext());

        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.floating_action_button_size_mini),
                (int) getResources().getDimension(R.dimen.floating_action_button_size_mini));

        parameters.setMargins((int)getResources().getDimension(R.dimen.floating_action_button_mini_margin_left),
                STARTING_POINT, (int)getResources().getDimension(R.dimen.floating_action_button_mini_margin_right),
                STARTING_POINT);

        miniFloatingActionButton.setLayoutParams(parameters);

        miniFloatingActionButton.setGravity(Gravity.CENTER);

        miniFloatingActionButton.setBackground(ContextCompat.getDrawable(getContext()
                , R.drawable.floating_action_button_shape));

        miniFloatingActionButton.setTextColor(ContextCompat.getColor(getContext()
                , R.color.white));

        miniFloatingActionButton.setIcon(iconName);

        return miniFloatingActionButton;
    }

    private CardView createTitleWithBackground (String message) {

        CardView backgroundLayout = new CardView(getContext());
        RelativeLayout.LayoutParams cardLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundLayout.setLayoutParams(cardLayoutParams);

        TextView titleTextView = new TextView(getContext());
        titleTextView.setPadding((int)(getResources().getDimension(R.dimen.floating_action_button_title_padding)),
                (int)(getResources().getDimension(R.dimen.floating_action_button_title_padding)),
                (int)(getResources().getDimension(R.dimen.floating_action_button_title_padding)),
                (int)(getResources().getDimension(R.dimen.floating_action_button_title_padding)));
        titleTextView.setLayoutParams(cardLayoutParams);
        titleTextView.setText(message);
        titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorFloatingActionButton));
        backgroundLayout.addView(titleTextView);
        // Starts GONE so only the buttons show while the menu is closed. Opening makes the card
        // visible, and closing hides it again once the row has slid back.
        backgroundLayout.setVisibility(View.GONE);

        return backgroundLayout;
    }

    /**
     * Both children share one LayoutParams instance: a square of floating_action_button_height
     * pinned to the bottom-end corner of this view, which is itself set to fill its parent. The
     * backdrop is added first, so the holder draws above it and gets touches first.
     */
    private void initializeRootView() {

        int relativeLayoutSize = (int) (getResources().getDimension(R.dimen.floating_action_button_height));
        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutParams transparentRelativeLayoutParams = new LayoutParams(relativeLayoutSize, relativeLayoutSize);
        transparentRelativeLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        transparentRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        this.animatedBackground = new RelativeLayout(getContext());
        animatedBackground.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.background_transition_drawable));
        animatedBackground.setLayoutParams(transparentRelativeLayoutParams);
        animatedBackground.setTag(MAIN_VIEW_TAG);
        animatedBackground.setOnClickListener(this);
        animatedBackground.setGravity(Gravity.BOTTOM);
        // Must come after setOnClickListener, which marks the view clickable again. The backdrop
        // stays non-clickable while the menu is closed, and show and close switch this on and off.
        animatedBackground.setClickable(false);

        buttonHolder = new RelativeLayout(getContext());
        buttonHolder.setLayoutParams(transparentRelativeLayoutParams);
        buttonHolder.setTag(BUTTON_HOLDER_TAG);
        buttonHolder.setGravity(Gravity.BOTTOM);

        this.addView(animatedBackground);
        this.addView(buttonHolder);
    }

    /**
     * Places a normal-size button at the bottom-end with end and bottom margins. It is tagged with
     * buttonTag so onClick can recognise it, and its elevation lifts it above the rows.
     */
    private void createBigActionButton(String iconName, int buttonTag) {

        IconTextView floatingActionButton = new IconTextView(getContext());
        LayoutParams parameters = new LayoutParams((int)getResources()
                .getDimension(R.dimen.floating_action_button_size_normal), (int)getResources()
                .getDimension(R.dimen.floating_action_button_size_normal));
        parameters.addRule(RelativeLayout.ALIGN_PARENT_END);

        parameters.setMargins(DEFAULT_VALUE, DEFAULT_VALUE,
                (int)getResources().getDimension(R.dimen.floating_action_button_main_margin),
                (int)getResources().getDimension(R.dimen.floating_action_button_main_margin));
        floatingActionButton.setLayoutParams(parameters);
        floatingActionButton.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.floating_action_button_shape));
        floatingActionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        floatingActionButton.setIcon(IconTextView.getIconName(iconName));
        floatingActionButton.setTag(buttonTag);
        floatingActionButton.setGravity(Gravity.CENTER);
        floatingActionButton.setOnClickListener(this);
        floatingActionButton.setElevation(getResources().getDimension(R.dimen.floating_action_button_elevation));

        buttonHolder.addView(floatingActionButton);
    }

    @SuppressLint("NewApi")
    private void showFloatingActionButtonMenu() {

        int cx = animatedBackground.getWidth();
        int cy = animatedBackground.getHeight();

        // The reveal is centred on the backdrop's bottom-right corner, so the radius must be the
        // diagonal to cover the whole view; for example, 300 by 400 px gives hypot = 500.
        float finalRadius = (float) Math.hypot(cx, cy);

        Animator animator = ViewAnimationUtils.createCircularReveal(animatedBackground, cx, cy, 0, finalRadius);

        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        // Set before the reveal starts, so the growing circle already shows the opened drawable.
        animatedBackground.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.floating_action_button_background_opened));

        animator.start();

        // the big action button is always the last child of the holder
        int mainFloatingActionButtonIndex = buttonHolder.getChildCount() - 1;
        View mainFloatingButton = buttonHolder.getChildAt(mainFloatingActionButtonIndex);
        mainFloatingButton.animate().rotation(TURNING_ANGLE).setDuration(getResources()
                .getInteger(android.R.integer.config_shortAnimTime));

        isFloatingActionButtonOpen = true;

        // Walks the rows from the one nearest the big button downward. Row i moves up by (i + 1)
        // times the normal button size; with three rows and a 56 px size, rows 0, 1 and 2 end 56,
        // 112 and 168 px up.
        for (int index = buttonHolder.getChildCount() - 2; index >= STARTING_POINT; index--) {

            LinearLayout buttonLayout = (LinearLayout) buttonHolder.getChildAt(index);
            buttonLayout.getChildAt(FIRST_CHILD_POSITION).setVisibility(View.VISIBLE);
            // animate() returns the same ViewPropertyAnimator for a view each time, so the
            // hide-title listener left by an earlier close would still fire at the end of this
            // open; setListener(null) clears it.
            buttonLayout.animate().setListener(null).translationY(
                    (index + 1) * -(int) getResources().getDimension(R.dimen.floating_action_button_size_normal))
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        }

        // While the menu is open, taps on the backdrop reach onClick, which closes the menu.
        animatedBackground.setClickable(true);
    }

    @SuppressLint("NewApi")
    private void closeFloatingActionButtonMenu() {

        int cx = animatedBackground.getWidth();
        int cy = animatedBackground.getHeight();

        float initialRadius = (float) Math.hypot(cx, cy);

        // Runs the reveal in reverse, shrinking from the diagonal radius to 0 over the same short
        // duration.
        Animator animator = ViewAnimationUtils.createCircularReveal(animatedBackground, cx, cy, initialRadius, DEFAULT_VALUE);
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The closed drawable is restored only after the shrink ends, so the closing
                // circle keeps the opened look.
                animatedBackground.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.floating_action_button_background));
            }
        });

        animator.start();

        int mainFloatingActionButtonIndex = buttonHolder.getChildCount() - 1;
        View mainFloatingButton = buttonHolder.getChildAt(mainFloatingActionButtonIndex);
        mainFloatingButton.animate().rotation(STARTING_POINT).setDuration(getResources()
                .getInteger(android.R.integer.config_shortAnimTime));

        isFloatingActionButtonOpen = false;

        for (int index = buttonHolder.getChildCount() - 2; index >= STARTING_POINT; index--) {
            LinearLayout buttonLayout = (LinearLayout) buttonHolder.getChildAt(index);
            // Slides each row back to its resting place; the listener hides the title card only
            // after the slide finishes, so the card stays visible while it moves.
            buttonLayout.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    buttonLayout.getChildAt(FIRST_CHILD_POSITION).setVisibility(View.GONE);
                }
            })
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        }

        animatedBackground.setClickable(false);
    }

    private boolean isCollapsingButton(int buttonID) {
        return buttonID == FLOATING_ACTION_BUTTON_HOLDER_ID;
    }

    public void setFloatingActionButtonClickedListener(FloatingActionButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {

        // A toggle needs at least one row besides the big button.
        if (buttonHolder.getChildCount() > 1)
            animateFloatingActionButton();

        // The instanceof test runs first, so the int cast only applies to non-String tags.
        // Backdrop clicks carry a String tag and the big button carries -1, so only row clicks
        // reach the listener, after the toggle has already started closing the menu.
        if ( ! (view.getTag() instanceof String) && ! isCollapsingButton((int) view.getTag()) && listener != null) {
            listener.onActionButtonClick((int) view.getTag());
        }
    }

    private void animateFloatingActionButton() {
        if (isFloatingActionButtonOpen) {
            closeFloatingActionButtonMenu();
        } else {
            showFloatingActionButtonMenu();
        }
    }

    /**
     * Closes an open menu, then empties the holder but keeps it attached; setQuickMenuItems fills
     * it again.
     */
    public void remove() {
        if (isFloatingActionButtonOpen) {
            closeFloatingActionButtonMenu();
        }
        buttonHolder.removeAllViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect buttonHolderRect = new Rect();
        buttonHolder.getGlobalVisibleRect(buttonHolderRect);

        // Raw screen coordinates are compared with the holder's global visible rectangle, so the
        // test works wherever this view sits on screen.
        if (buttonHolderRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
            return super.dispatchTouchEvent(ev);
        } else if (isFloatingActionButtonOpen) {
            closeFloatingActionButtonMenu();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
