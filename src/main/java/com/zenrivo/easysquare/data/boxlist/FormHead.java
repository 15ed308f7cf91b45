/*
 * Holds the header data of one form entry as the Simple XML framework reads it. XML attributes
 * carry the type, the read, reply and favourite flags and the map labels. XML elements carry the
 * id, the texts, the date, the address, the detail rows, the sort criteria and the images. After
 * parsing, the framework calls prepareMetaData, which blanks an all-zero date so that getDateTime
 * returns null instead of parsing it. The location helpers build an Android Location from the
 * address coordinates and measure its distance to the caller's position, while getFilterString
 * flattens the searchable texts into one lowercase string for matching.
 */
package com.zenrivo.easysquare.data.boxlist;

import android.location.Location;
import android.text.TextUtils;

import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;
import org.threeten.bp.LocalDateTime;

public class FormHead implements Serializable {
    public static final String BOXTYPE = "";
    public static final String TEMPLATE = "template";
    public static final String STANDARD = "standard";
    public static final String READONLY = "readonly";
    /**
     * Fixed serialization version; changing it makes heads serialized before the change fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 7222753L;
    @Attribute(required = false, name = "type")
    private String type;
    @Attribute(required = false, name = "readconfirm")
    private boolean readconfirm;
    @Attribute(required = false, name = "unread")
    private boolean unread;
    @Attribute(required = false, name = "replied")
    private boolean replied;
    /**
     * Boxed so that an absent quickmarked attribute stays null; isFavouriteState then returns null
     * rather than false until setFavoriteState is called.
     */
    @Attribute(required = false, name = "quickmarked")
    private Boolean favouriteState;
    @Attribute(required = false, name = "maptitle")
    private String mapTitle;
    @Attribute(required = false, name = "mapsubtitle")
    private String mapSubtitle;

    @Element(required = false, name = "id")
    private String xmlId;
    @Element(required = false, name = "title")
    private String title;
    @Element(required = false, name = "subtitle")
    private String subtitle;
    @Element(required = false, name = "keywords")
    private String keywords;
    @Element(required = false, name = "note")
    private String note;
    @Element(required = false, name = "abstract")
    private String headAbstract;
    @Element(required = false, name = "date")
    private String dateString;
    @Element(required = false, name = "address")
    private Address address;
    @ElementList(required = false, entry = "row", inline = false, name = "details", type = Row.class)
    private ArrayList<Row> rows;
    @ElementList(required = false, inline = false, name = "sortCriteria", entry = "criterion", type = SortCriterion.class)
    private ArrayList<SortCriterion> sortCriteria;
    @ElementList(required = false, entry = "image", inline = true, type = Image.class)
    private List<Image> images;
    public FormHead() {
    }

    public String getId() {
        return xmlId;
    }

    public String getTitle() {
        return title;
    }

    public String getDateString() {
        return dateString;
    }

    /**
     * Returns null when no date was given or when prepareMetaData cleared an all-zero one; any
     * other text is handed to EasysquareDateFormatter for parsing.
     */
    public LocalDateTime getDateTime() {
        if (dateString == null) {
            return null;
        }
        return EasysquareDateFormatter.getDateFromString(dateString);
    }


    public boolean hasLocation() {
        return address != null && address.hasLocation();
    }

    /**
     * True only when city, street and postcode are all non-empty, because TextUtils.isEmpty treats
     * null and the empty string alike. A head with coordinates but no street therefore gives false
     * here, while hasLocation can still be true.
     */
    public boolean hasActualAddress() {
        return address != null && !TextUtils.isEmpty(address.getCity()) && !TextUtils.isEmpty(address.getStreet()) && !TextUtils.isEmpty(address.getPostcode());
    }

    /**
     * Returns the distance in metres, as Location.distanceTo measures it, or 0 when there is no
     * located address. A result of 0 alone does not tell a missing location apart from a position
     * at the same spot.
     */
    public float getDistanceToPoint(Location yourPosition) {
        if (address != null && address.hasLocation()) {
            return calculateDistance(yourPosition);
        } else {
            return 0.0f; // kein Abstand vorhanden
        }
    }

    private float calculateDistance(Location yourPosition) {
        // The provider name is only a label; the point is built solely from the address latitude
        // and longitude. The caller's position must be non-null, since distanceTo is called on it.
        Location location = new Location("Form");
        location.setLatitude(address.getLat());
        location.setLongitude(address.getLon());
        return yourPosition.distanceTo(location);
    }

    public Address getAddress() {
        return address;
    }

    public ArrayList<Row> getRows() {
        return rows;
    }

    /**
     * When no images were parsed, a fresh empty list is returned without being stored, so items
     * added to it do not reach this head; a parsed list is returned as is.
     */
    public List<Image> getImages() {
        if (images == null) {
            return new ArrayList<>();
        } else {
            return images;
        }
    }

    public String getNote() {
        return note;
    }

    public String getAbstract() {
        return headAbstract;
    }

    public Boolean isFavouriteState() {
        return favouriteState;
    }

    /**
     * Stores a non-null Boolean, so after any call isFavouriteState no longer returns null.
     */
    public void setFavoriteState(boolean favoriteState) {
        this.favouriteState = favoriteState;
    }

    public ArrayList<SortCriterion> getSortCriteria() {
        return sortCriteria;
    }

    public boolean isUnRead() {
        return unread;
    }

    public boolean isReplied() {
        return replied;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMapTitle() {
        return mapTitle;
    }

    public String getMapSubtitle() {
        return mapSubtitle;
    }

    public boolean isReadconfirm() {
        return readconfirm;
    }

    public void setReadconfirm(boolean readconfirm) {
        this.readconfirm = readconfirm;
    }

    /**
     * Lowercased text of all searchable fields, joined with no separator. A term can therefore
     * match across two fields: title "ab" and subtitle "cd" give "abcd", which contains "bc". A
     * row's missing title or text adds nothing.
     */
    public String getFilterString() {
        StringBuilder filterString = new StringBuilder();
        if (title != null) {
            filterString.append(title.toLowerCase());
        }
        if (subtitle != null) {
            filterString.append(subtitle.toLowerCase());
        }
        // The address contributes whatever its toString produces, so changing Address.toString
        // changes which search terms match.
        if (address != null) {
            filterString.append(address.toString().toLowerCase());
        }
        if (note != null) {
            filterString.append(note.toLowerCase());
        }
        if (headAbstract != null) {
            filterString.append(headAbstract.toLowerCase());
        }
        if (rows != null) {
            for (Row row : rows) {
                filterString.append(Objects.toString(row.getTitle(), "").toLowerCase()).append(Objects.toString(row.getText(), "").toLowerCase());
            }
        }
        if (keywords != null) {
            filterString.append(keywords.toLowerCase());
        }
        return filterString.toString();
    }

    public void setXmlId(String xmlId) {
        this.xmlId = xmlId;
    }

    @Commit
    public void prepareMetaData() {
        if (dateString != null) {
            if (dateString.startsWith("0000-00-00")) {
                dateString = null;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FormHead head = (FormHead) o;
        // Type is compared through getType, so a missing type attribute counts as equal to one set
        // to BOXTYPE. The three boolean flags, the favourite state, the texts, the address and the
        // lists are compared by value, and the lists rely on their elements' equals.
        return unread == head.unread &&
                readconfirm == head.readconfirm &&
                replied == head.replied &&
                Objects.equals(favouriteState, head.favouriteState) &&
                getType().equals(head.getType()) &&
                Objects.equals(xmlId, head.xmlId) &&
                Objects.equals(title, head.title) &&
                Objects.equals(subtitle, head.subtitle) &&
                Objects.equals(keywords, head.keywords) &&
                Objects.equals(note, head.note) &&
                Objects.equals(headAbstract, head.headAbstract) &&
                Objects.equals(dateString, head.dateString) &&
                Objects.equals(address, head.address) &&
                Objects.equals(rows, head.rows) &&
                Objects.equals(sortCriteria, head.sortCriteria) &&
                Objects.equals(images, head.images);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with the usual multiply-by-31 step; each null
        // field contributes 0 and each true flag contributes 1.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (readconfirm ? 1 : 0);
        result = 31 * result + (unread ? 1 : 0);
        result = 31 * result + (replied ? 1 : 0);
        result = 31 * result + (favouriteState != null ? favouriteState.hashCode() : 0);
        result = 31 * result + (xmlId != null ? xmlId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + (keywords != null ? keywords.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (headAbstract != null ? headAbstract.hashCode() : 0);
        result = 31 * result + (dateString != null ? dateString.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (rows != null ? rows.hashCode() : 0);
        result = 31 * result + (sortCriteria != null ? sortCriteria.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        return result;
    }

    /**
     * Falls back to BOXTYPE when the type attribute was absent, so callers never receive null.
     */
    public String getType() {
        return type == null ? FormHead.BOXTYPE : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Checks the raw field rather than getType, so a head with no type attribute is never a
     * template.
     */
    public boolean isTemplate() {
        return TEMPLATE.equals(type);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FormType {
    }
}
