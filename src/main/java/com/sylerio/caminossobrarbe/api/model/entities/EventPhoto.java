/*
 * Photo linked to an event: extends Picture with an event id column and a user name column, and
 * the user name is kept out of JSON.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.rennera.ada.annotations.TableField;

public class EventPhoto extends Picture {

    public static final String FIELD_EVENT_ID = "eventId";
    public static final String FIELD_USER = "userName";

    @TableField(datatype = 3, name = FIELD_EVENT_ID)
    public Long eventId;

    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_USER)
    public String userName;
}
