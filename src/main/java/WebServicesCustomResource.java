/*
 * Sends a form's field values to an HTTP endpoint as a SOAP envelope and maps the reply back onto
 * the form. performCall builds the request document once (Envelope, Body, then the request root
 * element), fills it from the form, and posts it as UTF-8 XML with an optional SOAPAction header
 * and a session cookie, then parses the reply. The reply's payload element is found by the
 * response root field. When it is missing, or when sending or reading fails, a fault element is
 * recorded instead, and its code, string and actor are copied to mapped fields. execute reports
 * the outcome from the faultElement and httpCode fields that performCall sets: SOAP_FAULT, the
 * HTTP status, or OK.
 */
import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.kernel.FormSession;
import com.evvalio.ufs.mapping.ResourceRequestInterface;
import com.evvalio.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xml.XMLHelper;

/**
 * Resource used to send and receive messages to a web services endpoint in the
 * SOAP format.
 *
 */
public class WebServicesCustomResource extends XMLCustomResource {
	// Parameters required by this implementation of a Custom Resource       
	private String requestRootField;
	/**
	 * Optional; when empty, performCall skips parsing the reply and keeps only its HTTP status.
	 */
	private String responseRootField;
	private String faultRootField;
	/**
	 * Set by setResponseRootElement when the response payload is missing, and reset to null at the
	 * start of each call; execute tests it to choose SOAP_FAULT.
	 */
	private Element faultElement;
	/**
	 * Payload element found in the response Body; read by readNonRepeatingValues and returned by
	 * getResponseDocumentRoot.
	 */
	Element	responseContent;
	/**
	 * Request root element under the SOAP Body; created once with the request document and
	 * refilled on each call.
	 */
	Element requestContent;
	private String	targetUrl;
	private static final String RES_PARAM_URL = "Target URL";
	private static final String RES_PARAM_REQUEST_ROOT_FIELD = "Request Root Field";
	private static final String RES_PARAM_RESPONSE_ROOT_FIELD = "Response Root Field";
	private static final String RES_PARAM_FAULT_ROOT_FIELD = "SOAP Fault root field";
	private static final String RES_PARAM_SOAPACTION = "SOAP Action";
	private static final String RES_XML_ENCODED = "XML Encoded";

	private static final String SOAP_ACTION = "SOAPAction";
	private static final String DEBUG_PREFIX = "XML Web Services Example";
	public static final String SOAP_FAULT_CODE = "soap:Client";
	public static final String SOAP_FAULT_ERROR= "Error Sending SOAP Request";

	private static final String ELEMENT_ENVELOPE = "Envelope";
	private static final String ELEMENT_BODY = "Body";
	private static final String ELEMENT_FAULT = "Fault";
	private static final String ELEMENT_CODE = "faultcode";
	private static final String ELEMENT_STRING = "faultstring";
	private static final String ELEMENT_ACTOR = "faultactor";
	//soap name space
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String SOAP_PREFIX = "soap";
   	public static final String SOAP_FAULT = "SOAP_FAULT";
   	
	/**
	 * Status code text such as "200", set only on the path where no response root field is
	 * configured.
	 */
	private String httpCode = null;


	/**
	 * Concrete implementation of execute command, other message types could be
	 * added.
	 */
	public String execute(ResourceRequestInterface requestInterface, String command)
		throws FormException 
	{
		// The result is chosen from the state left behind by the superclass's execute: a recorded
		// fault wins, then a stored HTTP status, otherwise OK.
		super.execute(requestInterface, command);	
		if (faultElement == null) { 	
			if (httpCode != null) {
				return httpCode;
			} else {
				return "OK";
			}
		} else {
			return SOAP_FAULT;
		}
	}


	/**
	 * Overidden performCall() method that creates a HTTP connection and
	 * serialsies and deserialises the request and response documents.
	 */
	protected void performCall(ResourceRequestInterface requestInterface) 
		throws FormException 
	{
       // Cleared first so that a fault from an earlier call cannot turn this call's result into
       // SOAP_FAULT.
       faultElement = null;
       // The request document is built once and reused; later calls only rewrite its values.
       if(requestDocument == null){
       		createNewDocument(requestInterface);
       }
       // Re-read on each call; the document built just above used the value already held in this
       // field.
       requestRootField = requestInterface.getParameterValue(RES_PARAM_REQUEST_ROOT_FIELD, true);
		HttpURLConnection conn = null;
		FormSession session = requestInterface.getFormSessionContext();
		
		try {
			// Copies the form's non-repeating field values into the request payload element before
			// it is serialised.
			writeNonrepeatingValues(requestInterface, requestContent, requestRootField);				
			URL url = new URL(requestInterface.getParameterValue(RES_PARAM_URL, true));
			
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
			
			// cookie (for session key)
			String cookie = (String)session.getAttribute("Cookie");
			// The cookie stored in the form session by an earlier response is sent back, so the
			// remote session carries over between calls.
			if (cookie != null) {
				if (requestInterface.isDebug()) requestInterface.logFormDebug("Setting Cookie on request");
				conn.setRequestProperty("Cookie", cookie );
			}
			// SOAPAction header
			String soapAction = requestInterface.getParameterValue(RES_PARAM_SOAPACTION, true);
			if (soapAction != null) {
				if (requestInterface.isDebug()) requestInterface.logFormDebug("Setting SOAPAction on request: " + soapAction);
				conn.addRequestProperty(SOAP_ACTION, soapAction );
			}
			
			if (requestInterface.isDebug()) {
				requestInterface.logFormDebug(DEBUG_PREFIX + " in performCall() - XML request document written to console");
				requestInterface.logFormDebug("Sending message to URL : " +
				requestInterface.getParameterValue(RES_PARAM_URL, true));
				StringWriter writer = new StringWriter();
				transform(requestDocument, new PrintWriter(writer));
				requestInterface.logFormDebug(writer.toString()); 				
			}
				
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Encoded in the UTF-8 that the Content-Type header names
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(dos, "UTF-8"));
			transform(requestDocument, pw);
			// Flushed before closing so the characters buffered in the writer reach the
			// connection.
			pw.flush();
			dos.close();

			String txt = null;
			try 
			{
				txt = readInputStream(conn.getInputStream());
			}
			catch (IOException exception){  // on an error status the body is read from the error stream
				// getErrorStream can return null, in which case readInputStream returns null and
				// the check below throws.
				txt = readInputStream(conn.getErrorStream());
			}
			int code = conn.getResponseCode();

			// A null or empty body is an error, e.g. "Error reading from stream - HTTP 500", which
			// the catch below turns into a SOAP fault response.
			if (txt != null && txt.length() != 0) {
				if(isEncoded(requestInterface)){
					txt = XMLHelper.convertInputXMLStream(txt);
				} 
			} else {
				throw new Exception("Error reading from stream - HTTP "+ code );
			}

			// cookie (for session key)
			cookie = conn.getHeaderField("Set-Cookie");
			// Only the name=value pair before the first semicolon is kept, e.g. "sid=abc; Path=/"
			// becomes "sid=abc".
			if (cookie != null) {
				int end = cookie.indexOf(";");
				if (end != -1) {
					cookie = cookie.substring(0, end);
				}
				session.setAttribute("Cookie", cookie);
				if (requestInterface.isDebug()) requestInterface.logFormDebug("Cookie Value Received");
			}

			// We have this result from the target system as a string
			if (responseRootField != null && responseRootField.length() > 0) {
				responseDocument = XMLUtil.read(new StringReader(txt));
			} else {
				// With no response root field there is nothing to map, so only the status is kept,
				// e.g. "200", and execute returns it.
				httpCode = Integer.toString(code);				
				return;
			}
			
		} catch (Exception e) { 
			// Set the fault code and set the execution status to SOAP_FAULT
			requestInterface.logFormError(e.getMessage());
			try {
    			// Replaces responseDocument with a new Envelope and Body holding a client Fault
    			// with the exception message, so transport errors and SOAP faults from the server
    			// both go through the fault path below.
    			Element body = createSOAPDocument(false);
    			createSOAPFault( body, responseDocument, e.getMessage() );
			} catch (Exception ex) {
				throw new FormException(ex.getMessage());
			}
		} finally	{
			if (conn != null) {
				try { 
					// Errors while disconnecting are ignored so they do not hide the outcome
					// above.
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		
		if (requestInterface.isDebug()) {
			requestInterface.logFormDebug(DEBUG_PREFIX + " in performCall() - XML response document written to console");
			StringWriter writer = new StringWriter();
			// On the fault path this prints the generated fault document.
			transform(responseDocument, new PrintWriter(writer));
			requestInterface.logFormDebug(writer.toString()); 			
		}
		
		// True means no payload element was found and faultElement now holds the fault element, or
		// the whole document.
		boolean faultfound = setResponseRootElement(requestInterface, responseDocument.getDocumentElement());

		if ( !faultfound)
		{
			try {
				readNonRepeatingValues(requestInterface, responseContent, responseRootField);
			} catch (Exception ex) {
				throw new FormException("Error Retrieving content from Response Message: " + ex.getMessage());
			}

		} else {
			processSOAPFault(requestInterface);
		}
	}



	/**
	 * Names of the configuration parameters this resource reads, followed by the superclass's
	 * namespace parameters.
	 */
	public Collection getParameterNames() {
		ArrayList names = new ArrayList();
		names.add(RES_PARAM_REQUEST_ROOT_FIELD);
		names.add(RES_PARAM_RESPONSE_ROOT_FIELD);
		names.add(RES_PARAM_FAULT_ROOT_FIELD);
		names.add(RES_PARAM_URL);
		names.add(RES_PARAM_SOAPACTION);		
		names.add(RES_XML_ENCODED);	 
		names.addAll(super.getNamespaceParameters());	
		return names;		
	}	
	
	/**
	 * CALL is the only command offered.
	 */
	public Collection getCommandNames() {
		ArrayList names = new ArrayList();
		names.add("CALL");
		return names;		
	}

	// Override from XMLCustomResource
	protected void createNewDocument(ResourceRequestInterface ri) throws FormException{	
		try {                
			// Builds soap:Envelope/soap:Body, then the request root element under the field's
			// external name, then that element's non-repeating children.
			Element body = createSOAPDocument(true);
			String externalName = ri.getFieldExternalName(requestRootField);
			requestContent = createElement(externalName, requestRootField, ri);
			body.appendChild(requestContent);
			createNonrepeatingChildContent(ri, requestContent, requestRootField);
       		
	    } catch (Exception ex) {
			ex.printStackTrace();
			throw new FormException("Error Creating SOAPMessage Base: " + ex.getMessage());
		}		
	}

	/**
	 * Builds Fault in the SOAP namespace with prefix "soap", holding faultcode "soap:Client",
	 * faultstring = message, and an empty faultactor, unqualified as a SOAP 1.1 server sends them.
	 */
	private void createSOAPFault( Element body, Document doc, String message)
	{
	    // Create SOAP Fault Message 
		Element soapFault = doc.createElementNS(SOAP_NS, ELEMENT_FAULT);
		soapFault.setPrefix(SOAP_PREFIX); 	
		Element soapCode = doc.createElement(ELEMENT_CODE);
		Text soapCodeVal = doc.createTextNode(SOAP_FAULT_CODE);
		soapCode.appendChild(soapCodeVal);
		soapFault.appendChild(soapCode);
		Element soapString = doc.createElement(ELEMENT_STRING);
		Text soapStringVal = doc.createTextNode(message);
		soapString.appendChild(soapStringVal);		
		soapFault.appendChild(soapString);
		Element soapActor = doc.createElement(ELEMENT_ACTOR);
		// The faultactor element is left empty; processSOAPFault skips an element with no first
		// child, so a mapped actor field keeps its value.
		soapFault.appendChild(soapActor);
        body.appendChild(soapFault);
	}
	
	/**
	 * Creates a new namespace-aware document holding soap:Envelope with an empty soap:Body. It
	 * stores the document as the request or response document according to isRequest and returns
	 * the Body for the caller to fill.
	 */
	private Element createSOAPDocument(boolean isRequest) throws FormException{
		try {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setValidating(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			
			if (isRequest){
				requestDocument = db.newDocument();
				doc = requestDocument;
			} else {
				responseDocument = db.newDocument();
				doc = responseDocument;
			}
			
			Element soap = doc.createElementNS(SOAP_NS, ELEMENT_ENVELOPE);
			
			doc.appendChild(soap);
			soap.setPrefix(SOAP_PREFIX);
			Element body = doc.createElementNS(SOAP_NS, ELEMENT_BODY);
			body.setPrefix(SOAP_PREFIX);
			soap.appendChild(body);
			 			
			return body;
		} catch( ParserConfigurationException pce){
			throw new FormException("Error Creating Document: " + pce.getMessage());
		}
	}	
	
	/**
	 * Overidden method that acquires the properties for running this Custom Resource.
	 *
	 * @exception FormException
	 */
	protected void getCallParameters(ResourceRequestInterface ri) throws FormException {
		// Each value is read only while its field is still null, so it is kept for later calls.
		// The URL and the request root are required and throw when missing or empty; the response
		// and fault roots are optional.
		super.getCallParameters(ri);   
		if(targetUrl == null) {  
			targetUrl = ri.getParameterValue(RES_PARAM_URL, true);  
			if(targetUrl == null || targetUrl.length() == 0) {
				String message = " Parameter " + RES_PARAM_URL + " is required";
				throw new FormException(message);
			}
		}    
		if(requestRootField == null) {  
			requestRootField = ri.getParameterValue(RES_PARAM_REQUEST_ROOT_FIELD, true);
			if(requestRootField == null || requestRootField.length() == 0) {
				String message = " Parameter " + RES_PARAM_REQUEST_ROOT_FIELD + " is required";
				throw new FormException(message);
			}
		}    
		if(responseRootField == null) {  
			responseRootField = ri.getParameterValue(RES_PARAM_RESPONSE_ROOT_FIELD, true);		    			
		}
		if(faultRootField == null) {  
			faultRootField = ri.getParameterValue(RES_PARAM_FAULT_ROOT_FIELD, true);		    			
		}
		if ( namespaces == null) {
			initialiseNameSpaces(ri);
		}
	}


	/**
	 *  set the  ResponseRoot element and document.
	 */	
	private boolean setResponseRootElement(ResourceRequestInterface ri, Element message) throws FormException {
		
		// The namespace prefix is dropped before searching, e.g. "ns1:GetResult" becomes
		// "GetResult". getSOAPElement matches the local name, so prefixed element names still match.
		String externalName = ri.getFieldExternalName(responseRootField);
		int index = externalName.indexOf(":");		
		if ( index != -1 ) {
			externalName = externalName.substring(index+1, externalName.length());
		}
		responseContent = getSOAPElement(responseDocument.getDocumentElement() , externalName);
		if ( responseContent == null ) {
			// The fault element is looked up by the fault root field parameter, or as Fault when
			// it is not set. A response with neither element is a fault of the whole response.
			String faultName = ri.getParameterValue(RES_PARAM_FAULT_ROOT_FIELD, true);
			faultElement = getSOAPElement(responseDocument.getDocumentElement() , faultName != null ? faultName : ELEMENT_FAULT);
			if (faultElement == null) {
				// Falling back to the document element, e.g. the Envelope, leaves faultElement
				// non-null, so execute reports SOAP_FAULT and the fault searches start from the
				// root.
				faultElement = responseDocument.getDocumentElement();
			}
			return true;
		}
		return false;

	}
	
	/**
	 * process SOAP Fault
	 */	
	private void processSOAPFault(ResourceRequestInterface ri)   throws FormException	{   
		
		// Check each of the Error message fields
		// and set them if they are mapped
		//	    	        
		if (ri.isFieldMapped(ELEMENT_CODE)){
			// Each mapped field is filled with the text of the first child of the element found by
			// a relative XPath from faultElement; an absent or empty element leaves the field
			// unchanged.
			Element faultCode = performXPathSearch(ELEMENT_CODE, faultElement , ri, SEARCH_TYPE_RELATIVE_XPATH); 
			if (faultCode != null && faultCode.getFirstChild() != null){ 
	    		String value = faultCode.getFirstChild().getNodeValue(); 
				ri.setFieldValue(ELEMENT_CODE, value);		
			}	
		}
	    				
		if (ri.isFieldMapped(ELEMENT_STRING)){
			Element faultString = performXPathSearch(ELEMENT_STRING, faultElement , ri, SEARCH_TYPE_RELATIVE_XPATH); 
			if (faultString != null && faultString.getFirstChild() != null) {
	    		String value = faultString.getFirstChild().getNodeValue(); 
				ri.setFieldValue(ELEMENT_STRING, value);		
			}
		}
	    				
		if (ri.isFieldMapped(ELEMENT_ACTOR)){
			Element actor = performXPathSearch(ELEMENT_ACTOR, faultElement , ri, SEARCH_TYPE_RELATIVE_XPATH); 
			if (actor != null && actor.getFirstChild() != null){
	    		String value = actor.getFirstChild().getNodeValue(); 
				ri.setFieldValue(ELEMENT_ACTOR, value);			
			}	
		}

	   	
		// Read all the non-repeating values
		//	        
		if (faultRootField != null) {
			// Fault detail fields are read only when a fault root field was configured.
			readNonRepeatingValues(ri, faultElement, faultRootField);
		}
	}		
	
	/**
	 * Utility method to get Element name from SOAPMessage.
	 */
	private Element getSOAPElement(Element element , String nodeName) {
		// Depth-first search of the element's descendants, not the element itself, returning the
		// first whose name equals nodeName or ends with ":" plus nodeName; e.g. "GetResult"
		// matches "ns1:GetResult". A non-matching element's subtree is searched before its later
		// siblings. Returns null when nothing matches.
		Element found = null;
		NodeList list = element.getChildNodes();
		int len = list.getLength();
		for (int i=0; i<len; i++) {
			if (list.item(i) instanceof Element) {
				Element ele = (Element) list.item(i);
				String name = ele.getNodeName();
				if (name != null && (name.equals(nodeName) || name.endsWith(":" + nodeName))) {
					found = ele;
					break;
				} else {
					found = getSOAPElement(ele, nodeName);
					if (found != null) break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns the payload element inside the Body rather than the Envelope document element.
	 */
	protected Element getResponseDocumentRoot(){
		return responseContent;
	}
	
	/**
	 * Likewise returns the request payload element, not the Envelope.
	 */
	protected Element getRequestDocumentRoot(){
		return requestContent;
	}	
	
	/** Whether or not the response messages are encoded
	 */
	private boolean isEncoded(ResourceRequestInterface ri){
		// Only "Y" or "Yes", in any case, turn decoding on; a missing or other value leaves the
		// response text as read.
		boolean encoded = false;
		String encode = ri.getParameterValue(RES_XML_ENCODED, true);
		if (encode != null){
			if (encode.equalsIgnoreCase("Y") || encode.equalsIgnoreCase("Yes")){
				encoded = true;
			}
		}
		return encoded;
	}
	
	/**
	 * Reads the whole stream into a string, dropping line breaks.
	 * Returns null for a null stream.
	 */
	public static String readInputStream(InputStream stream) throws IOException {
		if (stream == null) 
			return null;
		
		// Decodes with the platform default charset; the lines are joined with no separator
		// between them.
		Reader reader = new InputStreamReader(stream);
		BufferedReader br = new BufferedReader(reader);
		StringBuffer input = new StringBuffer();
		String line = null;
		while ((line = br.readLine()) != null) {
		   input.append(line);
		}

		return input.toString();
	}
	
}
