/*
 * Fetches the portal's service list for an account and replaces the account's services with it.
 * setAccount only enqueues the request; the list changes later, in updateServices, called from the
 * response callback. Services the account already holds are reused by id, so their queues survive.
 */
package com.zenrivo.easysquare.service;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.data.service.ServiceList;
import com.zenrivo.easysquare.user.ESQAccount;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Builds the EsqService objects of the current account from the portal's service list.
 */
public class EsqServiceListManager {
    /**
     * Created lazily. Access goes through the synchronized getInstance, so concurrent first calls
     * still share one instance.
     */
    private static EsqServiceListManager instance;

    private EsqServiceListManager() {
    }

    public static synchronized EsqServiceListManager getInstance() {
        if (instance == null) {
            instance = new EsqServiceListManager();
        }
        return instance;
    }

    /**
     * Loads the service list of the account and gives the account one EsqService per service.
     */
    public void setAccount(ESQAccount account) {
        // The list is requested from the authentication server, not from the service endpoints.
        String url = account.getAuthenticationServerUrl() + APIConstants.SERVICES_PATH_SEGMENT;
        // The builder supplies the common parameters and the username is added after them;
        // LinkedHashMap keeps that insertion order.
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().build();
        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
        RestClient.getInstance().getApi().getServiceList(url, params, EasySquareCallBuilder.getUTCHeader())
                .enqueue(new Callback<ServiceList>() {
                    @Override
                    public void onResponse(Call<ServiceList> call, Response<ServiceList> response) {
                        // A response without a body leaves the account's services as they were,
                        // and nothing is logged.
                        if (response.body() != null) {
                            updateServices(account, response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceList> call, Throwable t) {
                        // A failed request is only logged, and the account keeps its previous
                        // services.
                        Timber.e(t, "Could not load the services of %s", account.getAccountId());
                    }
                });
    }

    /**
     * A service the account already has is kept (with its queue); new ones are created.
     */
    public void updateServices(ESQAccount account, ServiceList serviceList) {
        List<EsqService> services = new ArrayList<>();
        // With no folders the new list stays empty, so the clear below removes every service the
        // account had.
        if (serviceList.getServiceFolders() != null) {
            for (ServiceFolder folder : serviceList.getServiceFolders().getServiceFolders()) {
                for (ServiceItem item : folder.getServiceItems()) {
                    // An existing service keeps its QueueController and pending state; only ids
                    // not yet known get a new EsqService.
                    EsqService service = account.getService(item.getServiceId());
                    if (service == null) {
                        service = new EsqService(EasysquareApplication.getInstance(), account, item);
                    }
                    // Keeps the list unique when the same existing service is listed in more than
                    // one folder.
                    if (!services.contains(service)) {
                        services.add(service);
                    }
                }
            }
        }
        // Clear and addAll replace the contents in place, so services missing from the new list
        // are dropped. The list object itself stays the same.
        account.getEsqServices().clear();
        account.getEsqServices().addAll(services);
    }
}
