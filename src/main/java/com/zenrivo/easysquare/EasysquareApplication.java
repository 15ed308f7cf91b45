/*
 * Sets up process-wide state when the application starts and hands out shared objects that the
 * networking and UI code read through static getters. onCreate stores the instance and builds a
 * cookie jar backed by shared preferences. It installs a Timber tree that forwards errors to
 * analytics, initialises time-zone data and Realm, and starts the analytics and crash SDK only
 * when its secret resource is non-empty. The XML serializer and the resource cache are built
 * lazily on first use. The cache needs both the serializer and the instance that onCreate stores,
 * so it should only be requested after the application has been created.
 */
package com.zenrivo.easysquare;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.zenrivo.easysquare.cache.CacheDirectoryUtil;
import com.zenrivo.easysquare.cache.ResourceCache;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.simplexml.ExpressionTransformer;
import com.zenrivo.easysquare.util.simplexml.MetaStrategy;
import com.zenrivo.easysquare.util.simplexml.MetaVisitor;
import com.zenrivo.easysquare.util.simplexml.UpperCaseTransformer;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;

import timber.log.Timber;

public class EasysquareApplication extends MultiDexApplication {
    /**
     * Set in onCreate and read by every static getter here; null until the application object has
     * been created.
     */
    private static EasysquareApplication instance;
    private static ResourceCache resourceCache;
    private static Persister persister;
    private static PersistentCookieJar cookieJar;
    private boolean isTablet;

    public boolean isTablet() {
        return isTablet;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Built here so OkSingleton can pick it up through getCookieJar when it builds its client;
        // cookies are kept in shared preferences, so they outlive a process restart.
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        // CrashReportingTree writes nothing to Logcat; it only passes error-level logs that carry
        // a throwable on to analytics.
        Timber.plant(new CrashReportingTree());
        AndroidThreeTen.init(this);
        // A build whose secret resource is empty never starts the SDK, so analytics and crash
        // reporting stay off for it.
        if (!getString(R.string.app_center_app_secret).isEmpty()) {
            AppCenter.start(this, EasysquareApplication.getInstance().getString(R.string.app_center_app_secret),
                    Analytics.class, Crashes.class);
        }
        // A device counts as a tablet when portrait_only is false; MainActivity uses the same
        // resource to lock phones to portrait.
        isTablet = !getResources().getBoolean(R.bool.portrait_only);

        Realm.init(this);
    }

    public static EasysquareApplication getInstance() {
        return instance;
    }

    public static PersistentCookieJar getCookieJar() {
        return cookieJar;
    }

    /**
     * Built once on first call and then reused, so RestClient, SaveResourceInterceptor and the
     * resource cache all share this one Persister.
     */
    public static Serializer getSerializer() {
        if (persister == null) {
            MetaStrategy strategy = new MetaStrategy(new MetaVisitor());
            Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            RegistryMatcher rm = new RegistryMatcher();
            // The five bound enum types are converted through UpperCaseTransformer, and Expression
            // through ExpressionTransformer, instead of Simple XML's default conversion for those
            // types.
            rm.bind(Action.ActionStyleType.class, new UpperCaseTransformer(Action.ActionStyleType.class));
            rm.bind(SummaryActionType.SummaryActionConfigurationOption.class, new UpperCaseTransformer(SummaryActionType.SummaryActionConfigurationOption.class));
            rm.bind(FormElement.Visibility.class, new UpperCaseTransformer(FormElement.Visibility.class));
            rm.bind(NumberField.RoundingMode.class, new UpperCaseTransformer(NumberField.RoundingMode.class));
            rm.bind(NoteField.NoteStyle.class, new UpperCaseTransformer(NoteField.NoteStyle.class));
            rm.bind(Expression.class, new ExpressionTransformer());
            persister = new Persister(strategy, rm, format);
        }

        return persister;
    }

    /**
     * On first call this deletes the older "EasySquareDiskCache" directory and opens the cache in
     * "EasySquareDiskCache2"; later calls return the same instance without touching the disk.
     */
    public static ResourceCache getResourceCache() {
        if (resourceCache == null) {
            // Clear old disk cache
            File oldCacheDir = CacheDirectoryUtil.getDiskCacheDir(EasysquareApplication.getInstance(), "EasySquareDiskCache");
            FileUtils.deleteRecursive(oldCacheDir);

            File cacheDir = CacheDirectoryUtil.getDiskCacheDir(EasysquareApplication.getInstance(), "EasySquareDiskCache2");
            // The memory cache gets an eighth of the heap limit, for example 268435456 / 8 =
            // 33554432 bytes with a 256 MiB heap; the disk limit passed below is 100 * 1024 * 1024
            // = 104857600 bytes.
            int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
            resourceCache = new ResourceCache(cacheDir.getAbsolutePath(), 100 * 1024 * 1024,
                    memoryCacheSize, EasysquareApplication.getSerializer(), 50);
        }

        return resourceCache;
    }

    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {

            // The tracked event carries the throwable's message, the log message and the
            // throwable's toString; any other priority, or an error without a throwable, is
            // dropped.
            if (priority == Log.ERROR && t != null) {
                Map<String, String> map = new HashMap<>();
                map.put("exception", t.getMessage());
                map.put("message", message);
                map.put("exception_full", t.toString());
                Analytics.trackEvent("catched Exception", map);
            }
        }
    }
}
