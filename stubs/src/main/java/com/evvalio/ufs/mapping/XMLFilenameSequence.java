/*
 * Stand-in for the forms engine's file name sequence: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

import java.util.HashMap;

/**
 * The sequence numbers of written files, counted in memory for each requesting resource from 1.
 */
public class XMLFilenameSequence {
    private static HashMap sequences = new HashMap();

    public static synchronized int incrementSequence(ResourceRequestInterface ri) {
        Integer last = (Integer) sequences.get(ri.getRequestingResourceId());
        int next = last == null ? 1 : last.intValue() + 1;
        sequences.put(ri.getRequestingResourceId(), Integer.valueOf(next));
        return next;
    }
}
