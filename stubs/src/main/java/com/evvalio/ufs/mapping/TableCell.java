/*
 * Stand-in for the forms engine's TableCell: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

/**
 * One cell of a table row: the value it was loaded with and the value it holds now.
 */
public class TableCell {
    private String originalValue;
    private String currentValue;

    public TableCell(String value) {
        originalValue = value;
        currentValue = value;
    }

    public String getCurrentStringValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public String getOriginalStringValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public boolean valueHasChanged() {
        return currentValue == null ? originalValue != null : !currentValue.equals(originalValue);
    }
}
