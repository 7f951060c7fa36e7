/*
 * Persisted user comment with author, creation date, body, a moderation status and a denial
 * reason. Status and reason are ignored on the fields, but the setters named "status" and
 * "denialReason" accept them. They are therefore read from incoming JSON and left out of outgoing
 * JSON. The STATUS constants name the expected status values.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.annotations.TableField;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment extends EntityBase {
  public static final String FIELD_USER = "createdBy";
  public static final String FIELD_DATE = "createdDate";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_REASON = "denialReason";
  
  public static final String STATUS_PENDING = "PENDING";
  public static final String STATUS_APPROVED = "APPROVED";
  public static final String STATUS_DENIED = "DENIED";
  
  @JsonProperty(FIELD_USER)
  @TableField(datatype = 7, name = FIELD_USER)
  public String user;

  @JsonProperty(FIELD_DATE)
  @TableField(datatype = 14, name = FIELD_DATE)
  public Date date;
    
  @TableField(datatype = 7)
  public String body;

  /**
   * Stored in the column "status", which is the name the JSON setter also uses.
   */
  @JsonIgnore
  @TableField(datatype = 7, name = FIELD_STATUS)
  public String commentStatus;

  @JsonIgnore
  @TableField(datatype = 7)
  public String denialReason;

  @JsonSetter(FIELD_STATUS)
  public void setCommentStatus(String status) {
    this.commentStatus = status;
  }

  @JsonSetter(FIELD_REASON)
  public void setDenialReason(String reason) {
    this.denialReason = reason;
  }

}
