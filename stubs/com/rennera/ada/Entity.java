// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada;

import com.rennera.ada.validators.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of stored objects. The state is kept in non-public transient fields, so JSON mappers of
 * subclasses don't see it. Status: 0 unchanged, 1 new (default), 2 modified, 3 deleted.
 */
public class Entity {
    static final int STATUS_NOTHING = 0;
    static final int STATUS_NEW = 1;
    static final int STATUS_UPDATED = 2;
    static final int STATUS_DELETED = 3;

    transient Long adaId;
    transient int adaStatus = STATUS_NEW;
    transient Entity adaParent;
    transient final List<ValidationResult> adaValidation = new ArrayList<>();

    public Entity() {
    }

    /** Internal primary key (column "ID"); null until the entity is stored. */
    public Long getID() {
        return adaId;
    }

    /** Owner entity when this one is stored as a nested field of another; otherwise null. */
    public Entity getParent() {
        return adaParent;
    }

    public int getStatus() {
        return adaStatus;
    }

    public void setStatus(Integer status) {
        adaStatus = (status != null) ? status : STATUS_NOTHING;
    }

    /** Results of the last validation (filled when a save finds required fields missing). */
    public List<ValidationResult> getValidationResult() {
        return adaValidation;
    }

    public String getValidationResultString() {
        StringBuilder sb = new StringBuilder();
        for (ValidationResult r : adaValidation) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(r);
        }
        return sb.toString();
    }
}
