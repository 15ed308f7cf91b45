/*
 * Holds the user's profile parsed from the portal's profile XML, each field bound to one optional
 * child element, so a missing element leaves its field null. Getters return the raw strings except
 * the form of address, which getTitle turns into a Gender constant. Only the user name, name,
 * address and phone fields have setters; title, birth date, email and mail notification are
 * read-only once parsed.
 */
package com.zenrivo.easysquare.data.onboarding;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The user's profile as the portal sends it; the element names are those of the profile
 * parameters the app sends back.
 */
@Root(name = "profile", strict = false)
public class Profile {
    /**
     * Form of address; the fourth constant stands for none given.
     */
    public enum Gender {
        /**
         * getTitle matches these names case-insensitively against the sent text, so renaming a
         * constant changes which titles are recognised.
         */
        Herr,
        Frau,
        NA,
        None
    }

    /**
     * Each element name is the XML child that is read, e.g. titletx feeds title and post_code
     * feeds zipCode.
     */
    @Element(name = "username", required = false)
    private String username;
    @Element(name = "titletx", required = false)
    private String title;
    @Element(name = "firstname", required = false)
    private String firstName;
    @Element(name = "lastname", required = false)
    private String lastName;
    @Element(name = "birthdt", required = false)
    private String birthDate;
    @Element(name = "street", required = false)
    private String street;
    @Element(name = "house_num", required = false)
    private String houseNumber;
    @Element(name = "post_code", required = false)
    private String zipCode;
    @Element(name = "city", required = false)
    private String city;
    @Element(name = "tel", required = false)
    private String phoneNumber;
    @Element(name = "email", required = false)
    private String email;
    @Element(name = "mail_notif", required = false)
    private String mailNotification;

    /**
     * Leaves every field null: the getters then return null and getTitle returns None.
     */
    public Profile() {
    }

    public String getUsername() {
        return username;
    }

    /**
     * The sent title, or None when it is missing or unknown.
     */
    public Gender getTitle() {
        if (title != null) {
            for (Gender gender : Gender.values()) {
                // The text is trimmed and compared ignoring case, e.g. " frau " gives Frau, while
                // "Frau." matches nothing.
                if (gender.name().equalsIgnoreCase(title.trim())) {
                    return gender;
                }
            }
        }
        // Reached for a null title and for any text that names no constant; a sent "none" also
        // maps to None, through the loop.
        return Gender.None;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getMailNotification() {
        return mailNotification;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
