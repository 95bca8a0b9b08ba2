/*
 * Stand-in for the forms engine's part in running a custom resource: the engine is not to be
 * had here.
 *
 * Usage: Example <ResourceClass> <COMMAND> [name=value ...]
 */
import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.kernel.SystemVariableType;
import com.evvalio.ufs.mapping.CustomResourceInterface;
import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableDataInterface;
import com.evvalio.ufs.mapping.TableRow;

import java.util.Iterator;

/**
 * Loads a resource by class name and runs one command on a sample form: order (an unmapped
 * container) holding orderNumber (key), customer, status (attribute) and the table item
 * (repeatable) of code (key) and qty. Each name=value is a parameter when the resource lists
 * the name, item=A1:2,B2:5 gives inserted item rows (code:qty), and anything else is a field.
 */
public class Example {
    /** The sample form, with the given external name for order */
    public static ResourceRequest createForm(String resourceId, String orderExternalName) {
        ResourceRequest ri = new ResourceRequest(resourceId);
        ri.addField("order", null, orderExternalName, "unmapped");
        ri.addField("orderNumber", "order", "orderNumber", "key");
        ri.addField("customer", "order", "customer", "");
        ri.addField("status", "order", "status", "attribute");
        ri.addField("item", "order", "item", "repeatable");
        ri.addField("code", "item", "code", "key");
        ri.addField("qty", "item", "qty", "");
        return ri;
    }

    public static void main(String[] args) throws Exception {
        CustomResourceInterface resource = (CustomResourceInterface) Class.forName(args[0]).newInstance();
        ResourceRequest ri = createForm(args[0], "order");
        try {
            TableData rows = null;
            for (int i = 2; i < args.length; i++) {
                String name = args[i].substring(0, args[i].indexOf('='));
                String value = args[i].substring(args[i].indexOf('=') + 1);
                if (resource.getParameterNames().contains(name)) {
                    ri.setParameter(name, value);
                } else if (name.equals("item")) {
                    rows = new TableData();
                    String[] codeQtys = value.split(",");
                    for (int r = 0; r < codeQtys.length; r++) {
                        TableRow row = rows.createNewRow();
                        row.addCell("code", codeQtys[r].split(":")[0]);
                        row.addCell("qty", codeQtys[r].split(":")[1]);
                        row.setRowChangeStatus(3);
                        rows.addRow(row);
                    }
                } else {
                    ri.setFieldValue(name, value);
                }
            }
            if (rows != null) {
                ri.setTableData("item", rows);
                resource.updateTable(ri, "item");
            }
            String result = resource.execute(ri, args[1]);
            if (args[1].equals("READ") || args[1].equals("CALL")) {
                resource.fetchTable(ri, "item");
            }
            System.out.println("result: " + result);
            System.out.println("orderNumber: " + ri.getFieldValue("orderNumber"));
            System.out.println("customer: " + ri.getFieldValue("customer"));
            System.out.println("status: " + ri.getFieldValue("status"));
            TableDataInterface items = ri.getTableData("item");
            if (items != null) {
                for (Iterator i = items.getAllRows(); i.hasNext();) {
                    TableRow row = (TableRow) i.next();
                    System.out.println("item: code=" + row.getCell("code").getCurrentStringValue() + " qty="
                            + row.getCell("qty").getCurrentStringValue());
                }
            }
            if (ri.getSystemVariable(SystemVariableType.$FILE_NAME) != null) {
                System.out.println("$FILE_NAME: " + ri.getSystemVariable(SystemVariableType.$FILE_NAME));
            }
        } catch (FormException e) {
            System.out.println("FormException: " + e.getMessage());
            System.exit(1);
        }
    }
}
