package com.zenrivo.easysquare.cache;

import com.zenrivo.easysquare.api.APIConstants;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A class that represent an entry in the resource cache. Please note that a ResourceCacheEntry is not necessarily a file that exists, but could be just a journal entry.
 *
 */
public class ResourceCacheEntry implements Comparable<ResourceCacheEntry> {

    /**
     * 86,400,000 ms / 144 = 600,000 ms, so a time divided by ACCURACY counts 10-minute intervals
     * since the epoch.
     */
    private static final long ACCURACY = 24 * 60 * 60 * 1000L /* 24 hours in millis */ / (144); /* 10 minute intervals */
    /**
     * 36 × 86,400,000 = 3,110,400,000 ms; isErasable compares dates in buckets of this size.
     */
    private static final long TTL = 36 * 24 * 60 * 60 * 1000L; /* 36 days in millis */

    private static final String JSON_FILENAME = "filename";
    static final String JSON_RESOURCE_ID = "resourceId";
    private static final String JSON_TYPE = "type";
    private static final String JSON_DATE_CREATED = "dateCreated";
    private static final String JSON_DATE_LAST_USED = "dateLastUsed";
    private static final String JSON_SIZE = "size";
    private static final String JSON_JOURNAL_INDEX = "index";
    private static final String JSON_MARK_DELETE = "delete";

    private String filename;
    private String resourceId;
    private int fileSize;
    private APIConstants.ResourceType type;
    private Long journalCreated;
    private Long journalLastUsed;
    private Object resource;
    private int journalIndex;
    private boolean isLocked;
    private boolean markedForDelete;

    /**
     * Creates a cache entry with the given parameters. The date of creation will be set to current time.
     * @param resourceId the resourceId used by the API
     * @param type the type of resource
     * @param filename the filename under which the object will be stored on disk
     */
    public ResourceCacheEntry(String resourceId, APIConstants.ResourceType type, String filename) {
        this.type = type;
        this.resourceId = resourceId;
        this.filename = filename;
        // journalLastUsed holds 10-minute interval numbers, not milliseconds. updateDateUsed,
        // isErasable and compareTo all rely on that unit. journalCreated on the next line is kept
        // in milliseconds.
        this.journalLastUsed = System.currentTimeMillis() / ACCURACY;
        this.journalCreated = System.currentTimeMillis();
        this.isLocked = false;
    }

    /**
     * Creates a cache entry from the journal.
     * @param json the JSON we read from the journal
     */
    public ResourceCacheEntry(JSONObject json){
        // Keys are read in this order, and the first missing or malformed key ends reading. Later
        // fields keep their defaults (null, 0, false), and the error is only logged.
        try {
            type = APIConstants.ResourceType.fromString(json.getString(JSON_TYPE));
            filename = json.getString(JSON_FILENAME);
            resourceId = json.getString(JSON_RESOURCE_ID);
            // A stored value that does not parse as a number becomes null and is replaced by the
            // current time in milliseconds.
            journalCreated = parseLong(json.getString(JSON_DATE_CREATED));
            if(journalCreated == null) {
                journalCreated = System.currentTimeMillis();
            }

            journalLastUsed = parseLong(json.getString(JSON_DATE_LAST_USED));
            // Zero counts as missing. Otherwise the entry would look last used at the epoch and
            // would be erasable right away.
            if(journalLastUsed == null || journalLastUsed == 0) {
                journalLastUsed = System.currentTimeMillis() / ACCURACY;
            }
            fileSize = json.getInt(JSON_SIZE);
            journalIndex = json.getInt(JSON_JOURNAL_INDEX);
            markedForDelete = json.getBoolean(JSON_MARK_DELETE);
        }
        catch (JSONException e) {
            Timber.e(e, "Error while reading journal entry from journal");
        }
    }

    /**
     * Parses a number stored in the journal.
     * @return the parsed value, or null if it is not a number
     */
    private static Long parseLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Updates the "date last used" timestamp of the entry.
     * The date won't change if not enough time has passed since the last time it was accessed.
     * @return true if the date was updated, false otherwise
     */
    boolean updateDateUsed() {
        // Example: accesses at 12:01 and 12:09 UTC fall in the same interval and return false. An
        // access at 12:11 starts a new interval and returns true.
        long now = System.currentTimeMillis() / ACCURACY;
        if(this.journalLastUsed != now) {
            this.journalLastUsed = now;
            return true;
        }
        return false;
    }

    /**
     * Converts the entry into a JSON object, so that it can be written to journals.
     * @return the json object, or null if not possible
     */
    JSONObject toJSON() {
        // On failure null is returned, and toString then prints "-1".
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_TYPE, type.toString());
            json.put(JSON_FILENAME, filename);
            json.put(JSON_RESOURCE_ID, this.resourceId);
            json.put(JSON_DATE_CREATED, journalCreated);
            json.put(JSON_DATE_LAST_USED, journalLastUsed);
            json.put(JSON_SIZE, fileSize);
            json.put(JSON_JOURNAL_INDEX, journalIndex);
            json.put(JSON_MARK_DELETE, markedForDelete);

            return json;
        }
        catch(JSONException e) {
            Timber.e(e, "Error while creating the cache journal entry");
            return null;
        }
    }

    int getJournalIndex() {
        return this.journalIndex;
    }

    void setJournalIndex(int index) {
        this.journalIndex = index;
    }

    void setResource(Object resource) {
        // A null argument is ignored, so this cannot clear a stored resource.
        if(resource!=null)
            this.resource = resource;
    }

    /**
     * Returns the resource stored by this cache entry
     * @param <T> the type of the resource which we want to get
     * @return the resource stored by this cache entry
     */
    public <T> T getResource() {
        // This is an unchecked cast. A wrong T fails with ClassCastException only where the caller
        // assigns the result.
        return (T)resource;
    }

    public APIConstants.ResourceType getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public Long getJournalCreated() {
        return journalCreated;
    }

    public Long getJournalLastUsed() {
        return journalLastUsed;
    }

    /**
     * Returns the resourceId assigned by the API.
     * @return the resourceId assigned by the API
     */
    public String getResourceId() {
        return resourceId;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public void setMarkedForDelete(boolean markedForDelete) {
        this.markedForDelete = markedForDelete;
        // Marking or unmarking always releases the lock, so a marked entry becomes erasable at
        // once.
        this.isLocked=false;
    }

    /**
     * Determines if this entry can be safely deleted. A cache entry can be deleted if there are no locks and it is either marked for delete or has expired.
     * @return true if this entry can be deleted, false otherwise
     */
    boolean isErasable() {
        // A lock outranks both the delete mark and expiry.
        if(isLocked)
            return false;
        if(markedForDelete) {
            return true;
        }
        // Both sides are counted in 36-day buckets. journalLastUsed is converted back to
        // milliseconds first.
        long now = System.currentTimeMillis() / TTL;
        long dateLastUsed = journalLastUsed * ACCURACY / TTL ;
        // Requiring a distance of two buckets means an entry expires after 36 to 72 days without
        // use, depending on where in its bucket it was last used.
        boolean isExpired = now > dateLastUsed + 1;
        return isExpired;
    }

    int getFileSize() {
        return fileSize;
    }

    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        JSONObject json = toJSON();
        return json!=null ? json.toString() : "-1";
    }

    @Override
    public int compareTo(ResourceCacheEntry o) {
        // Oldest use sorts first. Entries used within the same 10-minute interval compare as
        // equal.
        return Long.compare(journalLastUsed, o.journalLastUsed);
    }
}
