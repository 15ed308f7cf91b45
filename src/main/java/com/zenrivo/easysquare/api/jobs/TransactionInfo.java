package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.util.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction of a form: the uploads of its new files, the save of the form and the server
 * action run in this order under one transactionId. It is persisted with the serial jobs.
 */
public class TransactionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A transaction that could not be completed within this time is dropped from the queue.
     */
    static final long MAX_AGE_MILLIS = 7 * 24 * 60 * 60 * 1000L;

    public String transactionId;
    public String newId;
    public String originalId;
    public boolean fromTemplate;
    public ServerActionType serverActionType;
    public String sessionId;
    long created;

    public TransactionInfo(String newId, String originalId, boolean fromTemplate, ServerActionType serverActionType, String sessionId) {
        this.transactionId = Utils.createUUID();
        this.newId = newId;
        this.originalId = originalId;
        this.fromTemplate = fromTemplate;
        this.serverActionType = serverActionType;
        this.sessionId = sessionId;
        this.created = System.currentTimeMillis();
    }

    public TransactionInfo(JSONObject json) throws JSONException {
        transactionId = json.getString("transactionId");
        newId = json.optString("newId", null);
        originalId = json.optString("originalId", null);
        fromTemplate = json.optBoolean("fromTemplate");
        if (json.has("command")) {
            serverActionType = new ServerActionType(json.getString("command"), json.optString("actionParams", null));
        }
        sessionId = json.optString("sessionId", null);
        created = json.optLong("created", System.currentTimeMillis());
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("transactionId", transactionId);
        json.put("newId", newId);
        json.put("originalId", originalId);
        json.put("fromTemplate", fromTemplate);
        if (serverActionType != null) {
            json.put("command", serverActionType.getCommand());
            json.put("actionParams", serverActionType.getActionParams());
        }
        json.put("sessionId", sessionId);
        json.put("created", created);
        return json;
    }

    public boolean isObsolete() {
        return System.currentTimeMillis() - created > MAX_AGE_MILLIS;
    }
}
