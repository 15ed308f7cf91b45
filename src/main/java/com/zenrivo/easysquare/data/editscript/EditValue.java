package com.zenrivo.easysquare.data.editscript;

import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.ImageAddingField;
import com.zenrivo.easysquare.data.forms.ImageField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A value in the edit journal: a string (text, number, date, check box, choice) or, for picture
 * and file fields, an array with one dictionary per resource.
 */
@Root(name = "value")
public class EditValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String KEY_RESOURCE_ID = "resourceId";
    public static final String KEY_PATH = "path";

    @Element(name = "string", required = false, data = true)
    private String stringValue;
    @Element(name = "array", required = false)
    private EditArray rootArray;

    EditValue() {
    }

    private EditValue(String stringValue, EditArray rootArray) {
        this.stringValue = stringValue;
        this.rootArray = rootArray;
    }

    public static EditValue withString(String value) {
        return new EditValue(value, null);
    }

    /**
     * The resources of the field now: per resource {resourceId: id} when it is on the portal,
     * else {path: local file}, each with the resource's timestamp, then its file name.
     */
    public static EditValue editValueFromResources(ImageAddingField field) {
        List<Resource> resources = new ArrayList<>();
        if (field instanceof ImageField) {
            resources.addAll(((ImageField) field).getImages());
        } else if (field instanceof AttachmentField) {
            resources.addAll(((AttachmentField) field).getFiles());
        }
        EditArray array = new EditArray();
        for (Resource resource : resources) {
            String timestamp = resource instanceof Image ? ((Image) resource).getTimestamp()
                    : resource instanceof AttachedFile ? ((AttachedFile) resource).getTimestamp() : "";
            EditDict dict = new EditDict();
            if (resource.getResourceId() != null && !resource.getResourceId().isEmpty()) {
                dict.add(KEY_RESOURCE_ID, resource.getResourceId(), timestamp);
            } else {
                dict.add(KEY_PATH, resource.getLocalDirtyFilePath(), timestamp);
            }
            dict.add("fileName", resource.getFileName(), timestamp);
            array.add(dict);
        }
        return new EditValue(null, array);
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * @return the array of a resource value; empty for a string value
     */
    public EditArray getRootArray() {
        return rootArray == null ? new EditArray() : rootArray;
    }
}
