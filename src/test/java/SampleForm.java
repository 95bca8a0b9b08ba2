import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableRow;

/**
 * The form the tests hand to the resources: order (unmapped) holding orderNumber (key),
 * customer, status (attribute) and the table item of code (key) and qty.
 */
class SampleForm {
    private static int requests;

    /** A request with a resource id of its own, so that its file sequence starts at 1 */
    static ResourceRequest create(String orderExternalName) {
        ResourceRequest ri = new ResourceRequest("test" + (++requests));
        ri.addField("order", null, orderExternalName, "unmapped");
        ri.addField("orderNumber", "order", "orderNumber", "key");
        ri.addField("customer", "order", "customer", "");
        ri.addField("status", "order", "status", "attribute");
        ri.addField("item", "order", "item", "repeatable");
        ri.addField("code", "item", "code", "key");
        ri.addField("qty", "item", "qty", "");
        return ri;
    }

    static ResourceRequest create() {
        return create("order");
    }

    /** Sets the values of the order's own fields */
    static void fill(ResourceRequest ri, String orderNumber, String customer, String status) throws Exception {
        ri.setFieldValue("orderNumber", orderNumber);
        ri.setFieldValue("customer", customer);
        ri.setFieldValue("status", status);
    }

    /** Adds a row of code and qty with the given change status to the table data */
    static TableRow row(TableData rows, String code, String qty, int status) {
        TableRow row = rows.createNewRow();
        row.addCell("code", code);
        row.addCell("qty", qty);
        row.setRowChangeStatus(status);
        rows.addRow(row);
        return row;
    }
}
