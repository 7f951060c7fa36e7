/*
 * Table row holding a lastModified number and a user for one entity name; the column names are
 * exposed as FIELD_* constants, and lastModified, being a primitive long, defaults to 0.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

public class LastModified extends Entity {

    public static final String FIELD_ENTITY_NAME = "entity";
    public static final String FIELD_LAST_MODIFIED = "lastModified";
    public static final String FIELD_USER = "user";

    @TableField(datatype = 7, name = FIELD_ENTITY_NAME)
    public String entityName;

    @TableField(datatype = 3, name = FIELD_LAST_MODIFIED)
    public long lastModified;

    @TableField(datatype = 7, name = FIELD_USER)
    public String user;
}
