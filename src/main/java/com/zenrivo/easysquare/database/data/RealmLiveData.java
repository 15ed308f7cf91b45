package com.zenrivo.easysquare.database.data;

import androidx.lifecycle.LiveData;

import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmResults;

/**
 * LiveData over live Realm results: while observed, every committed change of the results is
 * handed on as the new value.
 */
public class RealmLiveData<T extends RealmModel> extends LiveData<RealmResults<T>> {
    private final RealmResults<T> results;
    private final RealmChangeListener<RealmResults<T>> listener = this::setValue;

    public RealmLiveData(RealmResults<T> results) {
        this.results = results;
    }

    public RealmResults<T> getResults() {
        return results;
    }

    @Override
    protected void onActive() {
        results.addChangeListener(listener);
    }

    @Override
    protected void onInactive() {
        results.removeChangeListener(listener);
    }
}
