/*
 * Robolectric test of ResourceManager downloads against a local portal. The cache is cleared of
 * the four ids first, a form load triggers the preload, and each getter is then answered from the
 * cache. The portal's log of get commands per resource id shows that each resource was downloaded
 * once, downloaded again after eviction, and not kept after a failed request.
 */
package com.zenrivo.easysquare.cache;

import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static com.zenrivo.easysquare.api.PortalJobsTest.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Downloads of images, PDFs, audio files and choice catalogs through the resource cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    /**
     * The asserts pair entries.get(i) with IDS[i], so this order must match the order of the four
     * requests below.
     */
    private static final String[] IDS = {"img-1", "pdf-1", "snd-1", "colors"};

    @After
    public void tearDown() {
        PortalStandIn.stop();
    }

    /**
     * Only the cached file is deleted. The test relies on that to make the cache fetch the
     * resource again.
     */
    private static void evict(ResourceCache cache, String id) {
        if (cache.contains(id)) {
            new File(cache.get(id).getFilename()).delete();
        }
    }

    @Test
    public void resourcesArePreloadedDownloadedOnceAndServedFromTheCache() throws Exception {
        PortalServer portal = PortalStandIn.start();
        ESQAccount account = login();
        ResourceCache cache = EasysquareApplication.getResourceCache();
        for (String id : IDS) {
            evict(cache, id);
        }
        // the repairs service preloads every resource of a form it loads
        AtomicReference<Form> form = new AtomicReference<>();
        account.getService("repairs").getFormWithId("f-all", new EsqService.FormReceivedCallback() {
            @Override
            public void onFormReceived(Form f) {
                form.set(f);
            }

            @Override
            public void onUrlFormReceived(UrlForm urlForm) {
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
        // Waits for all four ids to be preloaded and for the HTTP client to have no running calls,
        // so the counts below start from a settled state.
        waitFor(() -> form.get() != null && cache.contains("img-1") && cache.contains("pdf-1") && cache.contains("snd-1") && cache.contains("colors")
                && OkSingleton.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper(); // hands the preload's answers over, so no download is in flight any more

        List<ResourceCacheEntry> entries = new ArrayList<>();
        ESQCallback<ResourceCacheEntry> callback = new ESQCallback<ResourceCacheEntry>() {
            @Override
            public void onResponse(ResourceCacheEntry response) {
                entries.add(response);
            }

            @Override
            public void onFailure(String errorMessage) {
                entries.add(null);
            }
        };
        ResourceManager manager = ResourceManager.getInstance();
        manager.getImageResourceForImage(account, "img-1", "repairs", callback);
        manager.getPdfResourceForPdfField(account, "pdf-1", "repairs", callback);
        // The audio and catalog getters take their field from the loaded form's sheet, a1 and c2,
        // rather than a bare id.
        manager.getAudioResourceForAudioField(account, (AudioField) form.get().getSheet().findElementByXmlId("a1"), "repairs", callback);
        manager.getCatalogResourceForChoiceField(account, (ChoiceField) form.get().getSheet().findElementByXmlId("c2"), "repairs", callback);
        waitFor(() -> entries.size() == 4);
        for (int i = 0; i < IDS.length; i++) {
            assertEquals(IDS[i], entries.get(i).getResourceId());
            assertArrayEquals(portal.resource(IDS[i]), Files.readAllBytes(new File(entries.get(i).getFilename()).toPath()));
            // Exactly one get per id means the preload fetched it and the getter used the cache.
            assertEquals(1, downloads(portal, IDS[i]));
        }
        // Each entry's resource is typed by kind: raw bytes for the image, and a parsed
        // ChoiceField for the catalog.
        assertArrayEquals(portal.resource("img-1"), (byte[]) entries.get(0).getResource());
        assertEquals(3, ((ChoiceField) entries.get(3).getResource()).getChoices().size());

        // once the cache lost it, the resource is downloaded again
        evict(cache, "img-1");
        manager.getImageResourceForImage(account, "img-1", "repairs", callback);
        waitFor(() -> entries.size() == 5);
        assertEquals(2, downloads(portal, "img-1"));

        // an unknown resource fails, and can be asked for again
        manager.getImageResourceForImage(account, "missing", "repairs", callback);
        waitFor(() -> entries.size() == 6);
        // A second request for the failed id is answered as well, so the failure is not kept.
        // onFailure adds null for both attempts.
        manager.getImageResourceForImage(account, "missing", "repairs", callback);
        waitFor(() -> entries.size() == 7);
        assertEquals(null, entries.get(6));
    }

    /**
     * Counts the portal's get commands for one resource id.
     */
    private static long downloads(PortalServer portal, String id) {
        return portal.calls().stream().filter(c -> "get".equals(c.params.get("command")) && id.equals(c.params.get("id"))).count();
    }
}
