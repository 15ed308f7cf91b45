/*
 * Points to a portal document by its resourceId and shows it with the PDF icon and the PDF layout.
 * Copies keep the same resourceId and the type code "pdf".
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.widget.IconTextView;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A PDF document of the portal: &lt;pdffield resourceId=".."/&gt;.
 */
@Root(strict = false)
public class PDFField extends Field {
    @Attribute(name = "resourceId", required = false)
    private String resourceId;

    public PDFField() {
        super();
        this.type = "pdf";
    }

    public PDFField(BaseElement copy) {
        super(copy);
        // The cast requires a PDFField source; other element types throw a ClassCastException.
        this.resourceId = ((PDFField) copy).resourceId;
        this.type = "pdf";
    }

    /**
     * @return the id of the document, or null
     */
    public String getResourceId() {
        // Unlike most getters of the form fields, this does not turn a missing id into "".
        return resourceId;
    }

    @Override
    public String getFieldIcon() {
        return IconTextView.Defaults.PDF;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPPDFField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_pdffield;
    }
}
