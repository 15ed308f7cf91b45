package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;

import java.io.File;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A file of an attachment field: &lt;file id=".." resourceId=".." fileName="a.pdf" size="1234"
 * timestamp=".."/&gt;.
 */
@Root(strict = false)
public class AttachedFile extends Resource {
    private static final long serialVersionUID = 2289001L;

    public enum MimeType {
        MIME_TYPE_JPG("image/jpeg"),
        MIME_TYPE_JPEG("image/jpeg"),
        MIME_TYPE_PNG("image/png"),
        MIME_TYPE_PDF("application/pdf"),
        MIME_TYPE_UNKNOWN("application/octet-stream");

        private final String text;

        MimeType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @Attribute(name = "size", required = false)
    private Long size;

    @Attribute(name = "timestamp", required = false)
    private String timestamp;

    public AttachedFile() {
    }

    /**
     * The resource itself when it is a file already, else a file with the resource's id, path,
     * name and (for images) timestamp.
     */
    public static AttachedFile fromResource(Resource resource) {
        if (resource instanceof AttachedFile) {
            return (AttachedFile) resource;
        }
        AttachedFile file = new AttachedFile();
        file.setId(resource.getId());
        file.setResourceId(resource.getResourceId());
        file.setLocalDirtyFilePath(resource.getLocalDirtyFilePath());
        file.setFileName(resource.getFileName());
        if (resource instanceof Image) {
            file.setTimestamp(((Image) resource).getTimestamp());
        }
        return file;
    }

    /**
     * @return the size in bytes: of the local file while there is one, else as sent by the portal
     */
    public long getSize() {
        if (getLocalDirtyFilePath() != null) {
            File file = new File(getLocalDirtyFilePath());
            if (file.exists()) {
                return file.length();
            }
        }
        return size == null ? 0 : size;
    }

    public String getTimestamp() {
        return timestamp == null ? "" : timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the type by the extension of the file name (or of the local path)
     */
    public MimeType getMimeType() {
        String name = getFileName() != null ? getFileName() : getLocalDirtyFilePath();
        String ext = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
                return MimeType.MIME_TYPE_JPG;
            case "jpeg":
                return MimeType.MIME_TYPE_JPEG;
            case "png":
                return MimeType.MIME_TYPE_PNG;
            case "pdf":
                return MimeType.MIME_TYPE_PDF;
            default:
                return MimeType.MIME_TYPE_UNKNOWN;
        }
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPAttachedFile";
    }
}
