/*
 * Tests the CALL command of the XML request/response resource against a local endpoint. Each test
 * builds a sample order form that points at the endpoint and sets the endpoint's canned answer. It
 * then runs CALL and checks what the endpoint received and which values the form holds afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.ufs.mapping.ResourceRequest;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;

public class XMLRequestResponseCustomResourceTest {
    @Rule
    public RecordingEndpoint endpoint = new RecordingEndpoint("");

    /**
     * Sets all five parameters, so a test can override or null out any one of them.
     */
    private ResourceRequest request(String orderExternalName, String method) throws Exception {
        ResourceRequest ri = SampleForm.create(orderExternalName);
        ri.setParameter("Target URL", endpoint.url());
        ri.setParameter("Request Root Field", "order");
        ri.setParameter("Response Root Field", "order");
        ri.setParameter("Http Method", method);
        ri.setParameter("Parameter Name", "xml");
        // These values are the ones expected in the sent document: orderNumber 15, customer Ann
        // and status attribute new.
        SampleForm.fill(ri, "15", "Ann", "new");
        return ri;
    }

    // R1
    @Test
    public void callSendsTheDocumentInTheQueryWithTheConfiguredMethodOrInTheBody() throws Exception {
        // The answer is stored URL-encoded, yet the form is expected to end with the decoded
        // values 99, Zed and done.
        endpoint.answer = URLEncoder.encode("<order status='done'><orderNumber>99</orderNumber>"
                + "<customer>Zed</customer></order>", "UTF-8");
        String[] methods = { "GET", "POST" };
        for (int i = 0; i < methods.length; i++) {
            ResourceRequest ri = request("order", methods[i]);
            assertEquals("OK", new XMLRequestResponseCustomResource().execute(ri, "CALL"));
            assertEquals(methods[i], endpoint.method);
            assertTrue(endpoint.query, endpoint.query.startsWith("xml="));
            // substring(4) drops "xml=", the configured Parameter Name plus '='. Stripping
            // whitespace makes the check ignore any indentation in the sent XML.
            String sent = URLDecoder.decode(endpoint.query.substring(4), "UTF-8").replaceAll("\\s", "");
            assertEquals("<orderstatus=\"new\"><orderNumber>15</orderNumber><customer>Ann</customer></order>", sent);
            assertEquals("99", ri.getFieldValue("orderNumber"));
            assertEquals("Zed", ri.getFieldValue("customer"));
            assertEquals("done", ri.getFieldValue("status"));
        }

        ResourceRequest body = request("order", "POST");
        // With no Parameter Name, the document must travel in the POST body and no query may be
        // sent.
        body.setParameter("Parameter Name", null);
        assertEquals("OK", new XMLRequestResponseCustomResource().execute(body, "CALL"));
        assertEquals(null, endpoint.query);
        assertEquals("<orderstatus=\"new\"><orderNumber>15</orderNumber><customer>Ann</customer></order>",
                endpoint.body.replaceAll("\\s", ""));
        assertEquals("Zed", body.getFieldValue("customer"));
    }

    // R2
    @Test
    public void aResponseInANamespaceIsRead() throws Exception {
        endpoint.answer = URLEncoder.encode("<order xmlns='urn:orders' status='done'><orderNumber>99</orderNumber>"
                + "<customer>Zed</customer></order>", "UTF-8");
        // The prefix d, mapped to urn:orders below, lets the root match the response's default
        // namespace.
        ResourceRequest ri = request("d:order", "GET");
        ri.setParameter("Namespaces (Default)", "d=urn:orders");
        assertEquals("OK", new XMLRequestResponseCustomResource().execute(ri, "CALL"));
        assertEquals("99", ri.getFieldValue("orderNumber"));
        assertEquals("Zed", ri.getFieldValue("customer"));
    }

    // R3
    @Test
    public void everyParameterButTheParameterNameIsRequired() throws Exception {
        String[] required = { "Target URL", "Request Root Field", "Response Root Field", "Http Method" };
        for (int i = 0; i < required.length; i++) {
            ResourceRequest ri = request("order", "GET");
            // Each pass clears exactly one parameter on a fresh request. The expected message
            // starts with a space.
            ri.setParameter(required[i], null);
            SampleForm.assertFails(" Parameter " + required[i] + " is required",
                    new XMLRequestResponseCustomResource(), ri, "CALL");
        }
    }
}
