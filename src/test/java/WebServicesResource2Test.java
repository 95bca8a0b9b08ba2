/*
 * Tests WebServicesResource2 against a RecordingEndpoint that answers SampleForm.ANSWER inside a
 * soap-env envelope. The resource takes the parameters URL, REQUEST_ROOT_FIELD,
 * RESPONSE_ROOT_FIELD and FAULT_ROOT_FIELD. CALL must run before fetchTable, which reads rows from
 * the last reply. updateTable may run before or between calls and changes what the next CALL
 * sends. A fault mapped to fields still returns OK, while a fault with no fault root, or a reply
 * that is not an envelope, throws a FormException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableRow;

import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;

public class WebServicesResource2Test {
    /**
     * Uses the soap-env prefix, which the checks on the sent body expect as well.
     */
    private static final String ENVELOPE = "<soap-env:Envelope"
            + " xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/'>"
            + "<soap-env:Body>%s</soap-env:Body></soap-env:Envelope>";

    @Rule
    public RecordingEndpoint endpoint = new RecordingEndpoint(String.format(ENVELOPE, SampleForm.ANSWER));

    /**
     * Points the request at this test's endpoint and fills the order with 15, Ann and new.
     */
    private ResourceRequest request() throws Exception {
        ResourceRequest ri = SampleForm.create();
        ri.setParameter("URL", endpoint.url());
        ri.setParameter("REQUEST_ROOT_FIELD", "order");
        ri.setParameter("RESPONSE_ROOT_FIELD", "order");
        SampleForm.fill(ri, "15", "Ann", "new");
        return ri;
    }

    // S1
    @Test
    public void callPostsAnEnvelopeAndReadsTheResponseRoot() throws Exception {
        ResourceRequest ri = request();
        assertEquals("OK", new WebServicesResource2().execute(ri, "CALL"));
        // endsWith allows any text before the envelope. The envelope itself, with whitespace
        // removed, must match exactly.
        String sent = endpoint.body.replaceAll("\\s", "");
        assertTrue(sent, sent.endsWith("<soap-env:Envelopexmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap-env:Body><orderstatus=\"new\"><orderNumber>15</orderNumber><customer>Ann</customer></order>"
                + "</soap-env:Body></soap-env:Envelope>"));
        assertEquals("99", ri.getFieldValue("orderNumber"));
        assertEquals("Zed", ri.getFieldValue("customer"));
        assertEquals("done", ri.getFieldValue("status"));
    }

    // S2
    @Test
    public void aFaultFillsTheFaultFieldsAndAnythingButAnEnvelopeFails() throws Exception {
        // Fault is a top-level unmapped field with faultcode and faultstring as its children. With
        // FAULT_ROOT_FIELD naming Fault, the fault's values fill those fields and the result is
        // still OK.
        endpoint.answer = String.format(ENVELOPE, "<soap-env:Fault><faultcode>soap-env:Server</faultcode>"
                + "<faultstring>Out of stock</faultstring></soap-env:Fault>");
        ResourceRequest ri = request();
        ri.addField("Fault", null, "Fault", "unmapped");
        ri.addField("faultcode", "Fault", "faultcode", "");
        ri.addField("faultstring", "Fault", "faultstring", "");
        ri.setParameter("FAULT_ROOT_FIELD", "Fault");
        assertEquals("OK", new WebServicesResource2().execute(ri, "CALL"));
        assertEquals("soap-env:Server", ri.getFieldValue("faultcode"));
        assertEquals("Out of stock", ri.getFieldValue("faultstring"));

        // With the same fault reply but no fault root, the CALL throws instead.
        ri.setParameter("FAULT_ROOT_FIELD", null);
        SampleForm.assertFails("no fault field has been configured", new WebServicesResource2(), ri, "CALL");

        // A reply holding the bare order with no envelope is refused, even though the response
        // root matches.
        endpoint.answer = SampleForm.ANSWER;
        SampleForm.assertFails("not a SOAP message", new WebServicesResource2(), request(), "CALL");
    }

    // S3
    @Test
    public void fetchTableReadsTheRowsOfTheLastCall() throws Exception {
        ResourceRequest ri = request();
        WebServicesResource2 resource = new WebServicesResource2();
        // fetchTable fails until a CALL has stored a reply.
        try {
            resource.fetchTable(ri, "item");
            fail("fetchTable before CALL");
        } catch (FormException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("must issue CALL first"));
        }
        // After the CALL, exactly two item rows come back in document order.
        resource.execute(ri, "CALL");
        resource.fetchTable(ri, "item");
        Iterator rows = ri.getTableData("item").getAllRows();
        assertEquals("A1", ((TableRow) rows.next()).getCell("code").getCurrentStringValue());
        assertEquals("5", ((TableRow) rows.next()).getCell("qty").getCurrentStringValue());
        assertFalse(rows.hasNext());

        // The next reply is a fault with no order in it. Once it has been read through the fault
        // root, fetchTable gives an empty table, so rows from the earlier reply are not kept.
        endpoint.answer = String.format(ENVELOPE, "<soap-env:Fault><faultcode>soap-env:Server</faultcode>"
                + "</soap-env:Fault>");
        ri.addField("Fault", null, "Fault", "unmapped");
        ri.setParameter("FAULT_ROOT_FIELD", "Fault");
        resource.execute(ri, "CALL");
        resource.fetchTable(ri, "item");
        assertFalse(ri.getTableData("item").getAllRows().hasNext());
    }

    // S4
    @Test
    public void updateTableBeforeTheFirstCallChangesTheRequest() throws Exception {
        // Two rows of status 3 given to updateTable before any CALL are sent inside order, in
        // table order.
        ResourceRequest ri = request();
        TableData rows = new TableData();
        TableRow first = SampleForm.row(rows, "C3", "2", 3);
        TableRow second = SampleForm.row(rows, "D4", "5", 3);
        ri.setTableData("item", rows);
        WebServicesResource2 resource = new WebServicesResource2();
        resource.updateTable(ri, "item");
        resource.execute(ri, "CALL");
        String sent = endpoint.body.replaceAll("\\s", "");
        assertTrue(sent, sent.contains("<item><code>C3</code><qty>2</qty></item>"
                + "<item><code>D4</code><qty>5</qty></item>"));

        // The same row objects are changed in place. Status 1 with qty 9 rewrites C3, and status 2
        // drops D4. After the second updateTable, C3 with qty 9 is the last child of order and D4
        // is gone.
        first.setRowChangeStatus(1);
        first.getCell("qty").setCurrentValue("9");
        second.setRowChangeStatus(2);
        resource.updateTable(ri, "item");
        resource.execute(ri, "CALL");
        sent = endpoint.body.replaceAll("\\s", "");
        assertTrue(sent, sent.contains("<item><code>C3</code><qty>9</qty></item></order>"));
        assertFalse(sent, sent.contains("D4"));
    }

    /**
     * Builds a one-cell row with status 3, the status these tests use for inserts, and adds it to
     * rows.
     */
    private static TableRow inserted(TableData rows, String cell, String value) {
        TableRow row = rows.createNewRow();
        row.addCell(cell, value);
        row.setRowChangeStatus(3);
        rows.addRow(row);
        return row;
    }

    // S4
    @Test
    public void updateTableChangesTheRowsOfTheCurrentParentRow() throws Exception {
        // Builds a form in which order rows repeat under orders, keyed by number, and item rows
        // repeat under each order, keyed by code. The reply <orders/> only has to be a valid
        // envelope.
        endpoint.answer = String.format(ENVELOPE, "<orders/>");
        ResourceRequest ri = new ResourceRequest("orders");
        ri.addField("orders", null, "orders", "unmapped");
        ri.addField("order", "orders", "order", "repeatable");
        ri.addField("number", "order", "number", "key");
        ri.addField("item", "order", "item", "repeatable");
        ri.addField("code", "item", "code", "key");
        ri.setParameter("URL", endpoint.url());
        ri.setParameter("REQUEST_ROOT_FIELD", "orders");
        ri.setParameter("RESPONSE_ROOT_FIELD", "orders");
        TableData orders = new TableData();
        inserted(orders, "number", "1");
        inserted(orders, "number", "2");
        ri.setTableData("order", orders);
        WebServicesResource2 resource = new WebServicesResource2();
        resource.updateTable(ri, "order");

        // Setting number to 2 selects the second order as the parent row. The inserted item C3
        // therefore lands under order 2, and order 1 stays without items.
        ri.setFieldValue("number", "2");
        TableData items = new TableData();
        TableRow item = inserted(items, "code", "C3");
        ri.setTableData("item", items);
        resource.updateTable(ri, "item");
        resource.execute(ri, "CALL");
        String sent = endpoint.body.replaceAll("\\s", "");
        assertTrue(sent, sent.contains("<order><number>1</number></order><order><number>2</number>"
                + "<item><code>C3</code></item></order>"));

        // Marking the same item as deleted and updating again removes C3 from the next request.
        item.setRowChangeStatus(2);
        resource.updateTable(ri, "item");
        resource.execute(ri, "CALL");
        assertFalse(endpoint.body, endpoint.body.contains("C3"));
    }

    // S5
    @Test
    public void theParametersAndTheirRootFieldsAreRequired() throws Exception {
        // Each case sets one parameter either to null or to invoice, a field the form does not
        // have, and gives the text the FormException must contain.
        String[][] wrong = { { "URL", null, "Parameter URL is required" },
                { "REQUEST_ROOT_FIELD", null, "Parameter REQUEST_ROOT_FIELD is required" },
                { "RESPONSE_ROOT_FIELD", null, "Parameter RESPONSE_ROOT_FIELD is required" },
                { "REQUEST_ROOT_FIELD", "invoice", "invoice specified as request root field, does not exist" },
                { "RESPONSE_ROOT_FIELD", "invoice", "invoice specified as response root field, does not exist" } };
        for (int i = 0; i < wrong.length; i++) {
            ResourceRequest ri = request();
            ri.setParameter(wrong[i][0], wrong[i][1]);
            SampleForm.assertFails(wrong[i][2], new WebServicesResource2(), ri, "CALL");
        }
        // body is still null, so none of the five failing calls reached the endpoint. The checks
        // run before any request is sent.
        assertEquals(null, endpoint.body);
    }
}
