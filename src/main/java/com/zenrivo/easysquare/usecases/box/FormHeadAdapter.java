/*
 * Shows the form heads of one box in a RecyclerView list and reports item clicks and favourite
 * changes to the listener. setFormList copies the forms into formHeads, sortData orders that list,
 * and updateLists derives allForms, markedForms (forms whose favourite state is true) and
 * formsIndexList from it. showOnlyQuickMarked picks which of the two lists supplies the positions.
 * setData must supply the box before the first view holder is created, since inflation and binding
 * depend on its style and actions. Each bind detaches the holder's child views and re-adds them in
 * a fixed order before filling them from the FormHead.
 */
package com.zenrivo.easysquare.usecases.box;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textview.MaterialTextView;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.Confirmation;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.boxlist.Row;
import com.zenrivo.easysquare.database.ReadFormDataDAO;
import com.zenrivo.easysquare.database.data.ReadFormData;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.easysquare.util.widget.IconTextView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * {@link RecyclerView.Adapter} that can display a {@link FormHead} and makes a call to the
 * specified {@link FormListFragment.OnListFragmentInteractionListener}.
 */
public class FormHeadAdapter extends RecyclerView.Adapter<FormHeadAdapter.ViewHolder> {

    /**
     * Gets item clicks and favourite changes; item clicks are only forwarded when it is non-null.
     */
    private final FormListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Source list filled by setFormList and sorted in place by sortData; allForms and markedForms
     * are rebuilt from it.
     */
    private List<FormHead> formHeads = new ArrayList<>();
    /**
     * All forms in formHeads order; these are the adapter positions when showOnlyQuickMarked is
     * false.
     */
    private List<FormHead> allForms = new ArrayList<>();
    /**
     * Forms whose favourite state is true, kept in allForms order; these are the adapter positions
     * when showOnlyQuickMarked is true.
     */
    private List<FormHead> markedForms = new ArrayList<>();
    /**
     * Maps a form id to its position in the list currently shown, or -1 when the form is not in
     * that list, as for an unmarked form in favourites mode.
     */
    public HashMap<String,Integer> formsIndexList = new HashMap<>();
    private String serviceID;
    private Box box;
    /**
     * Bit set of MARKQUICK and UNMARKQUICK that setData builds by OR from the box actions; a
     * favourite icon is enabled only when the bit for its next toggle is set.
     */
    private int actions = 0;
    /**
     * Confirmation to show before a toggle, keyed by the same flag value that binding looks up.
     */
    private final SparseArray<Confirmation> confirmations = new SparseArray<>();
    /**
     * When null, no distance is shown; it is also handed to FormHeadComparator on sorting.
     */
    private Location location;
    /**
     * The item with this id gets the primary background, and clicks on it are ignored.
     */
    public String selectedItemID = null;
    private boolean showOnlyQuickMarked;
    @SuppressWarnings("ConstantConditions")
    private final int FAVORITE_STATE = 1;
    private final int FAVORITE_STATE_SHIFT = 1;

    /**
     * Distinct bits, so both can be held in actions at once.
     */
    private final static int MARKQUICK = 0x01;
    private final static int UNMARKQUICK = 0x02;
    /**
     * A distance is shown in row 2 only while this equals "distanceVal".
     */
    private String sortCriterionValue = null;
    /**
     * Kept as passed in, null included, so sortData() can repeat the last sort.
     */
    private String lastSortCriteria = null;
    private String lastSortCriteriaValue = null;
    private MaterialTextView formListCount;
    private LinearLayout llEmptyBox;
    private Context context;
    /**
     * Opened in the constructor and closed when the adapter is detached; read states are looked up
     * through it during binding.
     */
    private Realm realm;
    private RealmResults<ReadFormData> results;

    /**
     * When false, sortData sorts with the reversed comparator.
     */
    boolean isSortOrderAsc = true;

    /**
     * box stays null until setData, so setData is needed before views are created.
     */
    FormHeadAdapter(Context context, FormListFragment.OnListFragmentInteractionListener listener, MaterialTextView formListCount, LinearLayout llEmptyBox) {
        this.context  = context;
        this.formListCount = formListCount;
        this.llEmptyBox = llEmptyBox;
        mListener = listener;
        realm = Realm.getDefaultInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is chosen by box style, so the box must already be set here.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(box.isStyle1() ? R.layout.fragment_formhead_style1 : R.layout.fragment_formhead, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if(realm != null) {
            realm.close();
        }
    }

    /**
     * The item comes from the list that matches the current mode, so the position must be in range
     * of that list.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is set before the box check, so a holder keeps its item even when nothing else is
        // bound yet.
        holder.mItem = showOnlyQuickMarked ? markedForms.get(position) : allForms.get(position);

        if(box == null) {
            return;
        }
        final Resources resources = holder.itemView.getResources();
        // Every child view is detached before being re-added, because adding a view that still has
        // a parent throws IllegalStateException; the order of the addView calls below fixes the
        // order of the rows.
        holder.ll1.removeAllViews();
        holder.ll2.removeAllViews();
        holder.ll3.removeAllViews();
        holder.ll4.removeAllViews();
        holder.ll5.removeAllViews();
        ((ViewGroup) holder.itemView).removeAllViews();
        // In style 1 the two images sit directly in the item view ahead of row 1; otherwise they
        // are placed in row 4.
        if(box.isStyle1()){
            ((ViewGroup) holder.itemView).addView(holder.ll4Image1);
            ((ViewGroup) holder.itemView).addView(holder.ll4Image2);
        }
        holder.ll1.addView(holder.ll1IconUnRead);
        holder.ll1.addView(holder.ll1IconReplied);
        holder.ll1.addView(holder.ll1TxtTitle);
        holder.ll1.addView(holder.ll1TxtDate);
        holder.ll1.addView(holder.ll1IconFavourite);
        ((ViewGroup) holder.itemView).addView(holder.ll1);
        /************************************************************************
         * FormHead-Row 1
         ***********************************************************************/

        boolean isReplied = holder.mItem.isReplied();
        // A "template" form shows the draft icon, which takes precedence over the unread icon;
        // getType must not be null.
        boolean isDraft = holder.mItem.getType().equals("template");
        if(isDraft) {
            holder.ll1IconUnRead.setVisibility(View.VISIBLE);
            holder.ll1IconUnRead.setIcon("draft-empty");
        } else if(holder.mItem.isUnRead() && new ReadFormDataDAO(realm).getReadFormResults(serviceID, box.getBoxid(), holder.mItem.getId(), true).isEmpty()) {
            holder.ll1IconUnRead.setVisibility(View.VISIBLE);
            holder.ll1IconUnRead.setIcon("read-unread");
        } else {
            holder.ll1IconUnRead.setVisibility(View.INVISIBLE);
        }
        holder.ll1IconReplied.setVisibility(isReplied ? View.VISIBLE : View.INVISIBLE);

        // The favourite icon appears only for boxes with a quick filter.
        if(box.hasQuickFilter()) {
            holder.ll1IconFavourite.setVisibility(box.hasQuickFilter() ? View.VISIBLE : View.INVISIBLE);
            holder.ll1IconFavourite.setSelected(holder.mItem.isFavouriteState() != null && holder.mItem.isFavouriteState());
            holder.ll1IconFavourite.setIcon(holder.ll1IconFavourite.isSelected() ? "heart-b" : "heart-a");
            // A selected icon would unmark on click and so needs UNMARKQUICK; otherwise it needs
            // MARKQUICK. Example: actions 0x01 and a favourite item give flag 0x02, and 0x01 &
            // 0x02 is 0, so the icon is disabled.
            final int actionFlag = holder.ll1IconFavourite.isSelected() ? UNMARKQUICK : MARKQUICK;
            //Disabled when the box does not allow marking or unmarking
            holder.ll1IconFavourite.setEnabled((actions & actionFlag) != 0);
            if(holder.ll1IconFavourite.isEnabled()) {
                holder.ll1IconFavourite.setOnClickListener(v -> {
                    // With a confirmation stored for this flag, the toggle runs from the dialog's
                    // callback; without one it runs at once.
                    Confirmation confirmation = confirmations.get(actionFlag);
                    if(confirmation != null) {
                        DialogManager dialogManager = new DialogManager(context);
                        dialogManager.showConfirmationDialog(confirmation, (dialog, which) ->
                                onItemFavouriteStateChanged(holder.ll1IconFavourite, holder.mItem), null);
                    } else {
                        onItemFavouriteStateChanged(holder.ll1IconFavourite, holder.mItem);
                    }
                });
            }
            holder.ll1IconFavourite.setTextColor(ContextCompat.getColor(context, holder.ll1IconFavourite.isEnabled() ?
                    R.color.color_primary : R.color.colorFormElementLockedFont));
        } else {
            holder.ll1IconFavourite.setVisibility(View.INVISIBLE);
        }

        final LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) holder.ll1TxtTitle.getLayoutParams();
        final LinearLayout.LayoutParams dateLayoutParams = (LinearLayout.LayoutParams) holder.ll1TxtDate.getLayoutParams();
        // The combined weight lets the date fill the whole row when no title is shown.
        int distributedWeight = resources.getInteger(R.integer.weight_formheadtitle) + resources.getInteger(R.integer.weight_formheaddate);

        // Both the date visibility and its text are set on every bind, since a recycled holder
        // still carries the previous item's values.
        if(holder.mItem.getDateString() != null && !holder.mItem.getDateString().isEmpty()) {
            holder.ll1TxtDate.setVisibility(View.VISIBLE);
            onBindViewDate(holder.ll1TxtDate, holder.mItem.getDateString());
        } else {
            holder.ll1TxtDate.setVisibility(View.INVISIBLE);
            holder.ll1TxtTitle.setLayoutParams(titleLayoutParams);
            holder.ll1TxtTitle.requestLayout();
        }

        if(holder.mItem.getTitle() != null && !holder.mItem.getTitle().isEmpty()) {
            holder.ll1TxtTitle.setVisibility(View.VISIBLE);
            holder.ll1TxtTitle.setText( holder.mItem.getTitle().trim() );
            // A recycled holder may still give the date the weight of a row without title.
            dateLayoutParams.weight = resources.getInteger(R.integer.weight_formheaddate);
            holder.ll1TxtDate.setLayoutParams(dateLayoutParams);
        } else {
            // With no title but a date, the title is removed from the layout and the date takes
            // both weights; with neither, the title only keeps its space.
            if (holder.ll1TxtDate.getVisibility()==View.VISIBLE){
                dateLayoutParams.weight=distributedWeight;
                holder.ll1TxtTitle.setVisibility(View.GONE);
                holder.ll1TxtDate.setLayoutParams(dateLayoutParams);
                holder.ll1TxtTitle.requestLayout();
            } else {
                holder.ll1TxtTitle.setVisibility(View.INVISIBLE);
            }
        }

        boolean hideRow1 = holder.ll1IconUnRead.getVisibility() == View.INVISIBLE
                && holder.ll1IconReplied.getVisibility() == View.INVISIBLE
                && (holder.ll1TxtTitle.getVisibility() == View.GONE && holder.ll1TxtDate.getVisibility() == View.INVISIBLE
                    || holder.ll1TxtTitle.getVisibility() == View.INVISIBLE && holder.ll1TxtDate.getVisibility() == View.GONE);
        holder.ll1.setVisibility(hideRow1 ? View.GONE : View.VISIBLE);

        // Row 2 holds the subtitle and the distance.
        holder.ll2.addView(holder.ll2Spacer);
        holder.ll2.addView(holder.ll2SubTitle);
        holder.ll2.addView(holder.ll2Distance);
        ((ViewGroup) holder.itemView).addView(holder.ll2);
        /************************************************************************
         * FormHead-Row 2
         ***********************************************************************/
        if(holder.mItem.getSubtitle() != null
                && !holder.mItem.getSubtitle().isEmpty()) {
            holder.ll2SubTitle.setVisibility(View.VISIBLE);
            holder.ll2SubTitle.setText( holder.mItem.getSubtitle().trim() );
        } else {
            holder.ll2SubTitle.setVisibility(View.INVISIBLE);
        }

        // A distance is only computed while a location is known.
        String distance = null;
        if(location != null) {
            distance = onBindViewDistance(holder, holder.mItem);
        }

        if(distance != null && !distance.isEmpty()) {
            holder.ll2Distance.setVisibility(View.VISIBLE);
            holder.ll2Distance.setHint( distance );
        } else {
            holder.ll2Distance.setVisibility(View.INVISIBLE);
        }
        // The row is removed from the layout when both of its texts are invisible, so no empty gap
        // is left.
        holder.ll2.setVisibility(holder.ll2SubTitle.getVisibility() == View.INVISIBLE && holder.ll2Distance.getVisibility() == View.INVISIBLE ? View.GONE : View.VISIBLE);

        holder.ll3.addView(holder.ll3Spacer);
        holder.ll3.addView(holder.ll3Address);
        ((ViewGroup) holder.itemView).addView(holder.ll3);
        /************************************************************************
         * FormHead-Row 3
         ***********************************************************************/
        if( !box.isStyle1() && holder.mItem.hasActualAddress()
                && !String.valueOf(holder.mItem.getAddress()).isEmpty()) {
            holder.ll3Address.setVisibility(View.VISIBLE);
            holder.ll3Address.setHint( String.valueOf(holder.mItem.getAddress()).trim() );
        } else {
            holder.ll3Address.setVisibility(View.INVISIBLE);
        }

        holder.ll4.addView(holder.ll4Spacer);
        // Style 1 already placed the images in the item view, so they are left out of row 4 here.
        if(!box.isStyle1()){
            holder.ll4.addView(holder.ll4Image1);
            holder.ll4.addView(holder.ll4Image2);
        }
        holder.ll4.addView(holder.ll4Table);
        ((ViewGroup) holder.itemView).addView(holder.ll4);

        /************************************************************************
         * FormHead-Row 4
         ***********************************************************************/
        final LinearLayout.LayoutParams lLayoutParamsTable = (LinearLayout.LayoutParams) holder.ll4Table.getLayoutParams();
        // The layout params object is changed in place, so the base weight is set again on every
        // bind; otherwise a recycled holder would keep the enlarged weight. With table weight T
        // and image weight I, one image gives the table T + I, filling the space of the hidden
        // second image.
        lLayoutParamsTable.weight = resources.getInteger(R.integer.weight_formheadtable);
        if(!holder.mItem.getImages().isEmpty()){
            holder.ll4Image1.setVisibility(View.VISIBLE);
            ImageUtils.loadImageToImageView(holder.mItem.getImages().get(0), holder.ll4Image1, serviceID);
            if(holder.mItem.getImages().size() > 1) {
                ImageUtils.loadImageToImageView(holder.mItem.getImages().get(1), holder.ll4Image2, serviceID);
                holder.ll4Image2.setVisibility(View.VISIBLE);
            } else {
                lLayoutParamsTable.weight=resources.getInteger(R.integer.weight_formheadtable)+resources.getInteger(R.integer.weight_formheadimage);
                holder.ll4Image2.setVisibility(View.GONE);
            }
        } else {
            holder.ll4Image1.setVisibility(View.GONE);
            holder.ll4Image2.setVisibility(View.GONE);
        }
        holder.ll4Table.setLayoutParams(lLayoutParamsTable);

        // The table is cleared and rebuilt with one TableRow per Row; the cells get weights 4 and
        // 6, so titles take 40 percent of the width and texts 60 percent.
        if(holder.mItem.getRows() != null) {
            holder.ll4Table.setVisibility(View.VISIBLE);
            holder.ll4Table.removeAllViews();
            for(Row row: holder.mItem.getRows()) {
                TableLayout.LayoutParams lParamsTableRow = new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TableRow tableRow = new TableRow(holder.ll4Table.getContext());
                tableRow.setLayoutParams(lParamsTableRow);
                tableRow.addView(onBindViewRowTable(holder, row.getTitle() != null ? row.getTitle().trim() : null, 4));
                tableRow.addView(onBindViewRowTable(holder, row.getText() != null ? row.getText().trim() : null, 6));
                holder.ll4Table.addView(tableRow);
            }
        } else
        {
            holder.ll4Table.setVisibility(View.GONE);
        }

        /************************************************************************
         * FormHead-Row 5
         ***********************************************************************/
        holder.ll5.addView(holder.ll5Spacer);
        holder.ll5.addView(holder.ll5Abstract);
        ((ViewGroup) holder.itemView).addView(holder.ll5);

        String abstractText = holder.mItem.getAbstract();
        if(abstractText != null
                && !abstractText.isEmpty()) {
            holder.ll5Abstract.setVisibility(View.VISIBLE);
            holder.ll5Abstract.setHint(abstractText);
        } else {
            holder.ll5Abstract.setVisibility(View.INVISIBLE);
        }
        holder.ll5.setVisibility(holder.ll5Abstract.getVisibility() == View.INVISIBLE ? View.GONE : View.VISIBLE);

        // The loading spinner is hidden on each bind and shown by a click until the item is bound
        // again.
        holder.spinKit.setVisibility(View.INVISIBLE);
        ((ViewGroup) holder.itemView).addView(holder.spinKit);

        ((ViewGroup) holder.itemView).addView(holder.separator);

        // Selected items get the primary colour, others the surface colour; the background alpha
        // is then 80 of 255 for the selected item and 100 for the others.
        if(!holder.mItem.getId().equals(selectedItemID)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.color_surface));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.color_primary));
        }
        holder.itemView.getBackground().setAlpha(holder.mItem.getId().equals(selectedItemID) ? 80: 100);

        // Read-only forms are drawn at half opacity but stay clickable.
        holder.itemView.setAlpha(holder.mItem.getType().equals("readonly") ? 0.5f : 1.0f);
        // A click reports the id and whether only favourites are shown; clicks on the selected
        // item are ignored.
        holder.itemView.setOnClickListener(v -> {
            if (null != mListener && !holder.mItem.getId().equals(selectedItemID)) {
                holder.spinKit.setVisibility(View.VISIBLE);
                mListener.onFormHeadClicked(holder.mItem.getId(), showOnlyQuickMarked);
            }
        });
    }


    /**
     * A width of 0 with a weight makes TableRow split the row width by weight; the text is shown
     * as a hint on a single line, ellipsized at the end, and null gives an empty cell.
     */
    private TextView onBindViewRowTable(ViewHolder holder, String text, float weight) {
        TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        TextView textView = new TextView(holder.ll4Table.getContext());
        textView.setLayoutParams(cellLayoutParams);
        textView.setHint(text);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLines(1);
        return textView;
    }

    /**
     * Returns null unless a location is known, the form has one and the list is sorted by
     * "distanceVal". The distance is divided by 1000 and formatted with at most two decimals and
     * no trailing zeros, so a quotient of 2.5 shows as 2.5 and 3.0 as 3.
     */
    private String onBindViewDistance(ViewHolder holder, FormHead formHead) {
        if(location != null && formHead.hasLocation()
                && sortCriterionValue != null && sortCriterionValue.equals("distanceVal")) {
            DecimalFormat decimalFormat = new DecimalFormat("###.##");
            String distanceValue = decimalFormat.format(formHead.getDistanceToPoint(location)/1000);
            return holder.itemView.getContext().getString(R.string.box_textdistance, distanceValue);
        } else{
            return null;
        }
    }

    /**
     * When the string does not parse, the hint is left as it was.
     */
    private void onBindViewDate(TextView date, String time) {
        if(time != null && EasysquareDateFormatter.getDateFromString(time) != null) {
            // time is read as FormHead.getDateTime reads it (an instant is shown in the device
            // time zone).
            ZonedDateTime zdt = EasysquareDateFormatter.getDateFromString(time).atZone(ZoneId.systemDefault());
            // A local time of exactly 00:00 counts as a date with no time: today shows the "today"
            // text, other days show day.month.year without leading zeros. Other times show H:mm
            // for today, or date and time for other days.
            if(LocalTime.MIDNIGHT.toString().equals(zdt.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())))) {
                if (zdt.toLocalDate().equals(LocalDate.now(ZoneId.systemDefault()))) {
                    date.setHint(R.string.date_texttoday);
                } else {
                    date.setHint(zdt.toLocalDateTime().format(DateTimeFormatter.ofPattern("d.M.yyyy", Locale.getDefault())));
                }
            } else {
                if (zdt.toLocalDate().equals(LocalDate.now(ZoneId.systemDefault()))) {
                    date.setHint(zdt.toLocalTime().format(DateTimeFormatter.ofPattern("H:mm", Locale.getDefault())));
                } else {
                    date.setHint(zdt.toLocalDateTime().format(DateTimeFormatter.ofPattern("d.M.yyyy H:mm", Locale.getDefault())));
                }
            }
        }
    }


    /**
     * Toggles the favourite state of the icon and the form, updates markedForms and informs the
     * listener with the new state and the service id.
     */
    private void onItemFavouriteStateChanged(IconTextView favouriteIcon, FormHead formHead) {
        favouriteIcon.setSelected(!favouriteIcon.isSelected());
        formHead.setFavoriteState(favouriteIcon.isSelected());
        favouriteIcon.setIcon(favouriteIcon.isSelected() ? "heart-b" : "heart-a");
        // A newly marked form is appended and then moved into place by the sort below.
        if(favouriteIcon.isSelected()) {
            markedForms.add(formHead);
        } else {
            // The index is taken before removal; the lists and stored positions are rebuilt after it.
            int index = markedForms.indexOf(formHead);
            markedForms.remove(formHead);
            updateLists();
            if(showOnlyQuickMarked) {
                // Only the favourites view loses a row when a form is unmarked; the full list
                // keeps it.
                notifyItemRemoved(index);
            }
        }
        // Sorts by position in allForms, so favourites keep the order of the full list; for
        // positions 5 and 2 the result 3 puts the second form first.
        Collections.sort(markedForms, (fh1, fh2) -> allForms.indexOf(fh1) - allForms.indexOf(fh2));
        //Activity Interface
        mListener.onFormHeadFavouriteChange(formHead.getId(), formHead.isFavouriteState(), serviceID);
    }

    /**
     * Repeats the last sort with the stored criterion and value, for example after the list or
     * location changes.
     */
    public void sortData() {
        sortData(lastSortCriteria, lastSortCriteriaValue);
    }

    /**
     * A null criterion becomes "-1", which skips sorting but still stores the value, rebuilds the
     * lists and refreshes the whole view.
     */
    void sortData(String criterion, final String criterionValue) {
        lastSortCriteria = criterion;
        lastSortCriteriaValue = criterionValue;

        if(criterion == null) {
            criterion = "-1";
        }
        sortCriterionValue = criterionValue;

        Comparator<FormHead> formHeadComparator = new FormHeadComparator(criterion, sortCriterionValue, location);
        if(!"-1".equals(criterion)) {
            // Collections.sort is stable, so forms that compare equal keep their earlier order.
            Collections.sort(formHeads, isSortOrderAsc ? formHeadComparator : Collections.reverseOrder(formHeadComparator));
        }

        // Both lists and formsIndexList are rebuilt from the sorted source.
        allForms.clear();
        markedForms.clear();
        for(FormHead formHead : formHeads) {
            if (formHead.isFavouriteState() != null && formHead.isFavouriteState()) {
                markedForms.add(formHead);
            }
            allForms.add(formHead);
        }
        Collections.sort(markedForms, (fh1, fh2) -> allForms.indexOf(fh1) - allForms.indexOf(fh2));
        updateLists();
        notifyDataSetChanged();
    }


    /**
     * Does not sort or refresh; the new location takes effect on the next sortData or bind.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Copies the given list and rebuilds the derived lists, but neither sorts nor notifies the
     * view; sortData does both.
     */
    public void setFormList(ArrayList<FormHead> formList) {
        formHeads.clear();
        formHeads.addAll(formList);
        updateLists();
    }

    /**
     * Stores the box, service id and mode, then turns the box actions into flags and
     * confirmations; actions with a null id are skipped.
     */
    public void setData(Box box, String serviceID, boolean showOnlyQuickMarked) {
        this.showOnlyQuickMarked = showOnlyQuickMarked;
        this.box = box;
        this.serviceID = serviceID;

        if (box != null) {
            for (Action action : box.getActions()) {
                if (action.getId() == null) continue;
                // Ids other than the two quick-mark ids leave flag at 0, so the OR below leaves
                // actions unchanged.
                int flag = 0;
                if (action.getId().equals("$BS_UNMARKQUICK")) {
                    flag = UNMARKQUICK;
                } else if (action.getId().equals("$BS_MARKQUICK")) {
                    flag = MARKQUICK;
                }
                actions = actions | flag;
                if (action.getConfirmation() != null) {
                    confirmations.put(flag, action.getConfirmation());
                }
            }

            // The Realm query runs only when both the service id and the box id are known.
            if(serviceID != null && box.getBoxid() != null) {
                results = new ReadFormDataDAO(realm).getReadFormResults(serviceID, box.getBoxid(),false);
            }
        }
    }

    /**
     * Each index is taken right after the form is added, giving its position in the list currently
     * shown. Example: A (favourite), B, C (favourite) map to 0, -1, 1 in favourites mode and to 0,
     * 1, 2 otherwise.
     */
    private void updateLists() {
        allForms.clear();
        markedForms.clear();
        formsIndexList.clear();
        for(FormHead formHead : formHeads) {
            if(formHead.isFavouriteState() != null && formHead.isFavouriteState()) {
                markedForms.add(formHead);
            }
            allForms.add(formHead);
            formsIndexList.put(formHead.getId(), (showOnlyQuickMarked ? markedForms : allForms).indexOf(formHead));
        }
    }

    /**
     * Switches the list that supplies positions and rebuilds the index map, but does not notify
     * the view.
     */
    void showQuickMarked(boolean showOnlyQuickMarked) {
        this.showOnlyQuickMarked = showOnlyQuickMarked;
        updateLists();
    }

    /**
     * Each time the RecyclerView asks for the size, the count label and empty view are refreshed
     * as a side effect.
     */
    @Override
    public int getItemCount() {
        int size = showOnlyQuickMarked ? markedForms.size() : allForms.size();
        updateCountViewElements(size);
        return size;
    }

    /**
     * Picks the plural text from the filter state and the mode, passing size both as quantity and
     * as format argument; nothing is done while the box is null.
     */
    private void updateCountViewElements(int size) {
        if(box!=null){
            String countMessage;
            if(box.isFiltered()) {
                countMessage = formListCount.getResources().getQuantityString(showOnlyQuickMarked ? R.plurals.box_countsearchfavourite : R.plurals.box_countsearch, size, size);
            } else {
                countMessage = formListCount.getResources().getQuantityString(showOnlyQuickMarked ? R.plurals.box_countfavourite : R.plurals.box_countall, size, size);
            }
            formListCount.setText(countMessage);

            llEmptyBox.setVisibility(size != 0 ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Returns null when allForms is empty, since markedForms, a subset of it, is then empty too;
     * otherwise the position must be in range of the list shown.
     */
    FormHead getItem(int position) {
        return (showOnlyQuickMarked && !markedForms.isEmpty()) || !allForms.isEmpty() ? (showOnlyQuickMarked ? markedForms.get(position) : allForms.get(position)) : null;
    }

    /**
     * Searches allForms by id and uses the first match; an unknown id gives false.
     */
    public boolean needsReadConfirmation(String formHeadId) {
        boolean requiresReadConfirmation = false;
        for(FormHead formHead: allForms) {
            if(formHead.getId().equals(formHeadId)) {
                requiresReadConfirmation = formHead.isReadconfirm();
                break;
            }
        }
        return requiresReadConfirmation;
    }

    /**
     * Returns the adapter's own list, so changes made through it change what the adapter shows.
     */
    public List<FormHead> getItems() {
        return showOnlyQuickMarked ? markedForms : allForms;
    }

    /**
     * Swaps in new count and empty views and calls getItemCount so they show the current count at
     * once.
     */
    void updateViews(MaterialTextView formListCount, LinearLayout llEmptyBox) {
        this.formListCount = formListCount;
        this.llEmptyBox = llEmptyBox;
        getItemCount();
    }

    /**
     * Finds every child view once; each bind detaches and re-adds them, so the same ids must exist
     * in both layouts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll1;
        IconTextView ll1IconReplied;
        IconTextView ll1IconUnRead;
        IconTextView ll1IconFavourite;
        MaterialTextView ll1TxtTitle;
        MaterialTextView ll1TxtDate;
        LinearLayout ll2;
        View ll2Spacer;
        MaterialTextView ll2SubTitle;
        MaterialTextView ll2Distance;
        LinearLayout ll3;
        View ll3Spacer;
        MaterialTextView ll3Address;
        LinearLayout ll4;
        View ll4Spacer;
        ImageView ll4Image1;
        ImageView ll4Image2;
        TableLayout ll4Table;
        LinearLayout ll5;
        View ll5Spacer;
        TextView ll5Abstract;
        SpinKitView spinKit;

        FormHead mItem;
        final View separator;

        public ViewHolder(View view) {
            super(view);
            ll1 = view.findViewById(R.id.ll_formhead_row1);
            ll1IconReplied = view.findViewById(R.id.icon_formhead_row1replied);
            ll1IconUnRead = view.findViewById(R.id.icon_formhead_row1unread);
            ll1IconFavourite = view.findViewById(R.id.icon_formhead_row1favourite);
            ll1TxtTitle = view.findViewById(R.id.txt_formhead_row1title);
            ll1TxtDate = view.findViewById(R.id.txt_formhead_row1date);
            ll2 = view.findViewById(R.id.ll_formhead_row2);
            ll2Spacer = view.findViewById(R.id.ll_formhead_row2spacer);
            ll2SubTitle = view.findViewById(R.id.txt_formhead_row2subtitle);
            ll2Distance = view.findViewById(R.id.txt_formhead_row2distance);
            ll3 = view.findViewById(R.id.ll_formhead_row3);
            ll3Spacer = view.findViewById(R.id.ll_formhead_row3spacer);
            ll3Address = view.findViewById(R.id.txt_formhead_row3address);
            ll4 = view.findViewById(R.id.ll_formhead_row4);
            ll4Spacer = view.findViewById(R.id.ll_formhead_row4spacer);
            ll4Image1 = view.findViewById(R.id.iv_formhead_1);
            ll4Image2 = view.findViewById(R.id.iv_formhead_2);
            ll4Table = view.findViewById(R.id.include_formhead_row4dynamic);
            ll5 = view.findViewById(R.id.ll_formhead_row5);
            ll5Spacer = view.findViewById(R.id.ll_formhead_row5spacer);
            ll5Abstract = view.findViewById(R.id.txt_formhead_row5abstract);
            spinKit = view.findViewById(R.id.ll_formhead_spinkit);
            separator = view.findViewById(R.id.fl_formhead_separator);
            if(separator != null) {
                // mutate gives this separator its own drawable, so changes to it do not reach
                // other views that share the same drawable.
                separator.getBackground().mutate();
                separator.setVisibility(View.VISIBLE);
            }
        }
    }
}
