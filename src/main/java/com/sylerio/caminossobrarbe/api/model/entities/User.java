/*
 * Holds a user's profile, credentials, roles and zone assignments, read from and written to JSON
 * by Jackson and mapped to stored fields through TableField annotations. Roles are kept as one
 * comma-separated string, and every role check matches substrings or regular expressions against
 * it. Zone assignments exist in two forms that are kept in step: the persisted zoneCodeList string
 * and the zoneCodes list. getZoneCodes builds that list lazily, setZoneCodes rewrites both forms,
 * and the single zoneCode is the fallback when no list is stored.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Entity of very basic information of an user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends Operation.Request {

    /**
     * Accepts letters, digits, underscore, apostrophe, dot, at sign and hyphen; because of the
     * star quantifier an empty login also matches.
     */
    public static final String LOGIN_REGEX = "^[_'.@A-Za-z0-9-]*$";

    public static final String FIELD_LOGIN = "login";
    public static final String FIELD_ROLES = "authorities";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_BIKE_BRAND_ID = "bikeBrandId";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_ZONE_CODE = "zoneCode";
    public static final String FIELD_ZONE_CODE_LIST = "zoneCodeList";

    public enum GenderEnum {
        MALE, FEMALE,
    }

    public enum RolesEnum {
        ROLE_USER, ROLE_PREMIUM, ROLE_HUNTER, ROLE_MANAGER, ROLE_ADMIN,
        ROLE_RIBAGORZA_MANAGER, ROLE_PYRENEES_MANAGER, ROLE_SERRABLO_MANAGER,
        ROLE_JACETANIA_MANAGER, ROLE_RIGLOS_MANAGER, ROLE_GUARA_MANAGER,
        ROLE_DESTINATION_MANAGER
    }

    @JsonIgnore
    @TableField(datatype = 2)
    public Integer gender;

    @TableField(datatype = 7)
    public String email;

    @TableField(datatype = 7)
    public String password;

    @TableField(datatype = 7, name = FIELD_LOGIN)
    public String login;

    @TableField(datatype = 7)
    public String lastName;

    @TableField(datatype = 7)
    public String firstName;

    @TableField(datatype = 7)
    public String phoneNumber;

    @TableField(datatype = 14)
    public Date birthDate;

    @TableField(datatype = 7)
    public String country;

    @TableField(datatype = 7)
    public String ccaa;

    @TableField(datatype = 2, name = FIELD_BIKE_BRAND_ID)
    public Integer bikeBrandId;

    @TableField(datatype = 1)
    public Boolean eBike;

    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_TOKEN)
    public String token;

    /**
     * Comma-joined role names, filled from the JSON authorities list by setUserRoles, e.g.
     * "ROLE_USER,ROLE_ADMIN"; all is* checks read this string.
     */
    @JsonIgnore
    @TableField(datatype = 7)
    public String roles;

    /**
     * setZoneCode turns null into NO_VALUE (-1), so this holds -1 rather than null when no zone is
     * set.
     */
    @JsonIgnore
    @TableField(datatype = 2, name = FIELD_ZONE_CODE)
    public Integer zoneCode = Zone.NO_VALUE;

    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_ZONE_CODE_LIST)
    public String zoneCodeList = null;

    /**
     * Parsed cache of zoneCodeList; it is not persisted and is only rebuilt by getZoneCodes while
     * it is null.
     */
    @JsonIgnore
    public List<Integer> zoneCodes = null;

    /**
     * Get the entity name.
     *
     * @return Entity name
     */
    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return User.class.getSimpleName();
    }

    @JsonGetter(FIELD_BIKE_BRAND_ID)
    public Integer getBikeBrandId() {
        return bikeBrandId;
    }

    @JsonGetter(FIELD_GENDER)
    public Integer getGender() {
        return gender;
    }

    /**
     * Returns the ZoneEnum ordinal for the first per-zone manager role in the roles string, or
     * null when there is none or its zone name has no matching enum constant.
     */
    public Integer getZoneByManagerRole() {
        Integer result = null;
        if (isZoneManager()) {
            String[] roles = this.roles.split(",");

            String found = null;
            for (String role : roles) {
                // Each element is a single role here, so the optional comma groups in the pattern
                // match nothing and the whole role must be one of the listed manager roles.
                if (role.matches("(.*,)*ROLE_(RIBAGORZA|PYRENEES|SERRABLO|" +
                        "JACETANIA|RIGLOS|GUARA)_MANAGER(,.*)*")) {
                    found = role;
                    break;
                }
            }
            if (found != null) {
                // The Pyrenees role name has no ZONA_PYRENEES constant, so it is mapped by hand to
                // ZONA_PYRENEES2VALLES.
                if (found.equalsIgnoreCase(RolesEnum.ROLE_PYRENEES_MANAGER.name())) {
                    result = Zone.ZoneEnum.ZONA_PYRENEES2VALLES.ordinal();
                } else {
                    try {
                        // The second underscore-separated token is the zone name, e.g.
                        // "ROLE_GUARA_MANAGER" gives "GUARA", which resolves to ZONA_GUARA,
                        // ordinal 4.
                        String zoneUserId = found.split("_")[1];
                        Zone.ZoneEnum zone = Zone.ZoneEnum.valueOf("ZONA_" +
                                found.split("_")[1]);
                        result = zone.ordinal();
                    } catch (Exception e) {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    @JsonIgnore
    public Integer getZoneCode() {
        return zoneCode;
    }

    /**
     * Parses zoneCodeList once into zoneCodes, e.g. "4, 9" gives [4, 9]. A non-numeric entry
     * throws NumberFormatException. With no list it falls back to a one-element list of zoneCode,
     * which is [-1] when no zone was set.
     */
    public List<Integer> getZoneCodes() {
        if (zoneCodes == null) {
            if (zoneCodeList != null && !zoneCodeList.isEmpty()) {
                zoneCodes = new ArrayList<>();
                for (String zoneCodeStr : zoneCodeList.split(",")) {
                    zoneCodes.add(Integer.parseInt(zoneCodeStr.trim()));
                }
            } else if (zoneCode != null) {
                zoneCodes = new ArrayList<Integer>();
                zoneCodes.add(zoneCode);
            }
        }
        return zoneCodes;
    }

    /**
     * Matches lowercase role names anywhere in the roles string. The first branch that matches
     * wins, and Ribagorza covers two zones (ordinals 9 and 14). Roles for other zones get null.
     */
    public Integer[] getZoneManagerCodes() {
        Integer[] result = null;
        if (roles != null) {
            String roleName = roles.toLowerCase();
            if (roleName.matches(".*_ribagorza_.*")) {
                result = new Integer[]{
                        Zone.ZoneEnum.ZONA_RIBAGORZA.ordinal(),
                        Zone.ZoneEnum.ZONA_RIBAGORZA_2.ordinal()
                };
            } else if (roleName.matches(".*_guara_.*")) {
                result = new Integer[]{Zone.ZoneEnum.ZONA_GUARA.ordinal()};
            } else if (roleName.matches(".*_pyrenees_.*")) {
                result = new Integer[]{Zone.ZoneEnum.ZONA_PYRENEES2VALLES.ordinal()};
            }
        }
        return result;
    }

    public boolean isAdmin() {
        // A plain substring test, so the role name may appear at any position in the comma-joined
        // string.
        return (roles != null) && roles.contains(RolesEnum.ROLE_ADMIN.name());
    }

    /**
     * The regex lets per-zone manager roles count as destination managers too.
     */
    public boolean isDestinationManager() {
        return (roles != null) && (roles.contains(RolesEnum.ROLE_DESTINATION_MANAGER.name()) ||
                roles.matches("(.*,)*ROLE_(RIBAGORZA|PYRENEES|SERRABLO|" +
                        "JACETANIA|RIGLOS|GUARA)_MANAGER(,.*)*"));
    }

    public boolean isEventCreator() {
        // ROLE_USER is required in every case; any of the other roles on its own is not enough.
        return isUser() && (isPremium() || isManager() || isDestinationManager() || isAdmin());
    }

    public boolean isEventManager() {
        return isUser() && (isManager() || isDestinationManager() || isAdmin());
    }

    public boolean isHunter() {
        return (roles != null) && roles.contains(RolesEnum.ROLE_HUNTER.name());
    }

    public boolean isHuntingEventCreator() {
        return isUser() && (isHunter() || isManager() || isAdmin());
    }

    public boolean isManager() {
        return (roles != null) && roles.contains(RolesEnum.ROLE_MANAGER.name());
    }

    public boolean isPremium() {
        return (roles != null) && roles.contains(RolesEnum.ROLE_PREMIUM.name());
    }

    public boolean isUser() {
        return (roles != null) && roles.contains(RolesEnum.ROLE_USER.name());
    }

    public boolean isZoneIndexManager(Integer zoneCode) {
        // Called for its side effect: it fills the zoneCodes cache before the field is read below.
        getZoneCodes();
        return (zoneCode != null) && (zoneCodes != null) && zoneCodes.contains(zoneCode);
    }

    public boolean isZoneManager() {
        return (roles != null) && roles.matches("(.*,)*ROLE_(RIBAGORZA|PYRENEES|" +
                    "SERRABLO|JACETANIA|RIGLOS|GUARA)_MANAGER(,.*)*");
    }

    @JsonSetter(FIELD_BIKE_BRAND_ID)
    public void setBikeBrandId(Integer bikeBrandId) {
        // A null brand id is stored as -1.
        this.bikeBrandId = (bikeBrandId != null) ? bikeBrandId : -1;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    /**
     * Converts "MALE" to 0 and "FEMALE" to 1 (their enum ordinals). Any other text, including null
     * or lowercase names, becomes -1.
     */
    @JsonSetter(FIELD_GENDER)
    public void setGenderByKey(String gender) {
        int value;
        if (GenderEnum.MALE.toString().equals(gender)) {
            value = GenderEnum.MALE.ordinal();
        } else if (GenderEnum.FEMALE.toString().equals(gender)) {
            value = GenderEnum.FEMALE.ordinal();
        } else {
            value = -1;
        }
        this.gender = value;
    }

    @JsonSetter(FIELD_ROLES)
    public void setUserRoles(List<String> roles) {
        // Joins the list with commas, e.g. ["ROLE_USER", "ROLE_HUNTER"] gives
        // "ROLE_USER,ROLE_HUNTER"; an empty list gives "".
        this.roles = "";
        for (String role : roles) {
            if (!this.roles.isEmpty()) {
                this.roles += ",";
            }
            this.roles += role;
        }
    }

    @JsonIgnore
    public void setZoneCode(Integer zoneCode) {
        this.zoneCode = (zoneCode != null) ? zoneCode : Zone.NO_VALUE;
    }

    public void setZoneCodes(List<Integer> zoneCodes) {
        // Clears the single zone (sets it to NO_VALUE) so that it no longer acts as the fallback
        // in getZoneCodes.
        setZoneCode(null);
        this.zoneCodes = zoneCodes;
        // List.toString with the brackets removed gives "4, 9" for [4, 9], which getZoneCodes can
        // parse back. An empty list clears both forms. A null list leaves zoneCodeList as it was,
        // so the next getZoneCodes call parses the old value again.
        if (zoneCodes != null) {
            if (!zoneCodes.isEmpty()) {
                this.zoneCodeList = this.zoneCodes.
                        toString().replace("[","").replace("]", "");
            } else {
                this.zoneCodeList = null;
                this.zoneCodes = null;
            }
        }
    }

    /**
     * Copies the profile fields and the roles from the given user. Login, password, token and zone
     * fields keep their current values.
     */
    public void update(User user) {
        this.email = user.email;
        this.gender = user.gender;
        this.birthDate = user.birthDate;
        this.country = user.country;
        this.ccaa = user.ccaa;
        this.firstName = user.firstName;
        this.lastName = user.lastName;
        this.phoneNumber = user.phoneNumber;
        this.bikeBrandId = user.bikeBrandId;
        this.eBike = user.eBike;
        this.roles = user.roles;
    }

}
