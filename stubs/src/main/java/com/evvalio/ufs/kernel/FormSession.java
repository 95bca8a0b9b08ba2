/*
 * Stand-in for the forms engine's FormSession: the engine is not to be had here.
 */
package com.evvalio.ufs.kernel;

import java.util.HashMap;

/**
 * The attributes kept for one form session across the commands of that form.
 */
public class FormSession {
    private HashMap attributes = new HashMap();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
