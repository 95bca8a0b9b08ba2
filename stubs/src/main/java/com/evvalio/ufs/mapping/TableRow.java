/*
 * Stand-in for the forms engine's TableRow: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

import java.util.HashMap;

/**
 * One row of a table: its cells by field name, its change status (0 unchanged, 1 updated,
 * 2 deleted, 3 inserted) and an object that the resource keeps with the row.
 */
public class TableRow {
    private HashMap cells = new HashMap();
    private int rowChangeStatus;
    private Object object;

    /** Adds a cell whose original and current value are both the given value */
    public void addCell(String name, String value) {
        cells.put(name, new TableCell(value));
    }

    public TableCell getCell(String name) {
        return (TableCell) cells.get(name);
    }

    public int getRowChangeStatus() {
        return rowChangeStatus;
    }

    public void setRowChangeStatus(int rowChangeStatus) {
        this.rowChangeStatus = rowChangeStatus;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
