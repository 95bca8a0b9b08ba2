import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.mapping.CustomResourceInterface;
import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableRow;

import java.io.File;

/**
 * The requests the tests hand to the resources, on Example's sample form.
 */
class SampleForm {
    /** An order with two items, as an endpoint answers */
    static final String ANSWER = "<order status='done'><orderNumber>99</orderNumber><customer>Zed</customer>"
            + "<item><code>A1</code><qty>2</qty></item><item><code>B2</code><qty>5</qty></item></order>";

    private static int requests;

    /** A request with a resource id of its own, so that its file sequence starts at 1 */
    static ResourceRequest create(String orderExternalName) {
        return Example.createForm("test" + (++requests), orderExternalName);
    }

    static ResourceRequest create() {
        return create("order");
    }

    static ResourceRequest fileRequest(ResourceRequest ri, File folder, String prefix) {
        ri.setParameter("PROTOCOL_TYPE", "FILE");
        ri.setParameter("PROTOCOL_STRING", folder.getPath() + File.separator);
        ri.setParameter("FILENAME_PREFIX", prefix);
        return ri;
    }

    static ResourceRequest urlRequest(RecordingEndpoint endpoint) {
        ResourceRequest ri = create();
        ri.setParameter("PROTOCOL_TYPE", "URL");
        ri.setParameter("PROTOCOL_STRING", endpoint.url());
        return ri;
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

    /** A WRITE posts the form's values to the URL, and a READ on the same resource gets its answer */
    static void assertWriteThenRead(CustomResourceInterface resource, RecordingEndpoint endpoint) throws Exception {
        ResourceRequest ri = urlRequest(endpoint);
        fill(ri, "16", "Bo", "paid");
        resource.execute(ri, "WRITE");
        assertEquals("POST", endpoint.method);
        assertTrue(endpoint.body, endpoint.body.contains("<customer>Bo</customer>"));
        resource.execute(ri, "READ");
        assertEquals("GET", endpoint.method);
        assertEquals("99", ri.getFieldValue("orderNumber"));
        assertEquals("done", ri.getFieldValue("status"));
    }

    /** A CALL posts the form's values once and reads the reply to that post */
    static void assertCallReadsTheReply(CustomResourceInterface resource, RecordingEndpoint endpoint) throws Exception {
        ResourceRequest ri = urlRequest(endpoint);
        fill(ri, "17", "Cy", "new");
        assertEquals("OK", resource.execute(ri, "CALL"));
        assertEquals("POST", endpoint.method);
        assertTrue(endpoint.body, endpoint.body.contains("<customer>Cy</customer>"));
        assertEquals("Zed", ri.getFieldValue("customer"));
    }

    static void assertFails(String message, CustomResourceInterface resource, ResourceRequest ri, String command) {
        try {
            resource.execute(ri, command);
            fail("expected FormException " + message);
        } catch (FormException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
