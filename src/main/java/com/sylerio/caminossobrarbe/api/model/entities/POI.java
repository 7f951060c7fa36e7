/*
 * Models a point of interest whose translated name, translated description and image list arrive
 * from JSON in nested or array form. The JSON setters copy these into flat string fields marked
 * with TableField, which JSON itself skips. The getLocal methods pick the flat field that matches
 * the language of the JVM default locale. getPoiName and getPoiDescription build on them, falling
 * back to the other two languages when that pick is null or empty.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.annotations.TableField;

import java.util.Arrays;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class POI extends EntityBase {

    /**
     * Column names given to the TableField annotations below. The plain FIELD_NAMES,
     * FIELD_DESCRIPTIONS and FIELD_IMAGES match the JSON property names handled by the setters.
     */
    public static final String FIELD_NAMES = "names";
    public static final String FIELD_NAME_EN = "namesEn";
    public static final String FIELD_NAME_ES = "namesEs";
    public static final String FIELD_NAME_FR = "namesFr";

    public static final String FIELD_DESCRIPTIONS = "descriptions";
    public static final String FIELD_DESCRIPTION_EN = "descriptionsEn";
    public static final String FIELD_DESCRIPTION_ES = "descriptionsEs";
    public static final String FIELD_DESCRIPTION_FR = "descriptionsFr";

    public static final String FIELD_IMAGES = "imageUrls";

    /**
     * Nested translation as received in JSON. It is kept as given, while setJSONNames copies its
     * non-null parts into namesEn, namesEs and namesFr.
     */
    public Translation names;
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_NAME_EN)
    public String namesEn;
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_NAME_ES)
    public String namesEs;
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_NAME_FR)
    public String namesFr;

    public Translation descriptions;
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_DESCRIPTION_EN)
    public String descriptionsEn;
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_DESCRIPTION_ES)
    public String descriptionsEs;
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_DESCRIPTION_FR)
    public String descriptionsFr;

    @TableField(datatype = 2)
    public Integer typeId;

    @TableField(datatype = 7)
    public String url;

    @TableField(datatype = 7)
    public String location;

    /**
     * Comma-and-space separated form of imageUrls, built in setJSONImageUrls. JSON ignores it, and
     * nothing else in this class writes it.
     */
    @JsonIgnore
    @TableField(datatype = 7)
    public String imagesList;
    public String[] imageUrls;

    @TableField(datatype = 7)
    public String geometry;

    @TableField(datatype = 1)
    public Boolean active;

    public POI() {
    }

    /**
     * Static, so it is not overridden: PartnerPOI declares its own, and the result depends on the
     * class named at the call, here "POI".
     */
    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return POI.class.getSimpleName();
    }

    /**
     * Picks the description by the default locale's language code: "en" gives descriptionsEn, "fr"
     * gives descriptionsFr, and every other language, Spanish or not, falls to descriptionsEs. No
     * fallback happens here.
     */
    @JsonIgnore
    public String getLocalDescription() {
        String result = null;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals(Locale.ENGLISH.getLanguage())) {
            result = descriptionsEn;
        } else if (lang.equals(Locale.FRENCH.getLanguage())) {
            result = descriptionsFr;
        } else {
            result = descriptionsEs;
        }
        return result;
    }

    @JsonIgnore
    public String getLocalName() {
        String result;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals(Locale.ENGLISH.getLanguage())) {
            result = namesEn;
        } else if (lang.equals(Locale.FRENCH.getLanguage())) {
            result = namesFr;
        } else {
            result = namesEs;
        }
        return result;
    }

    /**
     * When the locale pick is null or empty, tries the other two languages in a fixed order: under
     * English, Spanish then French; under French, English then Spanish; under any other language,
     * English then French. For example, with a German default locale, an empty descriptionsEs and
     * a descriptionsEn of "Lake", the result is "Lake". If every candidate is null or empty, the
     * original null or empty value is returned.
     */
    @JsonIgnore
    public String getPoiDescription() {
        String localDescription = getLocalDescription();
        if (localDescription == null || localDescription.isEmpty()) {
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals(Locale.ENGLISH.getLanguage())) {
                if (descriptionsEs != null && !descriptionsEs.isEmpty()) {
                    localDescription = descriptionsEs;
                } else if (descriptionsFr != null && !descriptionsFr.isEmpty()) {
                    localDescription = descriptionsFr;
                }
            } else if (lang.equals(Locale.FRENCH.getLanguage())) {
                if (descriptionsEn != null && !descriptionsEn.isEmpty()) {
                    localDescription = descriptionsEn;
                } else if (descriptionsEs != null && !descriptionsEs.isEmpty()) {
                    localDescription = descriptionsEs;
                }
            } else {
                if (descriptionsEn != null && !descriptionsEn.isEmpty()) {
                    localDescription = descriptionsEn;
                } else if (descriptionsFr != null && !descriptionsFr.isEmpty()) {
                    localDescription = descriptionsFr;
                }
            }
        }
        return localDescription;
    }

    /**
     * Same fallback order as getPoiDescription, applied to the three name fields.
     */
    @JsonIgnore
    public String getPoiName() {
        String localName = getLocalName();
        if (localName == null || localName.isEmpty()) {
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals(Locale.ENGLISH.getLanguage())) {
                if (namesEs != null && !namesEs.isEmpty()) {
                    localName = namesEs;
                } else if (namesFr != null && !namesFr.isEmpty()) {
                    localName = namesFr;
                }
            } else if (lang.equals(Locale.FRENCH.getLanguage())) {
                if (namesEn != null && !namesEn.isEmpty()) {
                    localName = namesEn;
                } else if (namesEs != null && !namesEs.isEmpty()) {
                    localName = namesEs;
                }
            } else {
                if (namesEn != null && !namesEn.isEmpty()) {
                    localName = namesEn;
                } else if (namesFr != null && !namesFr.isEmpty()) {
                    localName = namesFr;
                }
            }
        }
        return localName;
    }

    /**
     * Only non-null translations overwrite the flat fields, so a missing language keeps any value
     * already held. A null Translation stores null in names and leaves all three flat fields as
     * they were.
     */
    @JsonSetter("names")
    public void setJSONNames(Translation tNames) {
        names = tNames;
        if (names != null) {
            if (names.en != null) {
                namesEn = names.en;
            }
            if (names.es != null) {
                namesEs = names.es;
            }
            if (names.fr != null) {
                namesFr = names.fr;
            }
        }
    }

    @JsonSetter("descriptions")
    public void setJSONDescriptions(Translation tDescriptions) {
        descriptions = tDescriptions;
        if (descriptions != null) {
            if (descriptions.en != null) {
                descriptionsEn = descriptions.en;
            }
            if (descriptions.es != null) {
                descriptionsEs = descriptions.es;
            }
            if (descriptions.fr != null) {
                descriptionsFr = descriptions.fr;
            }
        }
    }

    /**
     * List.toString renders the elements as "[a, b]", and cutting the first and last character
     * leaves "a, b". For {"x.jpg", "y.jpg"}, imagesList becomes "x.jpg, y.jpg", and an empty array
     * gives an empty string. A null array leaves imagesList unchanged.
     */
    @JsonSetter("imageUrls")
    public void setJSONImageUrls(String[] images) {
        imageUrls = images;
        if (imageUrls != null) {
            String imagesUrlStr = Arrays.asList(imageUrls).toString();
            imagesList = imagesUrlStr.substring(1, imagesUrlStr.length() - 1);
        }
    }

    public enum PoiTypeEnum {MTB, RESTAURANT, GUIDE, HOTEL, MONUMENT, LANDSCAPE, FOUNTAIN, OTHER, PARTNER}
}
