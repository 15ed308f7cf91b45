/*
 * Represents the root of an XML form document, with elements written in the order head, client,
 * history, actions, sheet under the forms namespace plus a meta namespace. After deserialization
 * the @Commit hook links the sheet back to this form and prepares it. Copying is layered: the copy
 * constructor takes the identifiers, copies the action and history lists, recreates the head
 * marker and deep-clones the client. duplicate also duplicates the sheet. Changing the id through
 * setId appends a Save record, which getPreviousId later searches to find the id the form had
 * before.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.nrx_value.nrx_Form;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@NamespaceList({@Namespace(reference = "http://www.zenrivo.com/OPPC/XMLForms"),
        @Namespace(reference = "http://www.zenrivo.com/OPPC/XMLFormsMetaData", prefix = "meta")})
@Root(strict = false)
@Order(elements = {"head", "client", "history", "actions", "sheet"})
public class Form extends BaseElement {
    // May be null, in which case getSheet hands out a fresh empty Sheet.
    @Element(name = "sheet", required = false)
    private Sheet sheet;
    @SuppressWarnings("CanBeFinal")
    @Attribute(name = "resourceId", required = false)
    private String resourceId;
    @SuppressWarnings("CanBeFinal")
    @Attribute(name = "locale", required = false)
    private String locale;
    @Attribute(name = "originalId", required = false)
    private String originalId;
    @SuppressWarnings("CanBeFinal")
    @Attribute(name = "version", required = false)
    private String version;

    @ElementList(required = false, entry = "action", name = "actions")
    private ArrayList<Action> actions;

    // Ordered log of id changes, appended to by setId.
    @ElementList(required = false, entry = "save", name = "history", type = Save.class)
    private ArrayList<Save> history;

    @Element(required = false, name = "head")
    private Head emptyHead;

    @Element(name = "client", required = false)
    private Client client;

    // Neither an XML attribute nor an element; transient keeps it out of Java serialization. It
    // starts as true.
    public transient boolean shouldCache = true;

    public Form() {
        /*-
         * A "live-form-object" may also be "empty" at all.
         * there's no value in data, like <bits></bits>
         * so all of this objects could be "null", because
         * they're now parsed from xml
         */
    }

    public Form(BaseElement original) {
        super(original);
        Form originalForm = (Form) original;
        resourceId = originalForm.resourceId;
        locale = originalForm.locale;
        originalId = originalForm.originalId;
        version = originalForm.version;
        // Copies the list but not its entries, so both forms share the same Action objects; the
        // same holds for history below.
        if (null != originalForm.actions) this.actions = new ArrayList<>(originalForm.actions);
        if (originalForm.history != null) {
            this.history = new ArrayList<>(originalForm.history);
        }
        //Empty Head do not has any data
        // an empty head is just an indicator, that the object should have one
        if (originalForm.emptyHead != null) {
            this.emptyHead = new Head();
        }
        if (originalForm.client != null) {
            // The client is deep-cloned, so changes to the copy's client stay separate from the
            // original.
            this.client = (Client) Utils.deepClone(originalForm.client);
        }

    }

    public Form duplicate() {
        Form form = new Form(this);
        // If this form has no sheet, getSheet returns a new empty one, so the duplicate always
        // ends up with a sheet attached through setSheet.
        form.setSheet((Sheet) getSheet().duplicate());
        return form;
    }

    public Sheet getSheet() {
        // The new Sheet is not stored, so changes made to it do not reach this form.
        return (sheet == null) ? new Sheet() : sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
        // Keeps the sheet's back-reference to its form in step with this field.
        if (sheet != null) sheet.setParentForm(this);
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public ArrayList<Action> getActions() {
        // The empty list is likewise returned without being stored.
        return this.actions != null ? this.actions : new ArrayList<>();
    }

    public String getLocale() {
        return locale;
    }

    public String getVersion() {
        return version;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    // Synchronized on the form, so concurrent setId calls run one after another.
    public synchronized void setId(String newId, String userName) {
        // An unchanged id adds no history entry; newId must not be null.
        if (newId.equals(this.xmlId)) {
            return;
        } else {
            Save save = new Save();
            // The old id is captured before xmlId is replaced.
            save.oldId = this.xmlId;
            save.newId = newId;
            this.xmlId = newId;
            save.userName = userName;
            // Each record carries the user name and a UTC timestamp from the formatter.
            save.timestamp = EasysquareDateFormatter.getUtcTimestamp();
            addToHistory(save);
        }
    }

    private void addToHistory(Save save) {
        if (history == null) {
            // History is created lazily, so a form deserialized without one gains it on its first
            // id change.
            history = new ArrayList<>();
        }
        history.add(save);
    }


    @Override
    public Value getNrxValue() {
        return new nrx_Form(this);
    }

    @Commit
    @Override
    public void prepareData() {
        // Runs after the XML has been read into this object.
        super.prepareData();
        if (this.sheet != null) {
            // The parent link is set before the sheet prepares itself.
            sheet.setParentForm(this);
            sheet.prepareData();
        }
    }

    public String getPreviousId() {
        if (history != null && !history.isEmpty()) {
            // Returns the oldId of the first record whose newId equals the current id. With A→B,
            // B→C, C→B and a current id of B, the first entry matches and the result is A, not C.
            for (Save s : history) {
                if (s.newId.equals(xmlId)) {
                    return s.oldId;
                }
            }
            // A missing match gives null, as does an absent or empty history.
            return null;
        }
        return null;
    }
}
