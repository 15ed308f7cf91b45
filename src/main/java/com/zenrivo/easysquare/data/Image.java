/*
 * XML-mapped image resource carrying type, uploading user, timestamp, coordinates, url and text
 * content. Getters return empty strings in place of null type, timestamp and url. getLocalDateTime
 * parses the timestamp as an instant and converts it to local time in the device's zone. equals
 * compares the descriptive fields and the local file path, and hashCode uses a subset of them, so
 * equal images hash alike.
 */
package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.util.Utils;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeParseException;

@Root(strict = false)
public class Image extends Resource implements Serializable {
    private static final long serialVersionUID = 8876685L;

    @Attribute(name = "type", required = false)
    private String type;

    @Attribute(name = "userName", required = false)
    private String userName;

    @Attribute(name = "timestamp", required = false)
    private String timestamp;

    /**
     * Boxed so a missing attribute stays null rather than zero, which equals and hashCode both
     * treat as a distinct value.
     */
    @Attribute(name = "lat", required = false)
    private Float modificationLat;

    @Attribute(name = "lon", required = false)
    private Float modificationLon;

   
    @Attribute(name = "url", required = false)
    private String url;

    public Image() {
    }

    @Text(required = false)
    private String content;

    public Image(String imageResourceId, String modificationUser,
                 String timestamp, Float modificationLat, Float modificationLon) {
        // Each image built here gets a new random id; url and content stay null until set through
        // XML.
        this.setId(Utils.createUUID());
        this.resourceId = imageResourceId;
        this.userName = modificationUser;
        this.timestamp = timestamp;
        this.modificationLat = modificationLat;
        this.modificationLon = modificationLon;
    }

    public String getContent() {
        return content;
    }

    public String getTimestamp() {
        if (timestamp == null) {
            return "";
        } else {
            return timestamp;
        }
    }

    /**
     * The timestamp must be in the form Instant.parse accepts; any other text yields null instead
     * of an exception.
     */
    public LocalDateTime getLocalDateTime() {
        if (timestamp == null) {
            return null;
        } else {
            try {
                return Instant
                    .parse(timestamp)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        if (type == null) {
            return "";
        } else {
            return type;
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Get the url for loading the image.
     *
     * @return The url for loading the image, or an empty string if there is none.
     */
    public String getUrl() {
        if (this.url == null) {
            return "";
        }
        return url;
    }

    /**
     * Equality covers resource id, local file, type, user, timestamp and coordinates. Id, url and
     * content are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Image image = (Image) obj;
        if (!Objects.equals(resourceId, image.resourceId)) return false;
        // The local file path comes from Resource, so two images for different local files are
        // never equal.
        if (!Objects.equals(getLocalDirtyFilePath(), image.getLocalDirtyFilePath())) return false;
        if (!Objects.equals(type, image.type)) return false;
        if (!Objects.equals(userName, image.userName)) return false;
        if (!Objects.equals(timestamp, image.timestamp)) return false;
        if (!Objects.equals(modificationLat, image.modificationLat))
            return false;

        return Objects.equals(modificationLon, image.modificationLon);
    }

    @Override
    public int hashCode() {
        // Only type, user, timestamp and coordinates are hashed; resourceId and file path are left
        // out, which keeps equal objects hashing equally.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (modificationLat != null ? modificationLat.hashCode() : 0);
        result = 31 * result + (modificationLon != null ? modificationLon.hashCode() : 0);
        return result;
    }

    @Override
    public String getEditScriptIdentifier() {
        // Name under which the edit script knows this element.
        return "OPImage";
    }
}
