/*
 * Holds the state of one box screen: the box taken from a service's stored box list, its title,
 * actions, map pins, search text and selected form, kept in step with a FormHeadAdapter assigned
 * from outside. Each Box from the live Realm mapping or from loadCurrentBox passes through
 * updateBoxValues, which refreshes the fields and, once adapter is set, rebuilds the form list,
 * filter and pins. Filtered lists come back through publishFilterResult, and selection changes
 * redraw only the affected rows. The Realm opened in the constructor stays open until onCleared.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.data.BoxListRepository;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.database.ServicesDAO;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.data.RealmLiveData;
import com.zenrivo.easysquare.usecases.box.FormHeadAdapter;
import com.zenrivo.easysquare.usecases.box.FormListFilter;
import com.zenrivo.easysquare.usecases.box.map.FormPin;
import com.zenrivo.easysquare.util.AppConstants;

import io.realm.Realm;

import java.util.ArrayList;

public class BoxViewModel extends ViewModel {
    /**
     * Owner callback; onFilterTaskFinished is invoked at the end of publishFilterResult when
     * callBack is set.
     */
    public interface BoxViewModelCallBack<T> {
        void onFilterTaskFinished();
        void onFormLoadFinished();
    }

    public FormHeadAdapter adapter;
    public String boxID;
    public BoxViewModelCallBack callBack;
    public boolean firstStart = true;
    public Box.FormWidthType formWidthType;
    public boolean isQuickMarked;
    public final boolean isFullScreen;
    public String searchText, sortValue, sortTitle;
    public String selectedFormID;
    public ArrayList<Action> actions;
    public String boxTitle, boxSubTitle;
    public boolean btnAscEnabled;
    public boolean showMapFeature;
    public boolean disableBoxCheck;
    public Box.MapSetting mapSetting;
    public ArrayList<FormPin> pins = new ArrayList<>();
    public String serviceID;
    private MutableLiveData<Box> liveDataBox;
    private Realm mRealm;
    private RealmLiveData<BoxListData> results;
    private FormListFilter flFilter;
    /**
     * True when the box list query returned at least one row at construction; it is not recomputed
     * later, so startBoxListCall decides from that first state.
     */
    private boolean inCache;
    /**
     * Set once in the constructor to the same value as inCache.
     */
    private transient boolean hasData;

    public boolean hasData() {
        return hasData;
    }

    public BoxViewModel(String serviceID, String boxID, boolean showMapFeature, boolean isFullScreen) {
        btnAscEnabled = false;
        this.actions = new ArrayList<>();
        this.serviceID = serviceID;
        this.boxID = boxID;
        this.isFullScreen = isFullScreen;

        this.showMapFeature = showMapFeature;
        mRealm = Realm.getDefaultInstance();
        ServicesDAO servicesDAO = new ServicesDAO(mRealm);
        results = servicesDAO.getLiveBoxListData(serviceID);
        inCache = results.getResults() != null && !results.getResults().isEmpty();
        hasData = inCache;

        //mapping of BoxListData to Box
        liveDataBox = (MutableLiveData<Box>) Transformations.map(results, inputDataSet ->
        {
            if(!inputDataSet.isEmpty()) {
                BoxListData boxList = inputDataSet.createSnapshot().first();
                if(boxList != null && boxList.getBoxList() != null) {
                    Box box = boxList.getBoxList().getBoxWithId(boxID);
                    if(box != null) {
                        updateBoxValues(box);
                        return box;
                    }
                }
            }

            return new Box();
        });
    }

    public void loadCurrentBox() {
        BoxListData boxListData = new BoxListData();

        //copy first element to unmanaged realm data object
        if(results.getResults() != null && !results.getResults().isEmpty()) {
            BoxListData data = results.getResults().first();
            if(data != null) {
                boxListData.setBoxListAsString(data.getBoxListAsString());
                boxListData.setKey(data.getKey());
            }
        }

        // Unlike the mapping, nothing is published when the copied row has no box list, and a box
        // list without boxID publishes null.
        if(boxListData.getBoxList() != null) {
            Box box = boxListData.getBoxList().getBoxWithId(boxID);
            if(box != null) {
                updateBoxValues(box);
            }

            liveDataBox.setValue(boxListData.getBoxList().getBoxWithId(boxID));
        }
    }

    /**
     * Copies title, subtitle, map setting, actions and width type into fields. showMapFeature and
     * isQuickMarked are only ever OR-ed, so once true they stay true; isQuickMarked can only turn
     * true while firstStart is true and the quick toggle is one of the two marked values. Without
     * an adapter only the fields change.
     */
    private void updateBoxValues(Box box) {
        //update values
        boxTitle = box.getTitle();
        boxSubTitle = box.getSubtitle();
        mapSetting = box.getMapSetting();
        showMapFeature |= box.showMapFeature();
        isQuickMarked |= firstStart && (box.getQuicktoggle().equals("visibleshowmarked") || box.getQuicktoggle().equals("invisibleshowmarked"));
        actions.clear();
        actions.addAll(box.getActions());
        formWidthType = box.getFormWidthType();
        if(adapter != null) {
            // The full form list is installed first, then a new filter over all forms reapplies
            // the current searchText, and pins are rebuilt from the adapter items before the
            // redraw.
            adapter.setFormList(box.getForms());
            adapter.setData(box, serviceID, isQuickMarked);
            flFilter = new FormListFilter(this, box.getForms());
            flFilter.filter(searchText);
            updatePins();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds pins from the adapter's current items, which may be a filtered list, adding only
     * forms with a location and marking the one whose id equals selectedFormID. Needs adapter set
     * whenever showMapFeature is true; with the feature off, pins keep their old contents.
     */
    public void updatePins() {
        if(showMapFeature) {
            pins.clear();
            ArrayList<FormHead> forms = new ArrayList<>(adapter.getItems());
            for(FormHead formHead : forms) {
                if(formHead.hasLocation()) {
                    FormPin pin = new FormPin(formHead);
                    if(pin.getForm().getId().equals(selectedFormID))
                        pin.setSelected(true);

                    pins.add(pin);
                }
            }
        }
    }

    /*
        When true reload box in any case when false reload box in case of no cached data available
     */
    public void startBoxListCall(boolean refreshCache) {
        // Example: refreshCache false, a cached row at construction and testing off lead to
        // loadCurrentBox; any one of the three conditions sends the request to BoxListRepository
        // with this view model instead.
        if(refreshCache || !inCache || AppConstants.isIsTesting())
            BoxListRepository.getInstance().getBoxList(this, serviceID);
        else
            loadCurrentBox();
    }

    public MutableLiveData<Box> getLiveData() {
        return liveDataBox;
    }


    @Override
    protected void onCleared() {
        super.onCleared();

        if(mRealm != null)
            mRealm.close();
    }


    public void setLiveDataBox(Boxlist liveDataBoxList) {

    }


    /**
     * remove selected item
     */
    public void removeSelection() {
        if(adapter == null)
            return;

        // The old row index is read before selectedFormID is cleared, so the row that showed the
        // selection can still be redrawn.
        Integer oldIndex = adapter.formsIndexList.get(this.selectedFormID);
        this.selectedFormID = null;
        adapter.selectedItemID = null;
        for(FormPin pin : pins)
            pin.setSelected(false);

        if(oldIndex != null)
            adapter.notifyItemChanged(oldIndex);
    }

    /**
     * select the Form. If form is not in list, selection is removed
     */
    public void selectForm(String id) {
        if(adapter == null)
            return;

        // Only ids in the adapter's index map can become selected; an unknown id clears the
        // selection instead. Both the new and the previous row are redrawn, and when they are the
        // same row it is notified twice.
        if(adapter.formsIndexList.containsKey(id)) {
            String oldVal = selectedFormID;
            selectedFormID = id;
            adapter.selectedItemID = id;
            for(FormPin pin : pins)
                pin.setSelected(selectedFormID.equals(pin.getForm().getId()));

            Integer newIndex = adapter.formsIndexList.get(this.selectedFormID);
            Integer oldIndex = adapter.formsIndexList.get(oldVal);
            if(newIndex != null)
                adapter.notifyItemChanged(newIndex);
            if(oldIndex != null)
                adapter.notifyItemChanged(oldIndex);
        }
        else {
            removeSelection();
        }
    }

    /**
     * Needs adapter to be set.
     */
    public boolean containsForm(String formID) {
        return adapter.formsIndexList.containsKey(formID);
    }

    /**
     * Does nothing until a filter exists, which updateBoxValues creates only when an adapter is
     * present; after that the text is stored and an empty string reaches the filter as null.
     */
    public void updateSearchResults(String searchText) {
        if(flFilter == null)
            return;

        this.searchText = searchText;
        flFilter.filter(this.searchText.isEmpty() ? null : this.searchText);
    }

    /**
     * Replaces the adapter's list with the filtered forms, re-sorts only when both sortValue and
     * sortTitle are set, rebuilds pins so the map shows the same forms as the list, then redraws
     * and notifies callBack.
     */
    public void publishFilterResult(ArrayList<FormHead> filteredForms) {
        adapter.setFormList(filteredForms);

        //update sort
        if(this.sortValue != null && this.sortTitle != null) {
            adapter.sortData();
        }
        updatePins();

        adapter.notifyDataSetChanged();
        if(callBack != null)
            callBack.onFilterTaskFinished();
    }
}
