package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.data.forms.MetaData;
import com.zenrivo.easysquare.data.nrx_value.BaseElementValue;
import com.zenrivo.easysquare.editsession.ModelExpressionRuntime;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Commit;

/**
 * Base of form elements read from XML. The uuid is created per instance. The meta data is parsed
 * lazily from the raw meta attribute.
 */
public abstract class BaseElement implements Serializable {

    private static final long serialVersionUID = 2978624L;
    protected transient ModelExpressionRuntime expressionRuntime = ModelExpressionRuntime.getInstance();
    protected transient String uuid = Utils.createUUID();
    private transient String editScriptPath = null;
    @Attribute(name = "id", required = false)
    protected String xmlId;
    @SuppressWarnings({"serial", "RedundantSuppression"})
    @Attribute(name = "meta", required = false)
    private String metaString;
    private transient MetaData metaData;
    public BaseElement() {
    }

    /**
     * Copy Constructor.
     *
     * @param otherElement The other element to copy.
     *                     copies the xmlId and creates a new uuid. Finally, the meta data is taken over.
     */
    public BaseElement(BaseElement otherElement) {
        // The copy keeps xmlId and the raw meta, but gets its own uuid. MetaData is rebuilt with
        // that uuid and a copied map, so the two elements share no sources.
        this.xmlId = otherElement.xmlId;
        this.metaString = otherElement.metaString;

        if (otherElement.metaData != null) {
            Map<String, String> m = otherElement.metaData.getMetaDataSources();
            this.metaData = new MetaData(this.expressionRuntime, this.uuid, new HashMap<>(m));
        }
    }

    /**
     * Java deserialization runs no field initializers, so the runtime and a new uuid are set here;
     * the meta data is parsed again from metaString when it is asked for.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        expressionRuntime = ModelExpressionRuntime.getInstance();
        uuid = Utils.createUUID();
    }

    public String getId() {
        return this.xmlId;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Get the edit script path.
     *
     * @return The edit script path of this field.
     */
    public String getEditScriptPath() {
        return editScriptPath;
    }

    /**
     * Set the edit script path.
     *
     * @param editScriptPath The edit script path of this field.
     */
    public void setEditScriptPath(String editScriptPath) {
        this.editScriptPath = editScriptPath;
    }

    /**
     * Get the meta data sources as String values.
     *
     * @return the map, may be empty but not null
     */
    public Map<String, String> getMetaDataSources() {
        // Without meta data a new empty map is returned, so changes to it are not kept. An unparsed
        // metaString is parsed first.
        if (getMetaData() == null) {
            return new HashMap<>();
        }
        else {
            return this.metaData.getMetaDataSources();
        }
    }

    /**
     * Raw String value of the attribute/property in the meta field (if there is any).
     *
     * @return The raw String value. May be null if there is no meta attribute.
     */
    public String getMetaString() {
        return metaString;
    }
    /**
     * Set the metaString to Null
     *
     */
    public void setMetaStringToNull() {
        this.metaString = null;
    }

    /**
     * Get the meta data member of this object.
     *
     * @return The MetaData object initialized from the metaString. May be null if there is no
     * meta data.
     */
    public MetaData getMetaData() {
        // Splits metaString on "♥" into alternating key and value tokens. A single space stands
        // for an empty value, and a trailing key without a value is dropped. Empty tokens are
        // skipped, so "a♥1♥b♥ " gives {a=1, b=""} and "a♥♥1" gives {a=1}.
        if (this.metaData == null && this.metaString != null) {
            Map<String, String> metaMap = new HashMap<>();

            StringTokenizer token = new StringTokenizer(this.metaString, "♥"); // NON-NLS
            while (token.hasMoreTokens()) {
                String msgID = token.nextToken();
                if (token.hasMoreTokens()) {
                    String msg = token.nextToken();
                    if (" " .equals(msg)) { // NON-NLS
                        msg = ""; // NON-NLS
                    }

                    metaMap.put(msgID, msg);
                }
            }
            this.metaData = new MetaData(this.expressionRuntime, this.uuid, metaMap);
        }
        return this.metaData;
    }

    public Value getNrxValue() {
        return new BaseElementValue<>(this);
    }

   /**
    * Simple XML calls this after deserialisation, so meta data is parsed eagerly.
    */
   @Commit
    public void prepareData() {
        getMetaData();
    }

    //region EDIT_SCRIPT

    public String getEditScriptIdentifier() {
        return "UnKnownField";
    }

    public boolean isSupportedByEditScript() {
        return false;
    }

    //endregion EDIT_SCRIPT
}
