/*
 * Stand-in for the forms engine's table data: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The rows of one table in the order added; a changed row is one whose status is not 0.
 */
public class TableData implements TableDataInterface {
    private ArrayList rows = new ArrayList();

    public TableRow createNewRow() {
        return new TableRow();
    }

    public void addRow(TableRow row) {
        rows.add(row);
    }

    public Iterator getAllRows() {
        return rows.iterator();
    }

    public Iterator getChangedRows() {
        ArrayList changed = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            TableRow row = (TableRow) i.next();
            if (row.getRowChangeStatus() != 0) {
                changed.add(row);
            }
        }
        return changed.iterator();
    }

    public int getNumberOfChangedRows() {
        int count = 0;
        for (Iterator i = getChangedRows(); i.hasNext(); i.next()) {
            count++;
        }
        return count;
    }
}
