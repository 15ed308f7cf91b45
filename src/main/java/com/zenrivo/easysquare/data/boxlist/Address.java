/*
 * Maps an address element to street, postcode, city and optional coordinates, formats them for
 * display, and compares addresses by all five values. Coordinates are boxed Doubles so that a
 * missing lat or lon stays null. hasLocation tells that case apart, while getLat and getLon turn
 * null into 0.
 */
package com.zenrivo.easysquare.data.boxlist;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Postal address and coordinates of a form head.
 */
@Root(name = "address", strict = false)
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "street", required = false)
    private String street;
    @Element(name = "postcode", required = false)
    private String postcode;
    @Element(name = "city", required = false)
    private String city;
    @Element(name = "lat", required = false)
    private Double lat;
    @Element(name = "lon", required = false)
    private Double lon;

    /**
     * True when both coordinates were sent.
     */
    public boolean hasLocation() {
        return lat != null && lon != null;
    }

    public String getStreet() {
        return street;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCity() {
        return city;
    }

    public double getLat() {
        // Returns 0 for a missing value, so check hasLocation first, because 0 is also a valid
        // coordinate.
        return lat != null ? lat : 0;
    }

    public double getLon() {
        return lon != null ? lon : 0;
    }

    /**
     * The address as shown: "street, postcode city", leaving out the parts that are missing.
     */
    @Override
    public String toString() {
        // Example: postcode "12345" with city null gives "12345"; an empty postcode with city
        // "Town" gives "Town"; both missing give "". With street "Main 1", the result is "Main 1,
        // 12345 Town".
        String place = TextUtils.isEmpty(postcode) ? (city != null ? city : "")
                : TextUtils.isEmpty(city) ? postcode : postcode + " " + city;
        if (TextUtils.isEmpty(street)) {
            return place;
        }
        return place.isEmpty() ? street : street + ", " + place;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Address address = (Address) o;
        // Coordinates are compared with Objects.equals, so a missing coordinate equals only
        // another missing one.
        return Objects.equals(street, address.street) && Objects.equals(postcode, address.postcode)
                && Objects.equals(city, address.city) && Objects.equals(lat, address.lat) && Objects.equals(lon, address.lon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(street, postcode, city, lat, lon);
    }
}
