/*
 * Keeps resources as files named "r" plus a running index in one folder. It holds one live entry
 * per resource id in memory and a journal file that replays to the same entries at start-up. Reads
 * go through get, which updates use dates and fills the memory cache. Writes go through put, which
 * copies to a temp file, renames it, then records the entry under the lock and trims the disk
 * size. The journal is compacted at start-up and again whenever enough lines have been appended.
 */
package com.zenrivo.easysquare.cache;

import android.util.LruCache;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;

import timber.log.Timber;

/**
 * Disk cache of the resources downloaded from the portal (images, PDFs, audio files, choice
 * catalogs) with a memory cache in front of it for images and catalogs.
 * <p>
 * Every change is appended to a journal of ResourceCacheEntry lines (the last line of an id wins);
 * after journalRewriteThreshold appended lines the journal is written anew with the live entries.
 * When the files exceed maxDiskBytes, the least recently used, erasable entries are removed.
 */
public class ResourceCache {
    private static final String JOURNAL = "journal";

    private final File directory;
    private final File journalFile;
    private final long maxDiskBytes;
    private final Serializer serializer;
    private final int journalRewriteThreshold;
    /**
     * Live entries keyed by resource id; the memory cache's sizeOf reads file sizes from here.
     */
    private final Map<String, ResourceCacheEntry> entries = new HashMap<>();
    private final LruCache<String, Object> memoryCache;
    /**
     * Sum of the live entries' file sizes, which trimToSize compares with maxDiskBytes.
     */
    private long diskSize;
    /**
     * Journal lines appended since the last rewrite.
     */
    private int appendedLines;
    /**
     * Next free file index; readJournal sets it past the highest index seen, so new files never
     * reuse an old name.
     */
    private int nextIndex;

    public ResourceCache(String cacheDirAbsPath, int maxDiskBytes, int memoryCacheBytes, Serializer serializer, int journalRewriteThreshold) {
        this.directory = FileUtils.createFolder(cacheDirAbsPath);
        this.journalFile = new File(directory, JOURNAL);
        this.maxDiskBytes = maxDiskBytes;
        this.serializer = serializer;
        this.journalRewriteThreshold = journalRewriteThreshold;
        // The memory budget is in bytes because each value weighs its entry's file size, at least
        // 1. LruCache rejects a max size of 0, hence the floor of 1.
        this.memoryCache = new LruCache<String, Object>(Math.max(1, memoryCacheBytes)) {
            @Override
            protected int sizeOf(String key, Object value) {
                ResourceCacheEntry entry = entries.get(key);
                return entry != null ? Math.max(1, entry.getFileSize()) : 1;
            }
        };
        readJournal();
    }

    private synchronized void readJournal() {
        if (journalFile.exists()) {
            String content = FileUtils.readStringFromFile(journalFile.getAbsolutePath());
            for (String line : content != null ? content.split("\n") : new String[0]) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    ResourceCacheEntry entry = new ResourceCacheEntry(new JSONObject(line));
                    nextIndex = Math.max(nextIndex, entry.getJournalIndex() + 1);
                    // A later line for an id replaces the earlier one, and if that line is
                    // erasable or its file is gone, the id is dropped. Example: a line for id A
                    // with index 3 followed by an erasable line for A leaves no entry for A.
                    entries.remove(entry.getResourceId());
                    if (!entry.isErasable() && entry.getFilename() != null && new File(entry.getFilename()).exists()) {
                        entries.put(entry.getResourceId(), entry);
                    }
                } catch (Exception e) {
                    // A broken line is skipped and the rest of the journal is still read.
                    Timber.e(e, "Skipping a broken cache journal line");
                }
            }
        }
        for (ResourceCacheEntry entry : entries.values()) {
            diskSize += entry.getFileSize();
        }
        // Writes the journal anew with one line per surviving entry, dropping the replayed
        // history.
        rewriteJournal();
    }

    public synchronized boolean contains(String resourceId) {
        ResourceCacheEntry entry = entries.get(resourceId);
        // Checks that the file exists too but, unlike get, keeps an entry whose file is gone.
        return entry != null && new File(entry.getFilename()).exists();
    }

    /**
     * @return the entry (with its file name and, for images and catalogs, the loaded resource) or
     * null if the resource is not cached
     */
    public synchronized ResourceCacheEntry get(String resourceId) {
        ResourceCacheEntry entry = entries.get(resourceId);
        if (entry == null) {
            return null;
        }
        File file = new File(entry.getFilename());
        if (!file.exists()) {
            // A vanished file removes the entry and journals the removal.
            remove(entry);
            return null;
        }
        // A line is appended only when the use date actually changed.
        if (entry.updateDateUsed()) {
            appendToJournal(entry);
        }
        Object resource = memoryCache.get(resourceId);
        if (resource == null) {
            // Only images (as bytes) and choice catalogs (parsed) are loaded; other types give
            // null and callers use the file name.
            resource = loadResource(entry, file);
            if (resource != null) {
                memoryCache.put(resourceId, resource);
            }
        }
        // setResource runs on every hit, with null for types that are not loaded.
        entry.setResource(resource);
        return entry;
    }

    /**
     * Stores the data under the resource id, replacing an older version, and closes the stream.
     */
    public void put(String resourceId, InputStream data, APIConstants.ResourceType type) {
        int index;
        synchronized (this) {
            // The index is reserved under the lock, but the copy runs outside it so the file write
            // doesn't hold up other calls.
            index = nextIndex++;
        }
        FileUtils.createFolder(directory.getAbsolutePath());
        File target = new File(directory, "r" + index);
        // Writing to a temp file and then renaming it means the target name only ever holds a
        // complete file.
        File tmp = new File(directory, "r" + index + ".tmp");
        try (InputStream in = data; OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Timber.e(e, "Could not cache resource %s", resourceId);
            FileUtils.deleteRecursive(tmp);
            // On failure the temp file is deleted and nothing is journaled; the reserved index
            // simply stays unused.
            return;
        }
        if (!tmp.renameTo(target)) {
            FileUtils.deleteRecursive(tmp);
            return;
        }
        synchronized (this) {
            ResourceCacheEntry old = entries.get(resourceId);
            if (old != null) {
                // An older version's file is deleted and its removal journaled before the new
                // entry is added.
                remove(old);
            }
            ResourceCacheEntry entry = new ResourceCacheEntry(resourceId, type, target.getAbsolutePath());
            entry.setJournalIndex(index);
            // Example: a 5000-byte stream at nextIndex 7 becomes file r7 and raises diskSize by
            // 5000.
            entry.setFileSize((int) target.length());
            entries.put(resourceId, entry);
            diskSize += entry.getFileSize();
            appendToJournal(entry);
            trimToSize();
        }
    }

    private Object loadResource(ResourceCacheEntry entry, File file) {
        try {
            if (entry.getType() == APIConstants.ResourceType.IMAGE) {
                return Files.readAllBytes(file.toPath());
            }
            if (entry.getType() == APIConstants.ResourceType.CHOICE) {
                return serializer.read(ChoiceField.class, file, false);
            }
        } catch (Exception e) {
            Timber.e(e, "Could not load cached resource %s", entry.getResourceId());
        }
        return null;
    }

    private void trimToSize() {
        if (diskSize <= maxDiskBytes) {
            return;
        }
        List<ResourceCacheEntry> byAge = new ArrayList<>(entries.values());
        // Entries are removed from the front of ResourceCacheEntry's natural order.
        Collections.sort(byAge);
        for (ResourceCacheEntry entry : byAge) {
            if (diskSize <= maxDiskBytes) {
                break;
            }
            // Locked entries are kept, so diskSize can stay above the limit. Example: with a limit
            // of 10000 and a size of 12000, removing a first unlocked entry of 3000 leaves 9000
            // and ends the loop.
            if (!entry.isLocked()) {
                remove(entry);
            }
        }
    }

    private void remove(ResourceCacheEntry entry) {
        entries.remove(entry.getResourceId());
        memoryCache.remove(entry.getResourceId());
        diskSize -= entry.getFileSize();
        FileUtils.deleteRecursive(new File(entry.getFilename()));
        // The entry is journaled once more, carrying its delete mark.
        entry.setMarkedForDelete(true);
        appendToJournal(entry);
    }

    private void appendToJournal(ResourceCacheEntry entry) {
        // Example with a threshold of 100: after 100 appends, the next call rewrites the journal
        // first, so the count is 1 after its line.
        if (appendedLines >= journalRewriteThreshold) {
            rewriteJournal();
        }
        writeLines(Collections.singletonList(entry), true);
        appendedLines++;
    }

    private void rewriteJournal() {
        writeLines(new ArrayList<>(entries.values()), false);
        appendedLines = 0;
    }

    private void writeLines(List<ResourceCacheEntry> lines, boolean append) {
        // append false truncates the file. An IO error is only logged, and the journal keeps
        // whatever was written before it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(journalFile, append), StandardCharsets.UTF_8)) {
            for (ResourceCacheEntry entry : lines) {
                writer.write(entry.toString());
                writer.write('\n');
            }
        } catch (IOException e) {
            Timber.e(e, "Could not write the cache journal");
        }
    }
}
