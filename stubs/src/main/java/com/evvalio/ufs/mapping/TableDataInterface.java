/*
 * Stand-in for the forms engine's TableDataInterface: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

import java.util.Iterator;

/**
 * The rows of one table (a repeatable field) as the engine and a resource exchange them.
 */
public interface TableDataInterface {
    TableRow createNewRow();

    void addRow(TableRow row);

    Iterator getAllRows();

    Iterator getChangedRows();

    int getNumberOfChangedRows();
}
