// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada;

/** Entity base used by the app's REST requests and responses; it can be stored like any Entity. */
public class CEntity extends Entity {
    public CEntity() {
        super();
    }
}
