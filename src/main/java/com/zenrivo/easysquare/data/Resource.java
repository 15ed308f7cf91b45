package com.zenrivo.easysquare.data;

import java.io.File;

import org.simpleframework.xml.Attribute;

/**
 * A file of a form (image, attached file, audio). It is known to the portal by its resourceId; a
 * file picked or drawn on this device stays "dirty" (to be uploaded) while its local file exists.
 */
public abstract class Resource extends BaseElement {
    private static final long serialVersionUID = 3318734L;

    @Attribute(name = "resourceId", required = false)
    protected String resourceId;

    @Attribute(name = "fileName", required = false)
    private String fileName;

    @Attribute(name = "localDirtyFilePath", required = false)
    private String localDirtyFilePath;

    public void setId(String id) {
        this.xmlId = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalDirtyFilePath() {
        return localDirtyFilePath;
    }

    public void setLocalDirtyFilePath(String localDirtyFilePath) {
        this.localDirtyFilePath = localDirtyFilePath;
    }

    /**
     * @return true while a local file waits for its upload (the upload deletes the file)
     */
    public boolean isDirty() {
        return localDirtyFilePath != null && !localDirtyFilePath.isEmpty() && new File(localDirtyFilePath).exists();
    }
}
