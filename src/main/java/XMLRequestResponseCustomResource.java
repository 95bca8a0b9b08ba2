import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.mapping.ResourceRequestInterface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Resource used to send and receive messages to a web services endpoint in raw XML.
 *
 */
public class XMLRequestResponseCustomResource extends XMLCustomResource {
	// Parameters required by this implementation of a Custom Resource       
    private static final String RES_PARAM_URL = "Target URL";
    private static final String RES_PARAM_REQUEST_ROOT_FIELD = "Request Root Field";
    private static final String RES_PARAM_RESPONSE_ROOT_FIELD = "Response Root Field";
    private static final String RES_PARAM_HTTP_METHOD = "Http Method";
    private static final String RES_PARAM_PARAMETER = "Parameter Name";
	private static final String DEBUG_PREFIX = "XML Request Response Custom Resource";

    private String	requestRootField;
    private String	responseRootField;
    private String	requestMethod;
    private String	requestParameter;
    private String	targetUrl;
   
	/**
	 * Concrete implementation of execute command, other message types could be
	 * added.
	 */
	public String execute(ResourceRequestInterface requestInterface, String command)
		throws FormException 
	{
		// Always "OK" on return; failures surface as FormException.
		super.execute(requestInterface, command);	
		return "OK";
	}

	/**
	 * Overidden performCall() method that creates a HTTP connection and serialises
	 * and deserialises the request and response documents.
	 */
	protected void performCall(ResourceRequestInterface requestInterface) 
		throws FormException 
	{
		// The request document is built once and reused; each call rewrites its values.
		if (requestDocument == null) {
			createNewDocument(requestInterface);
		}
		requestRootField = requestInterface.getParameterValue(RES_PARAM_REQUEST_ROOT_FIELD, true);
						
		HttpURLConnection conn = null;
		try {
			// Fill the request document from the form fields
			writeNonrepeatingValues(requestInterface, requestDocument.getDocumentElement(), requestRootField);				
			
			// add param to url if required
			String urlStr = targetUrl;
			// With a parameter name configured, the whole serialised request is sent in the query
			// string, URL-encoded as UTF-8. For example "<a>1</a>" becomes "?p=%3Ca%3E1%3C%2Fa%3E"
			// for parameter p.
			if( requestParameter != null ) {
				StringWriter sw = new StringWriter();
				transform(requestDocument,  sw);
				urlStr += "?" + requestParameter + "=" + URLEncoder.encode(sw.toString(), "UTF-8");
			}

			requestInterface.logFormDebug("Writing to URL : " + urlStr);

			// Write out the XML request document
			URL url = new URL(urlStr);

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-type", "text/xml");
			// The HTTP method is taken as configured, e.g. "GET" or "POST".
			conn.setRequestMethod( requestMethod );

			if (requestInterface.isDebug()) {
				requestInterface.logFormDebug(DEBUG_PREFIX + " in performCall() - XML request document written to console");
				requestInterface.logFormDebug("Sending message to URL : " +
				requestInterface.getParameterValue(RES_PARAM_URL, true));
				StringWriter writer = new StringWriter();
				transform(requestDocument, writer);
				requestInterface.logFormDebug(writer.toString());				
			}
			
			// The document goes in the body only when it was not already sent as a query
			// parameter.
			if( requestParameter == null ) {
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				PrintWriter pw = new PrintWriter(dos);
				transform(requestDocument, pw);
				dos.close();
			}

			// Read the IO Stream
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer input = new StringBuffer();
			String line = null;
			while( (line = br.readLine()) != null) {
			   input.append(line);
			}

			// Read response
			String inputStr = input.toString();			
			requestInterface.logFormDebug("Read response: " + inputStr);

			// The whole response is URL-decoded, so %xx sequences are decoded and '+' becomes a
			// space.
			String inputStrDecoded = URLDecoder.decode(inputStr, "UTF-8");			
			requestInterface.logFormDebug("Read response decoded: " + inputStrDecoded);

			// An empty response returns without reading any response fields. finally still
			// disconnects.
			if( inputStrDecoded.length() <= 0 ) {
				return;
			}

			// Unmarshal response document
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			fact.setNamespaceAware(true);
			// external entities and DTDs in the response are not resolved
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			fact.setExpandEntityReferences(false);
			DocumentBuilder builder = fact.newDocumentBuilder();
			// Trimmed because whitespace before an XML declaration is a parse error.
			responseDocument = builder.parse(new InputSource(new StringReader(inputStrDecoded.trim())));
			
		} catch (Exception e) {
			// Every failure during the exchange is rethrown as FormException with the original
			// message.
			e.printStackTrace();
			throw new FormException("Error:  " + e.getMessage());
		} finally {
			if (conn != null) {
				try { 
					conn.disconnect();
				} catch (Exception e) {
					;
				}
			}
		}

		// The XML Document Object Model is accessed by this custom resource
		// serialise it to the console in debug mode		    	   
		if (requestInterface.isDebug()) {
			requestInterface.logFormDebug(DEBUG_PREFIX + " in performCall() - XML response document written to console");
			StringWriter writer = new StringWriter();
			transform(responseDocument, writer);
			requestInterface.logFormDebug(writer.toString());				
		}

		// Read all the non-repeating values in the response document
		try {
			readNonRepeatingValues(requestInterface, responseDocument.getDocumentElement(), responseRootField);
		} catch (Exception ex) {
			throw new FormException("Error Retrieving content from Response Message: " + ex.getMessage());
	    }   
	}

	public Collection getParameterNames() {
		ArrayList names = new ArrayList();
		names.add(RES_PARAM_REQUEST_ROOT_FIELD);
		names.add(RES_PARAM_RESPONSE_ROOT_FIELD);
		names.add(RES_PARAM_PARAMETER);
		names.add(RES_PARAM_URL);
		names.add(RES_PARAM_HTTP_METHOD);
		names.addAll(super.getNamespaceParameters());	
		return names;		
	}	
	
	public Collection getCommandNames() {
		ArrayList names = new ArrayList();
		names.add("CALL");
		return names;		
	}

	/**
	 * Overidden method that acquires the properties for running this Custom Resource.
	 *
	 * @exception FormException
	 */
	protected void getCallParameters(ResourceRequestInterface ri) 
		throws FormException 
	{
		// Values are cached after the first successful read. All but the parameter name are
		// required, and an empty value throws. Without a parameter name the document goes in the
		// body.
		super.getCallParameters(ri);
		if (targetUrl == null) {
			targetUrl = ri.getParameterValue(RES_PARAM_URL, true);
			if (targetUrl == null || targetUrl.length() == 0) {
				String message = " Parameter " + RES_PARAM_URL + " is required";
				throw new FormException(message);
			}
		}
		if (requestRootField == null) {
			requestRootField = ri.getParameterValue(RES_PARAM_REQUEST_ROOT_FIELD, true);
			if (requestRootField == null || requestRootField.length() == 0) {
				String message = " Parameter " + RES_PARAM_REQUEST_ROOT_FIELD + " is required";
				throw new FormException(message);
			}
		}
		if (responseRootField == null) {
			responseRootField = ri.getParameterValue(RES_PARAM_RESPONSE_ROOT_FIELD, true);
			if (responseRootField == null || responseRootField.length() == 0) {
				String message = " Parameter " + RES_PARAM_RESPONSE_ROOT_FIELD + " is required";
				throw new FormException(message);
			}
		}
		if (requestMethod == null) {
			requestMethod = ri.getParameterValue(RES_PARAM_HTTP_METHOD, true);
			if (requestMethod == null || requestMethod.length() == 0) {
				String message = " Parameter " + RES_PARAM_HTTP_METHOD + " is required";
				throw new FormException(message);
			}
		}
		if (requestParameter == null) {
			requestParameter = ri.getParameterValue(RES_PARAM_PARAMETER, true);
			if (requestParameter != null && requestParameter.length() == 0) {
				requestParameter = null;
			}
		}
		if (namespaces == null) {
			initialiseNameSpaces(ri);
		}
	}

	// Override from XMLCustomResource
	protected void createNewDocument(ResourceRequestInterface ri) throws FormException { 
		// The XML Document Object Model is accessed by this custom resource and a new Document is created
		try {
			// There is no envelope here: the request root element becomes the document element,
			// with its child structure created empty for later filling.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setValidating(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			requestDocument = db.newDocument();
	    } catch (ParserConfigurationException pce) {
			throw new FormException("Error Creating Document: " + pce.getMessage());
		}		
		
		// All fields are created recursively  - Create the root node	
		String externalName = ri.getFieldExternalName(requestRootField);
		Element root = createElement(externalName, requestRootField, ri);
		requestDocument.appendChild(root);
		createNonrepeatingChildContent(ri, root, requestRootField);
	}
}
