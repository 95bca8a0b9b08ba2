/*
 * Stand-in for the forms engine's ResourceRequestInterface: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.kernel.FormSession;
import com.evvalio.ufs.kernel.SystemVariableType;

import java.util.List;

/**
 * The engine's request for one custom resource: the form's fields and their mapping, the
 * resource's parameters, its tables, system variables and the form session.
 */
public interface ResourceRequestInterface {
    String getParameterValue(String name);

    String getParameterValue(String name, boolean flag);

    Object getFieldValue(String name) throws FormException;

    String getFieldValueAsString(String name) throws FormException;

    void setFieldValue(String name, Object value) throws FormException;

    String getFieldExternalName(String name) throws FormException;

    List getChildren(String name) throws FormException;

    int getChildCount(String name) throws FormException;

    String getParent(String name) throws FormException;

    boolean hasParent(String name);

    boolean hasChildren(String name);

    boolean isFieldAttribute(String name);

    boolean isFieldKey(String name);

    boolean isFieldMapped(String name);

    boolean isFieldRepeatable(String name);

    List getTopLevelFieldNames();

    List getAllNonRepeatingDescendants(String name) throws FormException;

    String getFieldNameFromAncestorList(List ancestorList);

    String getRequestingResourceId();

    FormSession getFormSessionContext();

    boolean isDebug();

    void logFormDebug(String message);

    void logFormError(String message);

    TableDataInterface createNewTableData();

    void setTableData(String tableId, TableDataInterface tableData);

    TableDataInterface getTableData(String tableId);

    void setSystemVariable(SystemVariableType type, String value);
}
