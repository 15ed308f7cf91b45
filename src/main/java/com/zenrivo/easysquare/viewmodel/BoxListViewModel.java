/*
 * Exposes a service's stored box list as LiveData of Boxlist, backed by a Realm query opened in
 * the constructor and closed in onCleared. The mapped LiveData follows database changes, while
 * startBoxListCall either asks BoxListRepository to fetch again with this view model or
 * republishes the first cached row through loadCurrentBox.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.data.BoxListRepository;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.database.ServicesDAO;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.data.RealmLiveData;

import io.realm.Realm;

public class BoxListViewModel extends ViewModel
{
    private MutableLiveData<Boxlist> liveDataBoxList;
    private Realm mRealm;
    private RealmLiveData<BoxListData> results;
    private String serviceID;
    public BoxListViewModel(String serviceID)
    {
        this.serviceID = serviceID;
        mRealm = Realm.getDefaultInstance();
        ServicesDAO servicesDAO = new ServicesDAO(mRealm);
        results = servicesDAO.getLiveBoxListData(serviceID);

        //mapping of BoxListData to BoxList
        liveDataBoxList = (MutableLiveData<Boxlist>) Transformations.map(results, inputDataSet ->
        {
            if(!inputDataSet.isEmpty())
            {
                return inputDataSet.createSnapshot().first().getBoxList();
            }

            return new Boxlist();
        });
    }

    public void loadCurrentBox()
    {
        BoxListData boxListData = new BoxListData();

        //copy first element to unmanaged realm data object
        if((results.getResults()!= null && !results.getResults().isEmpty()))
        {
            BoxListData data = results.getResults().first();
            if(data != null)
            {
                boxListData.setBoxListAsString(data.getBoxListAsString());
                boxListData.setKey(data.getKey());
            }
        }

        // LiveData requires setValue on the main thread; the value goes straight to observers
        // without passing through the mapping above.
        liveDataBoxList.setValue(boxListData.getBoxList());
    }

    /*
        When true reload box list from the repository, when false load the cached data
     */
    public void startBoxListCall(boolean refreshCache)
    {
        if(refreshCache)
            BoxListRepository.getInstance().getBoxList(this, serviceID);
        else
            loadCurrentBox();
    }

    public MutableLiveData<Boxlist> getLiveData()
    {
        return liveDataBoxList;
    }


    @Override
    protected void onCleared()
    {
        super.onCleared();

        // Closes the Realm opened in the constructor, which results was queried from.
        if(mRealm != null)
            mRealm.close();
    }


    public void setLiveDataBoxList(Boxlist liveDataBoxList)
    {
    }
}
