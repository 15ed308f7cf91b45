/*
 * Models a form field that holds a list of attached files, read from XML together with optional
 * limits on file count, single-file size, total upload size and allowed extensions. Unset limits
 * read as Integer.MAX_VALUE, so findInvalidElement accepts any count or size for them. The
 * pipe-separated extension string is turned into MIME types by createMimeType and into upload
 * resource types by getAllowedUploadTypes, and the latter also decides whether the field is
 * editable. Files arrive through addResource, either one at a time or when setValueFromEditScript
 * rebuilds the whole list from an edit script.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditArray;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditDict;
import com.zenrivo.easysquare.data.editscript.EditDictElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import timber.log.Timber;

@Root(strict = false)
public class AttachmentField extends ImageAddingField {

    /**
     * Pipe-separated default, applied by getAllowedUploadTypes when the XML gave no
     * allowedExtensions; it uses the same format that createMimeType splits.
     */
    private static final String ALLOWED_EXTENSIONS = "jpg|jpeg|png|pdf";

    @ElementList(required = false, entry = "file", inline = true, type = AttachedFile.class)
    private List<AttachedFile> files;

    @Attribute(required = false, name = "maxFilesAllowed")
    private Integer maxFilesAllowed;

    @Attribute(required = false, name = "maxFileSize")
    private Integer maxFileSize;

    @Attribute(required = false, name = "maxUploadSize")
    private Integer maxUploadSize;

    @Attribute(required = false, name = "allowedExtensions")
    private String allowedExtensions;

    public AttachmentField() {
        type = "atf";

    }

    /**
     * Precondition: field must be an AttachmentField, or the cast throws ClassCastException. The
     * copy gets its own file list but shares the AttachedFile objects with the original; a null
     * list stays null.
     */
    public AttachmentField(BaseElement field) {
        super(field);
        AttachmentField origin = (AttachmentField) field;
        maxFilesAllowed = origin.maxFilesAllowed;
        maxFileSize = origin.maxFileSize;
        maxUploadSize = origin.maxUploadSize;
        allowedExtensions = origin.allowedExtensions;
        this.type = "atf";

        if (origin.files != null) {
            files = new ArrayList(origin.files);
        }
    }

    /**
     * Maps each pipe-separated extension to the MIME type at the same position. For example,
     * "jpg|pdf|gif" gives the JPG, PDF and UNKNOWN types. Matching is exact and case-sensitive, so
     * "JPG" also yields UNKNOWN, and a null argument makes split throw NullPointerException.
     */
    public static String[] createMimeType(String allowedExtensions) {
        String[] allowedExtension = allowedExtensions.split("\\|");
        String[] array = new String[allowedExtension.length];
        int i = 0;
        for (String extension : allowedExtension) {
            switch (extension) {
                case "jpg":
                    array[i] = AttachedFile.MimeType.MIME_TYPE_JPG.toString();
                    break;
                case "png":
                    array[i] = AttachedFile.MimeType.MIME_TYPE_PNG.toString();
                    break;
                case "jpeg":
                    array[i] = AttachedFile.MimeType.MIME_TYPE_JPEG.toString();
                    break;
                case "pdf":
                    array[i] = AttachedFile.MimeType.MIME_TYPE_PDF.toString();
                    break;
                default:
                    array[i] = AttachedFile.MimeType.MIME_TYPE_UNKNOWN.toString();
            }

            i++;
        }

        return array;
    }

    /**
     * Returns true as soon as one entry is a JPEG, JPG or PNG type; an empty array gives false.
     */
    public static boolean isImageAllowed(String[] allowedMimeTypes) {
        for (String mime : allowedMimeTypes) {
            if (isImage(mime)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isImage(String mimeType) {
        return mimeType.equals(AttachedFile.MimeType.MIME_TYPE_JPEG.toString()) ||
                mimeType.equals(AttachedFile.MimeType.MIME_TYPE_JPG.toString()) ||
                mimeType.equals(AttachedFile.MimeType.MIME_TYPE_PNG.toString());
    }

    /**
     * This getter and the two below turn an absent limit into Integer.MAX_VALUE, which any int
     * count or size satisfies.
     */
    public int getMaxUploadSize() {
        return maxUploadSize == null ? Integer.MAX_VALUE : maxUploadSize;
    }

    public int getMaxFilesAllowed() {
        return maxFilesAllowed == null ? Integer.MAX_VALUE : maxFilesAllowed;
    }

    public int getMaxFileSize() {
        return maxFileSize == null ? Integer.MAX_VALUE : maxFileSize;
    }

    /**
     * Creates and stores an empty list on first use, so the returned list is live:
     * setValueFromEditScript clears and refills it directly.
     */
    public List<AttachedFile> getFiles() {
        if (files == null) {
            files = new ArrayList<>(0);
        }
        return files;
    }

    /**
     * Sums the file sizes and integer-divides by 1024 only once at the end, so fractions are
     * dropped just once. Sizes 1500 and 700 give 2200 / 1024 = 2.
     */
    public int getCurrentTotalSize() {
        int totalSize = 0;
        for (AttachedFile file : getFiles()) {
            totalSize += file.getSize();
        }

        totalSize /= 1024; //convert to kb

        return totalSize;
    }

    public void removeFile(AttachedFile file) {
        if (files != null && file != null && files.contains(file)) {
            files.remove(file);
        }
    }

    public String getAllowedExtensions() {
        return allowedExtensions;
    }


    /**
     * A null allowedExtensions is replaced by the default and kept, so getAllowedExtensions
     * returns the default from then on. Matching is a substring search on the whole string:
     * "png|pdf" yields IMAGE then PDF, and a string naming none of the four extensions yields an
     * empty list.
     */
    List<APIConstants.ResourceType> getAllowedUploadTypes() {
        List<APIConstants.ResourceType> list = new ArrayList<>();

        if (allowedExtensions == null) {
            allowedExtensions = ALLOWED_EXTENSIONS;
        }

        if (allowedExtensions.contains("jpg") || allowedExtensions.contains("jpeg") || allowedExtensions.contains("png")) {
            list.add(APIConstants.ResourceType.IMAGE);
        }
        if (allowedExtensions.contains("pdf")) {
            list.add(APIConstants.ResourceType.PDF);
        }

        return list;

    }

    @Override
    protected FormElement findInvalidElement() {
        // Every check runs and is combined with &=, so no failure hides another. The field itself
        // is returned as the invalid element, or null when the count, each file size and the total
        // are all within their limits.
        boolean isCorrect = getFiles().size() <= getMaxFilesAllowed();
        for (AttachedFile file : getFiles()) {
            isCorrect &= isFileSizeValid(file);
        }
        isCorrect &= getCurrentTotalSize() <= getMaxUploadSize();

        return isCorrect ? null : this;
    }

    /**
     * Compares whole kilobytes against a strict bound. With maxFileSize 100, a size of 102399
     * gives 99 and passes, while 102400 gives 100 and fails.
     */
    public boolean isFileSizeValid(AttachedFile attachedFile) {
        return attachedFile.getSize() / 1024 < getMaxFileSize();
    }

    @Override
    public boolean isEditable() {
        // A field whose extensions map to no upload type cannot be edited, whatever the base class
        // allows; the call may also store the default extensions as a side effect.
        return !getAllowedUploadTypes().isEmpty() && super.isEditable();
    }

    @Override
    public boolean isFilledOut() {
        return !getFiles().isEmpty();
    }

    @Override
    public BaseElement findElementByXmlId(String id) {
        // The field's own id is checked first, then the first file whose id matches is returned.
        // Objects.equals lets a null id match a null xmlId.
        if (Objects.equals(xmlId, id)) {
            return this;
        }

        for (AttachedFile attachedFile : getFiles()) {
            if (Objects.equals(id, attachedFile.getId())) {
                return attachedFile;
            }

        }

        return null;
    }

    @Override
    public ImageField.ImageQuality getImageQuality() {
        return ImageField.ImageQuality.high;
    }

    @Override
    public void addResource(Resource resource) {
        // Null resources, and those for which AttachedFile.fromResource returns null, are ignored;
        // the list is created on demand.
        if (resource != null) {
            AttachedFile file = AttachedFile.fromResource(resource);
            if (file != null) {
                if (files == null) {
                    files = new ArrayList<>();
                }
                files.add(file);
            }
        }
    }

    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change) {
        // Each root array entry must be an EditDict whose first element carries one file's key,
        // value and timestamp. Any other shape throws here, before the current files are cleared,
        // so they stay unchanged.
        EditArray editArray = change.getNewValue().getRootArray();
        List<String[]> filesDescription = new ArrayList<>();

        for (int i = 0;i< editArray.getChanges().size(); i++){
            EditDict editDict = (EditDict) editArray.getChanges().get(i);
            EditDictElement dictElement = (EditDictElement) editDict.getEditDictionary().get(0);
            String[] oneFileDescription = new String[3];
            oneFileDescription[0] = dictElement.getKey();
            oneFileDescription[1] = (String) dictElement.getValue();
            oneFileDescription[2] = dictElement.getTimestamp();
            filesDescription.add(oneFileDescription);
        }

        // From here each file is built in its own try block, so a failing entry is logged and
        // skipped while the others are still added.
        getFiles().clear();
        for (String[] strArr: filesDescription) {
            try {
                AttachedFile attachedFile = new AttachedFile();
                // The key "resourceId" marks a file known by its resource id; any other key makes
                // the value a local file path.
                if (strArr[0].equals("resourceId")){
                    attachedFile.setResourceId(strArr[1]);
                }
                else {
                    attachedFile.setLocalDirtyFilePath(strArr[1]);
                }
                attachedFile.setTimestamp(strArr[2]);

                // The file name is the text after the last slash, so "dir/sub/a.pdf" gives
                // "a.pdf". A value with no slash is used whole, because lastIndexOf returns -1.
                int lastIndexOfPath = strArr[1].lastIndexOf("/");
                String filename = "";
                if (strArr[1] != null && lastIndexOfPath < strArr[1].length()) {
                    filename = strArr[1].substring(lastIndexOfPath + 1);
                }
                attachedFile.setFileName(filename);

                // The file goes through AttachedFile.fromResource, so an entry for which that
                // returns null is dropped.
                addResource(attachedFile);
            } catch (Exception err) {
                Timber.e(err);
            }
        }
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPAttachmentField";
    }

    @Override
    public String getFieldIcon() {
        return "attachment";
    }

    @Override
    public int getLayoutID(){
        return R.layout.viewgroup_formelement_attachmentfield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

}
