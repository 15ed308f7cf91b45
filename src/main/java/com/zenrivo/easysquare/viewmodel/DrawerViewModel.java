package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.data.service.ServiceListHead;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import io.realm.Realm;

import timber.log.Timber;

/**
 * Holds the service list that the drawer and the screens built on it show.
 */
public class DrawerViewModel extends ViewModel {
    private final MutableLiveData<ServiceListData> liveDataServiceList = new MutableLiveData<>();
    private boolean showDrawer = true;

    public LiveData<ServiceListData> getLiveDataServiceList() {
        return liveDataServiceList;
    }

    public void setLiveDataServiceList(ServiceListData serviceListData) {
        liveDataServiceList.postValue(serviceListData);
    }

    /**
     * The head of the loaded service list (terms and privacy URLs), or null before it is loaded.
     */
    public ServiceListHead getServiceListHead() {
        ServiceListData data = liveDataServiceList.getValue();
        return data != null ? data.getHead() : null;
    }

    /**
     * Delivers the service list stored for the current account, or an empty one if none is stored.
     */
    public void loadCurrentServices() {
        ServiceListData data = null;
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            try (Realm realm = Realm.getDefaultInstance()) {
                ServiceListData stored = realm.where(ServiceListData.class).equalTo("key", account.getAccountId()).findFirst();
                if (stored != null) {
                    data = realm.copyFromRealm(stored);
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        setLiveDataServiceList(data != null ? data : new ServiceListData());
    }

    public boolean isShowDrawer() {
        return showDrawer;
    }

    public void setShowDrawer(boolean showDrawer) {
        this.showDrawer = showDrawer;
    }
}
