/*
 * Robolectric tests of a service's transaction queue. Each test starts a portal, logs in and
 * registers a listener that collects the link of every finished transaction. A transaction is a
 * form copied into the pending-transactions folder, followed by a save job and a server action job
 * queued in that order. The tests check the order of the portal's calls, the persisted queue file,
 * and recovery after the endpoint has been unreachable.
 */
package com.zenrivo.easysquare.api;

import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static com.zenrivo.easysquare.api.PortalJobsTest.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.jobs.QueueJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Transactions (uploads, form save, server action) through the serial queue, its persistence and
 * its retry when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionQueueTest {
    private final Context context = EasysquareApplication.getInstance();
    /**
     * Filled by onTransactionFinished. Waiting on its size is how the tests know that a
     * transaction has completed.
     */
    private final List<String> links = new ArrayList<>();
    private PortalServer portal;
    private ESQAccount account;
    private EsqService repairs;
    /**
     * Errors are not recorded, so a failing transaction shows up only as a wait that never sees a
     * new link.
     */
    private final EsqService.TransactionPerformedCallback listener = new EsqService.TransactionPerformedCallback() {
        @Override
        public void onError(TransactionInfo transactionInfo, String errorInfo) {
        }

        @Override
        public void onTransactionFinished(TransactionInfo transactionInfo, String link, String linkCookie) {
            links.add(link);
        }
    };

    @Before
    public void setUp() {
        portal = PortalStandIn.start();
        account = login();
        repairs = account.getService("repairs");
        // Unregistered in tearDown so that the listener does not carry over into the next test.
        repairs.registerTransactionListener(listener);
    }

    @After
    public void tearDown() {
        repairs.unregisterTransactionListener(listener);
        PortalStandIn.stop();
    }

    private Form loadForm(String id) {
        AtomicReference<Form> form = new AtomicReference<>();
        repairs.getFormWithId(id, new EsqService.FormReceivedCallback() {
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
        waitFor(() -> form.get() != null);
        return form.get();
    }

    private QueueJob queueTransaction(QueueController queue, Form form, String newId, String originalId) {
        // The third argument marks a new form when the ids differ, as with f-new-1 created from
        // f-new. The action is submit.
        TransactionInfo info = new TransactionInfo(newId, originalId, !newId.equals(originalId), new ServerActionType("submit", null), "session");
        // The form must be in the pending folder before the jobs that save it are queued.
        repairs.addFormToPendingTransactionsFolder(info.transactionId, form);
        QueueJob save = queue.createSaveFormJob(account, info);
        queue.addJob(save);
        queue.addJob(queue.createServerActionJob(account, info));
        // Returns the save job so that a test can wait until it is no longer executing.
        return save;
    }

    /**
     * Returns the index in the portal's call log of the first call with this command and name,
     * also matching resourceType when type is non-null. It returns -1 when there is no such call,
     * and order checks compare these indices.
     */
    private int indexOf(String command, String name, String type) {
        List<PortalServer.Call> calls = portal.calls();
        for (int i = 0; i < calls.size(); i++) {
            if (command.equals(calls.get(i).params.get("command")) && name.equals(calls.get(i).params.get("name"))
                    && (type == null || type.equals(calls.get(i).params.get("resourceType")))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void transactionUploadsThenSavesThenRunsTheAction() throws Exception {
        Form form = loadForm("f-new");
        File photo = new File(context.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), portal.resource("img-1"));
        Image image = new Image();
        image.setId("photo");
        image.setLocalDirtyFilePath(photo.getPath());
        ImageField images = (ImageField) form.getSheet().findElementByXmlId("i1");
        images.getImages().add(image);

        QueueController queue = repairs.getQueueController();
        TransactionInfo info = new TransactionInfo("f-new-1", "f-new", true, new ServerActionType("submit", null), "session");
        repairs.addFormToPendingTransactionsFolder(info.transactionId, form);
        // The upload is set up before the save job is queued, so the saved form can refer to the
        // uploaded resource id, as the asserts below require.
        ResourceManager.getInstance().synchronizeDirtyImagesForImageField(account, images, "repairs", info, null);
        queue.addJob(queue.createSaveFormJob(account, info));
        queue.addJob(queue.createServerActionJob(account, info));
        waitFor(() -> links.size() == 1);

        assertEquals("openform?id=f-new-1", links.get(0));
        int upload = indexOf("action", "save", "Image");
        // The calls must come in this order: image upload, then form save, then the submit action.
        assertTrue(upload >= 0 && upload < indexOf("action", "save", "Form") && indexOf("action", "save", "Form") < indexOf("action", "submit", null));
        String uploadedId = portal.calls().get(upload).params.get("id");
        assertArrayEquals(portal.resource("img-1"), portal.resource(uploadedId));
        // the uploaded file stays viewable from the cache
        assertArrayEquals(portal.resource(uploadedId), Files.readAllBytes(new File(EasysquareApplication.getResourceCache().get(uploadedId).getFilename()).toPath()));
        assertTrue(portal.form("repairs", "f-new-1").contains("resourceId=\"" + uploadedId + "\""));
        // The local dirty file is deleted once it has been uploaded.
        assertFalse(photo.exists());
    }

    @Test
    public void serialQueueIsPersistedRestoredAndRetriedWhenTheNetworkReturns() throws Exception {
        Form form = loadForm("f-all");
        QueueController offline = repairs.getQueueController();
        // Nothing is expected to accept connections on port 1 of localhost, so every job on this
        // controller fails while it points there.
        offline.setApiEndpoint("http://127.0.0.1:1/offline");
        QueueJob mark = offline.createSendFilterActionJob(account, "$BS_MARKQUICK", "f-all");
        offline.addJob(mark);
        QueueJob save = queueTransaction(offline, form, "f-all", "f-all");
        String queueFile = FileUtils.getServiceQueuePath(false, context, repairs);
        // Reads the JSON array the controller persisted for this service, one object per job with
        // its queueJobType.
        JSONArray saved = new JSONArray(FileUtils.readStringFromFile(queueFile));
        // the filter action is not persisted; the transaction's jobs are
        assertEquals(2, saved.length());
        assertEquals("SaveFormJob", saved.getJSONObject(0).getString("queueJobType"));
        assertEquals("SendActionJob", saved.getJSONObject(1).getString("queueJobType"));

        // the network comes back (after the offline attempts failed): the controller works its queue again
        waitFor(() -> !mark.isExecuting() && !save.isExecuting());
        // Waiting until neither job is executing ensures the offline attempts have ended before
        // the endpoint is switched back.
        offline.setApiEndpoint(repairs.getEndpoint());
        // The receiver is called directly with a CONNECTIVITY_ACTION intent instead of through a
        // system broadcast.
        new NetworkChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> links.size() == 1 && indexOf("action", "$BS_MARKQUICK", null) >= 0);
        assertEquals("openform?id=f-all", links.get(0));
        // Once every job has finished, the queue file is deleted rather than left empty.
        waitFor(() -> !FileUtils.doesFileExist(queueFile));

        // a transaction queued while offline is restored and worked by the next start of the app
        offline.setApiEndpoint("http://127.0.0.1:1/offline");
        queueTransaction(offline, form, "f-all", "f-all");
        // A second controller built for the same service reads the file persisted by the first
        // one, without any jobs added to it in memory.
        QueueController restored = new QueueController(context, repairs);
        restored.setApiEndpoint(repairs.getEndpoint());
        restored.restoreQueuesFromServiceData();
        waitFor(() -> links.size() == 2);
    }
}
