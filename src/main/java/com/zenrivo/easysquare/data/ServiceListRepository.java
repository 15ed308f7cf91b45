/*
 * Singleton that fetches the service list asynchronously with Retrofit, stores it in Realm and
 * hands it to the drawer view model. With a current account the request goes to that account's
 * authentication server and carries the username; without one it goes to the current default
 * server. A response with a body is stored after the cached carousel and widget data are cleared,
 * then pushed to the view model. An empty body, a network failure or a failed Realm write make the
 * view model load its current services instead.
 */
package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.service.Carousel;
import com.zenrivo.easysquare.data.service.CarouselImage;
import com.zenrivo.easysquare.data.service.CarouselImageEntry;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceList;
import com.zenrivo.easysquare.data.service.WidgetData;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.service.EsqServiceListManager;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.viewmodel.DrawerViewModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ServiceListRepository {
    private static ServiceListRepository instance = null;

    public static synchronized ServiceListRepository getInstance() {
        if (instance == null) {
            instance = new ServiceListRepository();
        }
        return instance;
    }

    public void getServiceList(DrawerViewModel drawerViewModel) {
        ESQAccount currentAccount = ESQAccountManager.getInstance().getCurrentAccount();
        String serverUrl;
        LinkedHashMap<String, String> params;
        if (currentAccount != null) {
            // The server URL and the username parameter both come from the account, so each
            // account gets its own list.
            serverUrl = currentAccount.getAuthenticationServerUrl()
                    + APIConstants.SERVICES_PATH_SEGMENT;
            params = new EasySquareCallBuilder().build();
            params.put(APIConstants.GETParameter.USERNAME.toString(), currentAccount.getUsername());
        } else {
            serverUrl = APIConstants.currentEasysquareServerUrl()
                    + APIConstants.SERVICES_PATH_SEGMENT;
            params = new EasySquareCallBuilder().build();
        }
        RestClient.getInstance().getApi()
                .getServiceList(serverUrl, params, EasySquareCallBuilder.getUTCHeader())
                .enqueue(new Callback<ServiceList>() {
                    @Override
                    public void onResponse(Call<ServiceList> call,
                                           Response<ServiceList> response) {
                        // Retrofit gives a null body for unsuccessful HTTP responses, which leads
                        // to the fallback branch.
                        ServiceList serviceList = response.body();
                        ServiceListData serviceListData = new ServiceListData();
                        // the current account id (or a new uuid) is used as the primary key
                        RealmList<ServiceFolder> serviceFolderList = new RealmList<>();
                        if (serviceList != null) {
                            // The account knows its services by the time its screens get the
                            // list, even when the account's own services call answers later.
                            if (currentAccount != null) {
                                EsqServiceListManager.getInstance().updateServices(currentAccount, serviceList);
                            }
                            serviceListData.setHead(serviceList.getHead());
                            // Without an account a new uuid is used, so each such response is
                            // stored under a different key.
                            serviceListData.setKey(currentAccount != null
                                                   ? currentAccount.getAccountId()
                                                   : Utils.createUUID());
                            // The head shares the list's key so the two stored rows can be
                            // matched.
                            if (serviceListData.getHead() != null)
                                serviceListData.getHead().setKey(serviceListData.getKey());
                            if (serviceList.getServiceFolders() != null) {
                                // Only a non-empty folder list is copied; otherwise the empty
                                // RealmList is stored.
                                if (!serviceList.getServiceFolders().getServiceFolders().isEmpty())
                                    serviceFolderList.addAll(serviceList.getServiceFolders().getServiceFolders());
                            }

                            serviceListData.setFolderList(serviceFolderList);
                            // Stored before the view model sees it; if storing fails, addToRealm
                            // also asks the view model to load its current services.
                            addToRealm(serviceListData, drawerViewModel);
                            drawerViewModel.setLiveDataServiceList(serviceListData);
                        } else {
                            // With null, the transaction runs but writes nothing.
                            addToRealm(null, drawerViewModel);
                            drawerViewModel.loadCurrentServices();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceList> call, Throwable t) {
                        drawerViewModel.loadCurrentServices();
                    }
                });
    }

    private void addToRealm(ServiceListData serviceListData, DrawerViewModel drawerViewModel) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Deleting and inserting in one transaction makes the cleared carousel and widget data
            // and the new list change together.
            realm.executeTransaction(r -> {
                if (serviceListData != null) {

                    // drop the cached carousel and widget data first
                    r.where(CarouselImageEntry.class).findAll().deleteAllFromRealm();
                    r.where(CarouselImage.class).findAll().deleteAllFromRealm();
                    r.where(Carousel.class).findAll().deleteAllFromRealm();
                    r.where(WidgetData.class).findAll().deleteAllFromRealm();

                    r.insertOrUpdate(serviceListData);
                }
            });
        } catch (Exception e) {
            // Failures are logged and the view model falls back to its current services.
            Timber.e(e);
            drawerViewModel.loadCurrentServices();
        }
    }
}
