/*
 * Drives WebServicesCustomResource's CALL against a RecordingEndpoint whose default answer is
 * SampleForm.ANSWER wrapped in a SOAP envelope. Each test builds its request through request,
 * changes one parameter or the endpoint's reply, and then checks what was sent and which form
 * fields the reply filled. The results checked are OK on success, SOAP_FAULT on a fault, an
 * unexpected body or a connection error, and the HTTP status as text when no response root is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableRow;

import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;

public class WebServicesCustomResourceTest {
    /**
     * The %s takes the body content. The soap prefix is bound to the SOAP 1.1 envelope namespace.
     */
    private static final String ENVELOPE = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
            + "<soap:Body>%s</soap:Body></soap:Envelope>";

    /**
     * JUnit makes a new test instance for each test, so every test starts with its own endpoint at
     * status 200 with the default answer.
     */
    @Rule
    public RecordingEndpoint endpoint = new RecordingEndpoint(String.format(ENVELOPE, SampleForm.ANSWER));

    /**
     * The three fault fields are top-level fields with no parent, which the fault tests expect to
     * be filled. The order is filled with 15, Ann and new, the values the body checks look for.
     * The URL is an argument so that W5 can pass the address of a stopped endpoint.
     */
    private ResourceRequest request(String url) throws Exception {
        ResourceRequest ri = SampleForm.create();
        ri.addField("faultcode", null, "faultcode", "");
        ri.addField("faultstring", null, "faultstring", "");
        ri.addField("Fault", null, "Fault", "");
        ri.setParameter("Target URL", url);
        ri.setParameter("Request Root Field", "order");
        ri.setParameter("Response Root Field", "order");
        ri.setParameter("SOAP Fault root field", "Fault");
        SampleForm.fill(ri, "15", "Ann", "new");
        return ri;
    }

    // W1
    @Test
    public void callSendsAnEnvelopeAndReadsTheResponse() throws Exception {
        ResourceRequest ri = request(endpoint.url());
        ri.setParameter("SOAP Action", "urn:place");
        // A customer name with a non-ASCII letter checks that the body is sent as UTF-8, as the
        // Content-Type declares.
        ri.setFieldValue("customer", "Zo\u00eb");
        assertEquals("OK", new WebServicesCustomResource().execute(ri, "CALL"));

        assertEquals("text/xml; charset=utf-8", endpoint.contentType);
        assertEquals("urn:place", endpoint.soapAction);
        // Whitespace is removed before comparing, which joins the element name to its attribute,
        // as in orderstatus. Only the three order fields are sent, not the fault fields.
        String sent = endpoint.body.replaceAll("\\s", "");
        assertTrue(sent, sent.matches("<soap:Envelopexmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><orderstatus=\"new\"><orderNumber>15</orderNumber><customer>Zo\u00eb</customer></order>"
                + "</soap:Body></soap:Envelope>"));
        // The reply's 99, Zed and done replace the 15, Ann and new that were sent.
        assertEquals("99", ri.getFieldValue("orderNumber"));
        assertEquals("Zed", ri.getFieldValue("customer"));
        assertEquals("done", ri.getFieldValue("status"));
    }

    // W2
    @Test
    public void aCookieOfTheEndpointIsSentBack() throws Exception {
        // The endpoint sends Set-Cookie id=42; Path=/ with each reply. After the first CALL the
        // form session keeps only the name=value part, id=42. The second CALL on the same request
        // sends that value back in the Cookie header.
        endpoint.setCookie = "id=42; Path=/";
        ResourceRequest ri = request(endpoint.url());
        WebServicesCustomResource resource = new WebServicesCustomResource();
        resource.execute(ri, "CALL");
        assertEquals("id=42", ri.getFormSessionContext().getAttribute("Cookie"));
        resource.execute(ri, "CALL");
        assertEquals("id=42", endpoint.cookie);
    }

    // W3
    @Test
    public void withoutAResponseRootTheHttpStatusIsTheResult() throws Exception {
        ResourceRequest ri = request(endpoint.url());
        // With no response root, the reply is not mapped and the result is the status code as
        // text, here 200.
        ri.setParameter("Response Root Field", null);
        assertEquals("200", new WebServicesCustomResource().execute(ri, "CALL"));
    }

    // W4
    @Test
    public void aSoapFaultOfTheEndpointFillsTheFaultFields() throws Exception {
        // A status of 500 with a soap:Fault body gives SOAP_FAULT and fills faultcode and
        // faultstring from the fault. Status 500 stays set for the later calls in this test.
        endpoint.status = 500;
        endpoint.answer = String.format(ENVELOPE, "<soap:Fault><faultcode>soap:Server</faultcode>"
                + "<faultstring>Out of stock</faultstring></soap:Fault>");
        ResourceRequest ri = request(endpoint.url());
        assertEquals("SOAP_FAULT", new WebServicesCustomResource().execute(ri, "CALL"));
        assertEquals("soap:Server", ri.getFieldValue("faultcode"));
        assertEquals("Out of stock", ri.getFieldValue("faultstring"));

        // Even without the fault root parameter, the fault text still reaches faultstring.
        ResourceRequest withoutFaultRoot = request(endpoint.url());
        withoutFaultRoot.setParameter("SOAP Fault root field", null);
        assertEquals("SOAP_FAULT", new WebServicesCustomResource().execute(withoutFaultRoot, "CALL"));
        assertEquals("Out of stock", withoutFaultRoot.getFieldValue("faultstring"));

        // A body of <invoice/> sent with status 500 is also reported as SOAP_FAULT.
        endpoint.answer = String.format(ENVELOPE, "<invoice/>");
        assertEquals("SOAP_FAULT", new WebServicesCustomResource().execute(request(endpoint.url()), "CALL"));
    }

    // W5
    @Test
    public void aConnectionErrorIsAClientFault() throws Exception {
        // The URL is taken before the server stops, so the request goes to a port that no longer
        // listens. The refused connection becomes a soap:Client fault, and faultstring carries the
        // error text.
        String url = endpoint.url();
        endpoint.server.stop(0);
        ResourceRequest ri = request(url);
        assertEquals("SOAP_FAULT", new WebServicesCustomResource().execute(ri, "CALL"));
        assertEquals("soap:Client", ri.getFieldValue("faultcode"));
        assertTrue((String) ri.getFieldValue("faultstring"),
                ((String) ri.getFieldValue("faultstring")).contains("Connection refused"));
    }

    // W6
    @Test
    public void anEscapedResponseIsDecoded() throws Exception {
        // Escapes the <, > and ' in ANSWER, so <code>A1</code> arrives as
        // &lt;code&gt;A1&lt;/code&gt; inside the body. ANSWER holds no &, so nothing else needs
        // escaping. With XML Encoded set to Yes, the order is turned back into markup and mapped.
        endpoint.answer = String.format(ENVELOPE,
                SampleForm.ANSWER.replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;"));
        ResourceRequest ri = request(endpoint.url());
        ri.setParameter("XML Encoded", "Yes");
        assertEquals("OK", new WebServicesCustomResource().execute(ri, "CALL"));
        assertEquals("99", ri.getFieldValue("orderNumber"));
        assertEquals("done", ri.getFieldValue("status"));
    }

    // W7
    @Test
    public void tablesAreFetchedFromTheResponseAndSentInTheNextRequest() throws Exception {
        ResourceRequest ri = request(endpoint.url());
        WebServicesCustomResource resource = new WebServicesCustomResource();
        resource.execute(ri, "CALL");
        // fetchTable reads the item rows of the last CALL's reply: A1 with qty 2, then B2 with qty
        // 5.
        resource.fetchTable(ri, "item");
        Iterator rows = ri.getTableData("item").getAllRows();
        assertEquals("A1", ((TableRow) rows.next()).getCell("code").getCurrentStringValue());
        assertEquals("5", ((TableRow) rows.next()).getCell("qty").getCurrentStringValue());

        // A table holding one row of change status 3 is given to updateTable. The next CALL sends
        // C3 as the last item before </order>.
        TableData inserted = new TableData();
        SampleForm.row(inserted, "C3", "7", 3);
        ri.setTableData("item", inserted);
        resource.updateTable(ri, "item");
        resource.execute(ri, "CALL");
        String sent = endpoint.body.replaceAll("\\s", "");
        assertTrue(sent, sent.contains("<item><code>C3</code><qty>7</qty></item></order>"));
    }

    // W8
    @Test
    public void theTargetUrlAndRequestRootAreRequired() throws Exception {
        String[] required = { "Target URL", "Request Root Field" };
        // Each required parameter is cleared in turn on a fresh request. The error must contain
        // the parameter's name, preceded by a space and followed by is required.
        for (int i = 0; i < required.length; i++) {
            ResourceRequest ri = request(endpoint.url());
            ri.setParameter(required[i], null);
            SampleForm.assertFails(" Parameter " + required[i] + " is required", new WebServicesCustomResource(), ri,
                    "CALL");
        }
    }
}
