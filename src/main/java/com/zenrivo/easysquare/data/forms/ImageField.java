/*
 * An image field whose images come either from its own list or, when it has source fields and a
 * real edit session, from the images of other ImageFields looked up by uid. getImages performs
 * that collection on every call and refreshes uidList and hasMultipleSources. isEditable depends
 * on the latest refresh, so a field fed by more than one source image field becomes read-only.
 * Edit scripts replace the image list, the minimum and maximum counts drive validation, and copies
 * get new source and image lists that hold the same elements.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditArray;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditDict;
import com.zenrivo.easysquare.data.editscript.EditDictElement;
import com.zenrivo.easysquare.data.nrx_value.ImageFieldValue;
import com.zenrivo.easysquare.editsession.DummyEditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import timber.log.Timber;

@Root(strict = false)
public class ImageField extends ImageAddingField {

    public enum ImageQuality {low, medium, high, original}

    /**
     * When maxImages or minImages is absent its getter returns 0, which findInvalidElement treats
     * as no limit.
     */
    @Attribute(name = "maxImages", required = false)
    protected Integer maxImages;
    @Attribute(name = "minImages", required = false)
    protected Integer minImages;
    @Attribute(name = "dateTag", required = false)
    private Boolean showDateTag;
    @Attribute(name = "defaultQuality", required = false)
    private ImageQuality defaultQuality;
    @ElementList(entry = "sourcefield", inline = true, required = false, type = SourceField.class)
    protected List<SourceField> sources;
    @ElementList(entry = "image", inline = true, required = false, type = Image.class)
    protected List<Image> images;
    /**
     * Images collected from the source ImageFields
     */
    protected transient List<Image> sourceImages = new ArrayList<>();
    private transient boolean hasMultipleSources = false;
    private transient ArrayList<String> uidList = new ArrayList<>();
    /**
     * Edit session used to resolve the source fields
     */
    public static transient String sessionID;

    /**
     * Java deserialization runs no field initializers, so the transient lists are created here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject restores the serialized fields first; without the next two lines the
        // transient lists would be null and getImages would fail on clear.
        in.defaultReadObject();
        sourceImages = new ArrayList<>();
        uidList = new ArrayList<>();
    }

    public ArrayList<String> getUidList() {
        return uidList;
    }

    public List<Image> getImages() {
        // Created lazily so that callers such as addResource can add to the returned list.
        if (images == null) {
            images = new ArrayList<>();
        }
        // The source path runs only when sources exist, sessionID is set and the session is not a
        // DummyEditSession; otherwise the field's own images are returned.
        if (sources != null && !sources.isEmpty() && sessionID != null && !(EditSessionProvider.getInstance().getEditSession(sessionID) instanceof DummyEditSession)){
            // Rebuilt on every call; an image already collected from an earlier source is skipped
            // by the contains check.
            sourceImages.clear();
            int numberOfSourceFields = 0;
            uidList.clear();
            for (SourceField source: sources) {
                Field sourceField = EditSessionProvider.getInstance().getEditSession(sessionID).getSourceWithUID(source.source);
                if (sourceField instanceof ImageField){
                    // Only sources that resolve to an ImageField are counted; for example, with
                    // two sources of which only one resolves to an ImageField the count is 1 and
                    // the field stays editable.
                    numberOfSourceFields += 1;
                    uidList.add(sourceField.getUid());
                    // This calls getImages on the source, so a source that is itself fed by
                    // sources contributes the images it collected.
                    List<Image> sourceImages = ((ImageField) sourceField).getImages();
                    for (Image image: sourceImages) {
                        if (!(this.sourceImages.contains(image))){
                            this.sourceImages.add(image);
                        }
                    }
                }
            }
            hasMultipleSources = numberOfSourceFields > 1;
            // Returns the collected list, so callers that change the result change sourceImages,
            // not images.
            return sourceImages;
        }
        return images;
    }

    public int getMinImages() {
        return minImages == null ? 0 : minImages;
    }

    public int getMaxImages() {
        return maxImages == null ? 0 : maxImages;
    }

    public boolean showDateTag() {
        return null != showDateTag && showDateTag;
    }

    @Override
    public ImageQuality getImageQuality() {
        // The defaultQuality attribute, when set, overrides the inherited quality.
        return defaultQuality == null ? super.getImageQuality() : defaultQuality;
    }

    @Override
    public boolean isEditable() {
        // hasMultipleSources reflects the most recent getImages call, so its value depends on
        // whether the images were read beforehand.
        return !hasMultipleSources && super.isEditable();
    }

    @Override
    public boolean isFilledOut() {
        // Goes through getImages, so a field fed by sources counts as filled out when its sources
        // hold images.
        return !getImages().isEmpty();
    }

    @Override
    public BaseElement findElementByXmlId(String xmlId) {
        if (Objects.equals(this.xmlId, xmlId)) {
            return this;
        }
        // Besides the field itself, its images are searched by id.
        for (Image i : getImages()) {
            if (Objects.equals(i.getId(), xmlId)) {
                return i;
            }
        }
        return null;
    }


    @Override
    public Value getNrxValue() {
        return new ImageFieldValue(this);
    }

    public ImageField() {
        super();
        this.type = "if";
    }

    /**
     * The source and image lists are new ArrayLists, but they hold the same SourceField and Image
     * objects as the original.
     */
    public ImageField(BaseElement copy) {
        super(copy);
        ImageField origin = (ImageField) copy;
        this.maxImages = origin.maxImages;
        this.minImages = origin.minImages;
        this.showDateTag = origin.showDateTag;
        this.defaultQuality = origin.defaultQuality;
        this.type = "if";
        this.sources = origin.sources != null ? new ArrayList<>(origin.sources) : null;
        this.images = origin.images != null ? new ArrayList<>(origin.images) : null;
    }


    @Override
    public void addResource(Resource resource) {
        if (!(resource instanceof Image)) {
            return;
        }
        // An image already in the list is not added a second time.
        if (!getImages().contains(resource)) {
            getImages().add((Image) resource);
        }
    }

    @Override
    public void setValueFromEditScript(Edit editscript, EditChangeFieldContent fieldContent) {
        // Each array change must be an EditDict whose first entry carries the key, the path value
        // and the timestamp; a cast that fails throws before the list is cleared.
        EditArray array = fieldContent.getNewValue().getRootArray();
        ArrayList<String[]> dictValues = new ArrayList<>();
        for (int i = 0; i < array.getChanges().size(); i++) {
            EditDict editDict = (EditDict) array.getChanges().get(i);
            EditDictElement dictElement = (EditDictElement) editDict.getEditDictionary().get(0);
            String key = dictElement.getKey();
            String value = (String) dictElement.getValue();
            String timestamp = dictElement.getTimestamp();
            dictValues.add(new String[]{key, value, timestamp});
        }

        // Cleared only after every entry has been read, so a failure during reading leaves the
        // images untouched.
        getImages().clear();

        for (String[] values : dictValues) {
            try {

                Image image = new Image();

                // The key "resourceId" marks a resource id; any other key is treated as a local
                // file path.
                if (values[0].equals("resourceId")) {
                    image.setResourceId(values[1]);
                } else {
                    image.setLocalDirtyFilePath(values[1]);
                }

                image.setTimestamp(values[2]);
                String filename = "";
                // For example, "dir/sub/photo.jpg" gives index 7 and the filename "photo.jpg";
                // with no "/" lastIndexOf returns -1 and the whole value becomes the filename.
                int index = values[1].lastIndexOf("/");
                if (values[1] != null && index < values[1].length()) {
                    filename = values[1].substring(index + 1);
                }

                image.setFileName(filename);
                addResource(image);

            } catch (Exception e) {
                // An entry that fails is logged and skipped, and the remaining entries are still
                // added.
                Timber.e(e);
            }
        }
    }

    @Override
    protected FormElement findInvalidElement() {
        int numberOfImages = getImages().size();
        // For example, with minImages 2 and maxImages 5, one image or six images make the field
        // invalid and three images are valid; a bound of 0 is not checked.
        return (getMinImages() != 0 && numberOfImages < getMinImages()) ||
                (getMaxImages() != 0 && numberOfImages > getMaxImages()) ? this : null;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears whichever list getImages returns, which is the collected source list when the
        // field is fed by sources.
        getImages().clear();
    }

    public void deleteImage(Image image) {
        getImages().remove(image);
    }

    /**
     * @return the identifier that is used in the EditScript.
     */
    @Override
    public String getEditScriptIdentifier() {
        return "OPImageField";
    }

    @Override
    public String getFieldIcon() {
        return "camera";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_imagefield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
