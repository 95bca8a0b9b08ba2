/*
 * Stand-in for the forms engine's request object: the engine is not to be had here. The host
 * (a test or Example) builds the form with addField and setParameter, then hands the request
 * to a custom resource.
 */
package com.evvalio.ufs.mapping;

import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.kernel.FormSession;
import com.evvalio.ufs.kernel.SystemVariableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The engine's request for one resource: a form of fields in a tree, each with an external
 * (XML) name, the resource's parameters, its tables, system variables and one form session.
 */
public class ResourceRequest implements ResourceRequestInterface {
    private String resourceId;
    private LinkedHashMap fields = new LinkedHashMap();
    private ArrayList topLevelFieldNames = new ArrayList();
    private HashMap parameters = new HashMap();
    private HashMap tables = new HashMap();
    private HashMap systemVariables = new HashMap();
    private FormSession session = new FormSession();
    private boolean debug;

    /** One field of the form and its mapping */
    private static class Field {
        String parent;
        String externalName;
        boolean attribute;
        boolean key;
        boolean repeatable;
        boolean mapped;
        Object value;
        ArrayList children = new ArrayList();
    }

    public ResourceRequest(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Adds a field below parent (null for a top-level field). flags is a comma list of
     * attribute, key, repeatable and unmapped, or empty for none.
     */
    public void addField(String name, String parent, String externalName, String flags) {
        Field field = new Field();
        field.parent = parent;
        field.externalName = externalName;
        List flagList = java.util.Arrays.asList(flags.split("\\s*,\\s*"));
        field.attribute = flagList.contains("attribute");
        field.key = flagList.contains("key");
        field.repeatable = flagList.contains("repeatable");
        field.mapped = !flagList.contains("unmapped");
        if (parent == null) {
            topLevelFieldNames.add(name);
        } else {
            ((Field) fields.get(parent)).children.add(name);
        }
        fields.put(name, field);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getSystemVariable(SystemVariableType type) {
        return (String) systemVariables.get(type);
    }

    private Field field(String name) throws FormException {
        Field field = (Field) fields.get(name);
        if (field == null) {
            throw new FormException("Field " + name + " does not exist in the form");
        }
        return field;
    }

    public String getParameterValue(String name) {
        return (String) parameters.get(name);
    }

    /** The flag is passed as true by every caller; the stand-in returns the value as set. */
    public String getParameterValue(String name, boolean flag) {
        return getParameterValue(name);
    }

    public Object getFieldValue(String name) throws FormException {
        return field(name).value;
    }

    public String getFieldValueAsString(String name) throws FormException {
        Object value = field(name).value;
        return value == null ? null : value.toString();
    }

    public void setFieldValue(String name, Object value) throws FormException {
        field(name).value = value;
    }

    public String getFieldExternalName(String name) throws FormException {
        return field(name).externalName;
    }

    public List getChildren(String name) throws FormException {
        return new ArrayList(field(name).children);
    }

    public int getChildCount(String name) throws FormException {
        return field(name).children.size();
    }

    public String getParent(String name) throws FormException {
        return field(name).parent;
    }

    public boolean hasParent(String name) {
        return fields.containsKey(name) && ((Field) fields.get(name)).parent != null;
    }

    public boolean hasChildren(String name) {
        return fields.containsKey(name) && !((Field) fields.get(name)).children.isEmpty();
    }

    public boolean isFieldAttribute(String name) {
        return fields.containsKey(name) && ((Field) fields.get(name)).attribute;
    }

    public boolean isFieldKey(String name) {
        return fields.containsKey(name) && ((Field) fields.get(name)).key;
    }

    public boolean isFieldMapped(String name) {
        return fields.containsKey(name) && ((Field) fields.get(name)).mapped;
    }

    public boolean isFieldRepeatable(String name) {
        return fields.containsKey(name) && ((Field) fields.get(name)).repeatable;
    }

    public List getTopLevelFieldNames() {
        return new ArrayList(topLevelFieldNames);
    }

    /** The field's descendants depth first, neither listing nor entering repeatable ones */
    public List getAllNonRepeatingDescendants(String name) throws FormException {
        List result = new ArrayList();
        for (Object child : field(name).children) {
            if (!isFieldRepeatable((String) child)) {
                result.add(child);
                result.addAll(getAllNonRepeatingDescendants((String) child));
            }
        }
        return result;
    }

    /**
     * The field whose external name is the first name of the list, whose parent's is the
     * second, and so on up to a field without parent; names above that are not compared.
     */
    public String getFieldNameFromAncestorList(List ancestorList) {
        for (Object name : fields.keySet()) {
            String candidate = (String) name;
            int index = 0;
            while (candidate != null && index < ancestorList.size()
                    && ((Field) fields.get(candidate)).externalName.equals(ancestorList.get(index))) {
                candidate = ((Field) fields.get(candidate)).parent;
                index++;
            }
            if (candidate == null && index > 0) {
                return (String) name;
            }
        }
        return null;
    }

    public String getRequestingResourceId() {
        return resourceId;
    }

    public FormSession getFormSessionContext() {
        return session;
    }

    public boolean isDebug() {
        return debug;
    }

    public void logFormDebug(String message) {
        System.out.println(message);
    }

    public void logFormError(String message) {
        System.err.println(message);
    }

    public TableDataInterface createNewTableData() {
        return new TableData();
    }

    public void setTableData(String tableId, TableDataInterface tableData) {
        tables.put(tableId, tableData);
    }

    public TableDataInterface getTableData(String tableId) {
        return (TableDataInterface) tables.get(tableId);
    }

    public void setSystemVariable(SystemVariableType type, String value) {
        systemVariables.put(type, value);
    }
}
