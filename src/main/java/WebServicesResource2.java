import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.mapping.CustomResourceInterface;
import com.evvalio.ufs.mapping.ResourceRequestInterface;
import com.evvalio.ufs.mapping.TableCell;
import com.evvalio.ufs.mapping.TableDataInterface;
import com.evvalio.ufs.mapping.TableRow;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalNameException;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Instance fields carry state between calls: updateTable and CALL share one request document, and
 * fetchTable reads the response left by the last CALL, so the order of calls matters.
 */
public class WebServicesResource2 implements CustomResourceInterface {

	// temp data structures for processing
	private Document requestDocument;
	private Element requestRootElement;
	private Document responseDocument;
	private Element responseRootElement;
	// configuration dependent values
	private String requestRootField;
	private String responseRootField; // starting place in response document
	/**
	 * Optional; a null value is rejected only when a SOAP fault actually arrives.
	 */
	private String faultRootField;
	private Element faultRootElement;
	/**
	 * Assigned only in createNewRequestDocument, the only place requestDocument is assigned, so it
	 * is set whenever a request document exists.
	 */
	private Namespace soapns;

	/**
	 * The destination URL of the CALL
	 */
	private String targetUrl;
	private static final String PROTOCOL_TYPE_FILE = "FILE";
	private static final String PROTOCOL_TYPE_URL = "URL";
	private static final String FILENAME_SEQUENCE_PADDING = "00000";
	private static final String RES_PARAM_URL = "URL";
	private static final String RES_PARAM_REQUEST_ROOT_FIELD = "REQUEST_ROOT_FIELD";
	private static final String RES_PARAM_RESPONSE_ROOT_FIELD = "RESPONSE_ROOT_FIELD";
	private static final String RES_PARAM_FAULT_ROOT_FIELD = "FAULT_ROOT_FIELD";
   //To configure an Example Web Service 
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   private static final String XML_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   private static final String BOOK_NS = "http://www.vendor.example/book/BookQuote";

	private static final String SOAP_PREFIX = "soap-env";
	private static final String XMLNS_PREFIX = "xmlns";
	private static final String ENVELOPE = "Envelope";
	private static final String BODY = "Body";
	private static final String FAULT = "Fault";
	private static final String DEBUG_PREFIX = "XML Custom Resource Example";

	public static final String ATTRIBUTE_CHARACTER = "@";

   /**
	* Executes the specified command
	*
	@param requestInterface ResourceRequestInterface
	@param command String command being executed
	@retval String returns a string describing overall result of command - inspect form-fields for more result processing 
	@exception FormException
	*/
	  public String execute(ResourceRequestInterface requestInterface, String command) throws FormException {
		// Parameters are validated before the command is checked, so an unsupported command with
		// missing parameters fails on the parameters first.
		getCallParameters(requestInterface);
		if (command.equals("CALL")) {
			performCall(requestInterface);
			return "OK";
		} else {
			throw new FormException("Error - custom resource does not support command " + command);
		}

	  }


	  /**
	   * The request document is reused if updateTable already built it, so table changes made
	   * before CALL are part of the sent request.
	   */
	  private void performCall(ResourceRequestInterface requestInterface) throws FormException {
  	    
		 if (requestDocument == null) {// application has not built a document
				createNewRequestDocument(requestInterface); // creates a default doc
		 }
		 // Reads the same parameter that getCallParameters already validated into the field of the
		 // same name.
		 String requestRootField = requestInterface.getParameterValue(RES_PARAM_REQUEST_ROOT_FIELD);
		 // transfer field values to the request document
		 writeNonrepeatingValuesToDocument(requestInterface, requestRootElement, requestRootField);
		 // We will use the raw JDOM classes for processing the response document

			 XMLOutputter outputter = null;
			 // One outputter serves both the console dump and the network send, so the body
			 // actually sent is pretty-printed with empty elements written as open/close pairs,
			 // such as <a></a> rather than <a/>.
			 Format outFormat = Format.getPrettyFormat();
			 outFormat.setExpandEmptyElements(true);
			 outputter = new XMLOutputter(outFormat);
			 if (requestInterface.isDebug()) {
				 try {
					 requestInterface.logFormDebug(DEBUG_PREFIX + " in performCall() - XML request document written to console");
					 outputter.output(requestDocument, System.out);
				 }
				 catch (IOException ioe) {
					 throw new FormException("Unable to write to console " + ioe.getMessage());
				 }
			 }
			 InputStream in;
			 try {
				 // MalformedURLException is caught separately but produces the same message as the
				 // IO failure below.
				 URL url = new URL(targetUrl);
				 URLConnection uc = url.openConnection();
				 uc.setDoOutput(true);
				 uc.setDoInput(true);
				 uc.setUseCaches(false);
				 uc.setRequestProperty("Content-type", "text/xml");
				 DataOutputStream dos = new DataOutputStream(uc.getOutputStream());
				 // Closing the stream completes the request body, and only then is the response
				 // stream opened; the parser below takes the response's own encoding.
				 try {
					 outputter.output(requestDocument, dos);
				 } finally {
					 dos.close();
				 }
				 in = uc.getInputStream();
			 }
			 catch (MalformedURLException e) {
				 throw new FormException("XMLResource.readXml failed: " + e.getMessage());
			 }
			 catch (IOException e) {
				 throw new FormException("XMLResource.readXml failed: " + e.getMessage());
			 }
			 try {
				 SAXBuilder builder = new SAXBuilder();
				 // do not resolve external entities from the received document
				 builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				 responseDocument = builder.build(in);
			 }
			 catch (JDOMException jd) {
				 throw new FormException("JDOM document construction failed :" + jd.getMessage());
			 }
			 catch (IOException e) {
				 throw new FormException("JDOM document construction failed :" + e.getMessage());
			 }
			 finally {
				 try {
					 in.close();
				 }
				 catch (IOException e) {
				 }
			 }

		 if (requestInterface.isDebug()) {
			 try {
				 requestInterface.logFormDebug(DEBUG_PREFIX + " in performCall() - XML response document written to console");
				 outputter.output(responseDocument, System.out);
			 }
		 	catch (IOException ioe) {
				 throw new FormException("Unable to write to console " + ioe.getMessage());
			 }
		 }
		// at this point we have a so-called 'document' embodied in a JDOM tree. Note that this consists of classes used by
		// JDOM on the java side - we have not done any processing yet with the entire document.
		// For more information about JDOM - http://www.jdom.org

		// the "setResponseRootElement"  method retrieves the root level element in the received document
		// using the root field property idea

		boolean faultfound = setResponseRootElement(requestInterface);

		// at this point we have responseRootElement and faultRootElement set, as appropriate. 
		// we can call readNonrepeatingValuesFromDocument with the correct root element to transfer values from java (JDOM) to the application objects (fields).
		if (!faultfound) {
			// A fault takes priority: when one is present the normal response root is not looked
			// up, and fault values go to the fault field tree instead.
			readNonrepeatingValuesFromDocument(requestInterface, responseRootElement, responseRootField);
		}
		else {
			readNonrepeatingValuesFromDocument(requestInterface, faultRootElement, faultRootField);
		}

	  }

	/**
	 * Fills the specified table with rows read from the response document
	 *
	 @param   ri ResourceRequestInterface
	 @param tableId String
	 @exception FormException
	 */
	public void fetchTable(ResourceRequestInterface ri, String tableId) throws FormException {

		 // responseDocument is set only by a successful CALL, so fetching a table before one fails
		 // here.
		 if (responseDocument == null) {

				 String message = "Fetchtable illegal at this time - must issue CALL first";
				 ri.logFormError(message);
				 throw new FormException(message);
		 }

		 TableDataInterface tdi = ri.createNewTableData();

		 // Repeatable ancestors in the path are qualified by their current field values, so the
		 // rows returned depend on which parent row is current.
		 String tableXPath = pathToRowsOfTableFromRoot(ri, tableId);
		 List allElementsInPath = null;
		 int rowNum;
		 try {
			   // A path starting with "//" selects from the document root, so every matching
			   // element in the last response, a fault too, is a row.
			   allElementsInPath = XPath.selectNodes(responseDocument, tableXPath);
		 }
		 catch (JDOMException e) {
				String message = "Error with xpath execution for Xpath: " + tableXPath + " original message: " + e.getMessage();
				ri.logFormError(message);
				throw new FormException(message);
		 }

		 // Rows are added in document order of the matching elements.
		 for (rowNum = 0; rowNum < allElementsInPath.size(); rowNum++) {
			 Element rowElement = (Element) allElementsInPath.get(rowNum);

			 TableRow row = tdi.createNewRow();
			 // The field name comes from the row element's own name and its ancestors' names, not
			 // from tableId.
			 String internalFieldName = getFieldNameFromExternalDOMName(ri, rowElement);
			 // get the children of the retrieved element from the mapping
			 List cells = getNonrepeatingMappedChildNames(ri, internalFieldName);
			 int cellNum;
			 // Cells are the mapped, non-repeatable leaves anywhere below the row's field, not
			 // only its direct children.
			 for (cellNum = 0; cellNum < cells.size(); cellNum++) {
				String childValue = null;
				String cellName = (String) cells.get(cellNum);
				// A missing attribute gives a null cell rather than an error.
				if (ri.isFieldAttribute(cellName)) {

					 String attrName = getAttributeNameInDOM(ri, cellName);
					 Attribute attr = rowElement.getAttribute(attrName);
					 if (attr != null) {
						 childValue = attr.getValue();
					 }
				}
				else {
					 // A missing child element also gives a null cell.
					 childValue = getValueOfDOMElement(ri, rowElement, cellName);
				}
				row.addCell(cellName, childValue);
			}
			tdi.addRow(row);
		}
		ri.setTableData(tableId, tdi);


	}

	/**
	 * Get the value of the specified child element of the given parent element
	  *
	  @param parentElement Element
	  @param childName String
	  @exception FormException
	  @return String value of the specified child element
	  */
	private String getValueOfDOMElement(ResourceRequestInterface ri, Element parentElement, String childName) throws FormException {

		 String result = null;
		 String externalChildName = ri.getFieldExternalName(childName);
		 // ".//" matches a descendant at any depth, and the first one in document order wins; for
		 // example, a name that also occurs in a nested element matches whichever comes first.
		 String childXPath = ".//" + externalChildName;
		 Element childElement = null;

		 try {
			  childElement = (Element) XPath.selectSingleNode(parentElement, childXPath);
		 }
		 catch (JDOMException e) {
			 String message = "Error with xpath execution for Xpath: " + childXPath + " original message: " + e.getMessage();
			 ri.logFormError(message);
			 throw new FormException(message);
		 }
		 // An absent element yields null, which callers store as an empty cell.
		 if (childElement == null) {
			result = null;
		 }
		 else {
			result = childElement.getText();
		 }
		 return result;
	}

	/**
	 * Set the value of the specified child element of the given parent element
		*
		@param parentElement Element
		@param childName String
		@param value String
		@exception FormException
	*/
	private void setValueOfDOMElement(ResourceRequestInterface ri, Element parentElement, String childName, String value) throws FormException {

		 String externalChildName = ri.getFieldExternalName(childName);
		 // Same first-descendant rule as getValueOfDOMElement.
		 String childXPath = ".//" + externalChildName;
		 Element childElement = null;

		 try {
			  childElement = (Element) XPath.selectSingleNode(parentElement, childXPath);
		 }
		 catch (JDOMException e) {
			 String message = "Error with xpath execution for Xpath: " + childXPath + " original message: " + e.getMessage();
			 ri.logFormError(message);
			 throw new FormException(message);
		 }

		 // A child that is absent from the document is skipped silently, so a value for an element
		 // not in the tree is dropped.
		 if (childElement != null) {
			 // set the value of the text for this child
			 childElement.setText(value);
		 }

	}

	/**
	 * updates table data in the request document
	 *
	 @param   ri ResourceRequestInterface
	 @param tableId String
	 @exception FormException
	 */
	public void updateTable(ResourceRequestInterface ri, String tableId) throws FormException {
	//note in this implementation nested tables with more than one level are not supported because
	// this code tracks a 'changed row' but does not update that changed row's children.

		getCallParameters(ri);
		if (requestDocument == null) // application has not built a document
		{
			// Built once and kept, so later CALLs send this document with the changes applied
			// here.
			createNewRequestDocument(ri);  // creates a default doc
		}

		// extract raw table data
		TableDataInterface tdi = ri.getTableData(tableId);

		 // Without changed rows the document is left untouched and no parent is required.
		 if (tdi.getNumberOfChangedRows() != 0) {
			 // prepare information needed for table changes
			 List childrenNames = getNonrepeatingMappedChildNames(ri, tableId);
			 String tableXPath = pathToRowsOfTableFromRoot(ri, tableId);
			 // Every table written back must have a parent field, because inserts are appended
			 // under the parent element.
			 if (!ri.hasParent(tableId)) {
				  String message = "Table " + tableId + "must have a parent";
				  ri.logFormError(message);
				  throw new FormException(message);
			 }
			 String parentName = ri.getParent(tableId);
			 // Computed once for all rows, using the current values of the keys of the parent,
			 // when it repeats, and of any repeatable ancestors.
			 String parentXPath = pathToRowsOfTableFromRoot(ri, parentName);
			 if (ri.isFieldRepeatable(parentName)) {
				 parentXPath += "[" + getCurrentValueKeysToRepeatingElement(ri, parentName) + "]";
			 }

			 // for the table process changes in this order
			 //  1 - find parent
			 //  2 - find row
			 //  3 - process row status (delete, insert, update)
			 //  all done
			 Iterator rowIter = tdi.getChangedRows();
			 while (rowIter.hasNext()) {
				// 1 - look up and get this row's parent element in the DOM tree
				TableRow row = (TableRow) rowIter.next();
				int rowChangeStatus = row.getRowChangeStatus();
				Element parentElement = null;
				try {
					// Takes the first matching element; a missing parent aborts the whole update
					// partway through, leaving earlier rows already applied.
					parentElement = (Element) XPath.selectSingleNode(requestRootElement, parentXPath);
				}
				catch (JDOMException e) {
					String message = "Error with xpath execution for Xpath: " + parentXPath + " original message: " + e.getMessage();
					ri.logFormError(message);
					throw new FormException(message);
				}
				if (parentElement == null) {
					String message = "Parent element could not be found using Xpath: " + parentXPath;
					ri.logFormError(message);
					throw new FormException(message);
				}
				// now, if a row insert than "process row status" and we're done, else continue to step 2
				 if (rowChangeStatus == 3) { // row added
					// Status 3 is an added row: a fresh element with the mapped non-repeatable
					// structure is built and filled from the cells' current values.
					String externalName = ri.getFieldExternalName(tableId);
					Element newRowElement = new Element(externalName);
					createNonrepeatingChildContent(ri, newRowElement, tableId);
					// New rows are appended after the parent's existing content.
					parentElement.addContent(newRowElement);
					int childNum;
					for (childNum = 0; childNum < childrenNames.size(); childNum++) {
						 String childName = (String) childrenNames.get(childNum);
						 TableCell cell = row.getCell(childName);
						 String valueOfCell = cell.getCurrentStringValue();
						 // An attribute is written only when it is mapped and has a non-null
						 // value.
						 if (ri.isFieldAttribute(childName) && valueOfCell != null) {
							 if (ri.isFieldMapped(childName)) {
								 String attrName = getAttributeNameInDOM(ri, childName);
								 newRowElement.setAttribute(attrName, valueOfCell);
							 }
						 }
						 else {
							// set the DOM value to the external value, or null
							setValueOfDOMElement(ri, newRowElement, childName, valueOfCell);
						 }
					}

					// Skips the lookup below, since an added row has no existing element to match.
					continue;


				 }

				 // 2 - look up and get this row's element in the document tree
				 Element rowElement = null;
				 // The predicate uses the cells' ORIGINAL values, because that is what the
				 // document still holds; for example, a key changed from '5' to '6' is found with
				 // [id='5'].
				 String uniqueRowPath = tableXPath + "[" + getKeysForUniqueRow(ri, tableId, row) + "]";

				 try {
					rowElement = (Element) XPath.selectSingleNode(requestRootElement, uniqueRowPath);
				 }
				 catch (JDOMException e) {
					 String message = "Error with xpath execution for Xpath: " + uniqueRowPath + " original message: " + e.getMessage();
					 ri.logFormError(message);
					 throw new FormException(message);
				 }
				 if (rowElement == null) {
					 String message = "Unique row element could not be found using Xpath: " + uniqueRowPath;
					 ri.logFormError(message);
					 throw new FormException(message);
				 }
				 // 3 now process the row by type
				 if (rowChangeStatus == 2) { // row deleted
					 // Status 2 removes the matched element from the parent found above.
					 parentElement.removeContent(rowElement);
				 }
				 else if (rowChangeStatus == 1) { // row updated

					 // have to look through the mapping, for the columns in the row's table, updating the element
					 // for any 'changed' values within the document

					 // for each child of the table in the mapping
					 int childNum;
					 for (childNum = 0; childNum < childrenNames.size(); childNum++) {
						 String childName = (String) childrenNames.get(childNum);
						 TableCell cell = row.getCell(childName);

						 // The path above was already built from the original values, so
						 // overwriting the original only now keeps this row's lookup correct and
						 // makes the next update match the new value.
						 if (cell.valueHasChanged()) {
							 String val = cell.getCurrentStringValue();
							 cell.setOriginalValue(val); // so that next time we are here, we do not erroneously issue an update for the field
							 if (ri.isFieldAttribute(childName)) {

									String attrName = getAttributeNameInDOM(ri, childName);
									// Replaces any existing attribute with the same name.
									rowElement.setAttribute(attrName, val);
							 }
							 else {
								 setValueOfDOMElement(ri, rowElement, childName, val);

							 }
						 }
					 }// finish updating document with the 'changed values' in the table row
				 } // finish updating a row's of a table

				 // finish examination for a changed row

			 } // complete processing of all changed rows for this table

		}// case for changed rows

	}// end updatetable code

	/**
	 * Provide a list of possible command names for your custom resource. These commands
		are shown to application programmers in the Workflow Authoring tool.
	  *
	  @return Collection List of command names
	*/
	public Collection getCommandNames() {
			ArrayList names = new ArrayList();
			// Must match the command string accepted by execute, which compares case-sensitively.
			names.add("CALL");
			return names;
	}

	/**
	 * Provide a list of possible parameter names for your custom resource. These parameters
	are shown to application programmers in the Workflow Authoring tool.
		*
		@return Collection List of parameter names supported by custom resource
	 */
	public Collection getParameterNames() {
			ArrayList names = new ArrayList();
			names.add(RES_PARAM_REQUEST_ROOT_FIELD);
			names.add(RES_PARAM_RESPONSE_ROOT_FIELD);
			names.add(RES_PARAM_FAULT_ROOT_FIELD);
			names.add(RES_PARAM_URL);
			return names;
	}

	/*
	***********************************************************************************************************
	Following is 'internal' code used to support the external interface methods described above
	***********************************************************************************************************
	*/

	/**
	 * Read XML response document and set the internal field values.
	  *
	  @param ri ResourceRequestInterface
	  @param docElem Element - element in DOM tree from where to retrieve data
	  @param fieldName String - internal field name that corresponds to the given element
	  @exception FormException
	  @return void
	 */
	 void readNonrepeatingValuesFromDocument(ResourceRequestInterface ri, Element docElem, String fieldName) throws
	FormException {
		// Repeatable fields are tables, filled only by fetchTable.
		if ((ri.isFieldRepeatable(fieldName))) // is this a request coming from a table
		 {
				return;
		 }


		 // An element missing from the response leaves the field and its whole subtree unchanged,
		 // without an error.
		 if (docElem != null) {
				if (ri.isFieldMapped(fieldName)) {
					ri.setFieldValue(fieldName, docElem.getText());
				}

				List childNames = ri.getChildren(fieldName);
				int childNum;
				for (childNum = 0; childNum < childNames.size(); childNum++) {
					 String childName = (String) childNames.get(childNum);
					 String externalName = ri.getFieldExternalName(childName);
					 if (ri.isFieldAttribute(childName)) {

							String attrName = getAttributeNameInDOM(ri, childName);
							Attribute attr = docElem.getAttribute(attrName);
							// A missing attribute, unlike a missing element, aborts the read.
							if (attr == null) {
								 String message = "Document attribute " + externalName + " of field " + fieldName +
							 " could not be found in the XML document";
								 ri.logFormError(message);
								 throw new FormException(message);
							}
							// set the text for this attribute
							ri.setFieldValue(childName, attr.getValue());

					 }
					 else {

							// getChild looks up an element with no namespace and returns only the
							// first one with that name.
							readNonrepeatingValuesFromDocument(ri, docElem.getChild(externalName), childName);// recurse for every nest level

					 }

				}

		 }
	}

	/**
	 * Read the field values from the object tree and write them into the corresponding elements in the document tree.
	 *
	 @param ri ResourceRequestInterface
	 @param docElem Element - element in DOM tree into where to write data
	 @param internalFieldName String - internal field name that corresponds to the given element
	 @exception FormException
	 @return void
	 */
	void writeNonrepeatingValuesToDocument(ResourceRequestInterface ri, Element docElem, String internalFieldName) throws
	FormException {

		 // this code could be modified to take advantage of the fact that only the first level of the tree invokes
		 //  this method with a valid document element. The tree is then navigated completely in a 'pre-order traversal'
		 //  and only 'rightmost child' elements cause texts to be set, etc.
		 // perhaps we can do this by not prejudging the readability or repeatability of the desired fieldName, but
		 // rather go on to process it's children

		 if ((ri.isFieldRepeatable(internalFieldName))) // is this a request coming from a table
	{
		// Tables are written separately by updateTable.
		return;
	 }
		// we only process the fieldName's children
		 if (docElem == null) {
				// Unlike reading, a missing element is an error when writing, because the document
				// structure is expected to be built from the mapping.
				String message = "Document element " + internalFieldName + " could not be found for writing ";
				ri.logFormError(message);
				throw new FormException(message);
		 }
		// set the text of this element, if any, to the value of the corresponding field
		 if (ri.isFieldMapped(internalFieldName)) {
				List content = docElem.getContent();
				// When content exists, every Text node receives the whole field value; content
				// holding only child elements gets no text at all.
				if (content.size() > 0) {
					// ok, there are children, but there might be some 'text' (possibly
					//   several paragraphs of text, each being a separate object in the content list)
					//  if there is text, we set that, and only that - don't set child element values of
					//  the list is empty, we directly set the text of this element itself
					Iterator i = content.iterator();
					while (i.hasNext()) {
						 Object o = i.next();
						 if (o instanceof org.jdom.Text) {
								((Text) o).setText(ri.getFieldValueAsString(internalFieldName));
						 }
					}
				}
				else {
					 // element has no children, set the element's text to the corresponding java field value
					docElem.setText(ri.getFieldValueAsString(internalFieldName));
				}

		 }
		// iterate thru the children, setting the values of the attribute children, and invoking the method on
		// the non-attribute children
		List childNames = ri.getChildren(internalFieldName);
		int childNum;
		for (childNum = 0; childNum < childNames.size(); childNum++) {
			 String childName = (String) childNames.get(childNum);
			 if (ri.isFieldAttribute(childName)) {
					// attributes are only set when mapped
					if (ri.isFieldMapped(childName)) {

						String attrName = getAttributeNameInDOM(ri, childName);
						Object attrVal = ri.getFieldValue(childName);
						// A null field value becomes an empty attribute rather than leaving the
						// attribute out.
						String attrValue = (attrVal != null) ? attrVal.toString() : "";
						Attribute attr = new Attribute(attrName, attrValue);
						docElem.setAttribute(attr);

					}

			 }
			 else {
					// non-attribute, process an element
					String externalChildName = ri.getFieldExternalName(childName);
					// Only the first child element with this external name is visited.
					writeNonrepeatingValuesToDocument(ri, docElem.getChild(externalChildName), childName);// recurse for every nest level

			 }

		}

	}

	/**
	 * Create a DOM structure that recreates the structure represented by the application objects. This
	  method creates a DOM tree containing the children, but not the siblings, of a particular parent.
		*
		@param ri ResourceRequestInterface
		@param docElem Element - element in DOM tree into where to write data
		@param internalFieldName String - internal field name that corresponds to the given element
		@exception FormException
	*/
	void createNonrepeatingChildContent(ResourceRequestInterface ri, Element docElem, String internalFieldName) throws
	FormException {
		 // this code could be modified to take advantage of the fact that only the first level of the tree invokes
		 //  this method with a valid document element. The tree is then navigated completely in a 'pre-order traversal'
		 //  and only 'rightmost child' elements cause texts to be set, etc.
		 // perhaps we can do this by not prejudging the readability or repeatability of the desired fieldName, but
		 // rather go on to process it's children

		 if (ri.getChildCount(internalFieldName) == 0) { // node has no children
		 // Leaves get no text here; their values are written later by
		 // writeNonrepeatingValuesToDocument.
		 return;
	 }

		// we only process the fieldName's children
		 if (docElem == null) {
				String message = "Document element " + internalFieldName + " is null ";
				ri.logFormError(message);
				throw new FormException(message);
		 }
		// set the text of this element, if any, to the value of the corresponding field
		if (ri.isFieldMapped(internalFieldName)) {
				// Assumes the mapped value is a String; any other type fails the cast.
				docElem.setText( (String) ri.getFieldValue(internalFieldName));
		 }
		// iterate thru the children, invoking this method for each child
		List childNames = ri.getChildren(internalFieldName);
		int childNum;
		for (childNum = 0; childNum < childNames.size(); childNum++) {
			 String childName = (String) childNames.get(childNum);
			 // Repeatable children are left out, since table rows are added by updateTable, and
			 // attributes are set when values are written.
			 if (! (ri.isFieldRepeatable(childName)) && !ri.isFieldAttribute(childName)) {// attributes are set in writeNonrepeatingValuesToDocument

					String externalName = ri.getFieldExternalName(childName);
					docElem.addContent(new Element(externalName));
					// Recurses into the first child with this name, which is the one just added
					// unless an earlier sibling shares the name.
					createNonrepeatingChildContent(ri, docElem.getChild(externalName), childName);
			 }
		}
	}


	/**
	 * Get the names of the mapped leaf nodes below the given mapping node, discarding the repeatable ones.
	 *
	 @param ri ResourceRequestInterface
	 @param fieldName String - internal field name that corresponds to the given element
	 @exception FormException
	 @return List - list of names (Strings)
	 */
	private List getNonrepeatingMappedChildNames(ResourceRequestInterface ri, String fieldName) throws FormException {
			// The size is only a capacity hint; the result holds leaves from all non-repeatable
			// descendants.
			List result = new ArrayList(ri.getChildCount(fieldName));
			List allChildNames = getLeafNodesOfField(ri, fieldName);
			int childNum;
			for (childNum = 0; childNum < allChildNames.size(); childNum++) {
				String childName = (String) allChildNames.get(childNum);
				if (ri.isFieldMapped(childName) && !ri.isFieldRepeatable(childName)) {
					result.add(childName);
				}
			}
			return result;
	}

	/**
	 * Calculate an Xpath from root of document to the given field name. Repeatable ancestors are
		qualified with the current values of their key fields.
	 *
	 @param ri ResourceRequestInterface
	 @param tableId String - internal field name of the table
	 @exception FormException
	 @return String - representing a path from the top of the resource document to this field
	 */
	private String pathToRowsOfTableFromRoot(ResourceRequestInterface ri, String tableId) throws FormException {
			String currentFieldName = tableId;
			String currentTag = ri.getFieldExternalName(tableId);
			// Non-repeatable ancestors add nothing to the path; for example, a table "row" under a
			// repeatable "order" with key id=5 gives //order[id='5']//row.
			String result = "//" + currentTag;
			String keysString = null;
			while (ri.hasParent(currentFieldName)) {
				currentFieldName = ri.getParent(currentFieldName);
				currentTag = ri.getFieldExternalName(currentFieldName);
				if (ri.isFieldRepeatable(currentFieldName)) {
					keysString = getCurrentValueKeysToRepeatingElement(ri, currentFieldName);
					result = "//" + currentTag + "[" + keysString + "]" + result;
				}
			}
			return result;
	}

	/**
	 * Creates an Xpath predicate which identifies the given repeatable element using the current
		values of its key fields (or of all its mapped children when no keys are defined).
	 *
	 @param ri ResourceRequestInterface
	 @param repeatingFieldName String - internal name of the repeatable field
	 @exception FormException
	 @return String
	 */
	private String getCurrentValueKeysToRepeatingElement(ResourceRequestInterface ri, String repeatingFieldName) throws
	FormException {
			String result = "";
			boolean useGivenKeys = false;

			List childList = getNonrepeatingMappedChildNames(ri, repeatingFieldName);
			// If any mapped child is a key, only the keys are used and each must be non-null;
			// otherwise every non-null mapped child joins the predicate.
			if (keyFieldFound(ri, childList)) {
				useGivenKeys = true;
				childList = filterNamesToUseAsKeys(ri, childList);
			}
			int childNum;
			for (childNum = 0; childNum < childList.size(); childNum++) {
				String childName = (String) childList.get(childNum);
				String externalChildName = ri.getFieldExternalName(childName);
				String currentValue = (String) ri.getFieldValue(childName);
				// Terms are joined with " and ", for example id='5' and type='A'.
				if (currentValue != null) {
					if (result.length() != 0) {
						result += " and ";
					}
					if (ri.isFieldAttribute(childName)) {
						String attributeName = getAttributeNameInDOM(ri, childName);
						result += "@" + attributeName + "=" + xpathLiteral(currentValue);
					}
					else {
						result += externalChildName + "=" + xpathLiteral(currentValue);
					}
				}
				else if (useGivenKeys) { // ok this is a problem
					String message = "Key resource fieldName " + childName + " of table " + repeatingFieldName +
								" cannot be null";
					ri.logFormError(message);
					throw new FormException(message);
				}
			}
			// An empty predicate would match any element, so no usable value at all is an error.
			if (result.equals("")) {
				String message = "Unique path to table " + repeatingFieldName +
							" cannot be null - no values found for any children!";
				ri.logFormError(message);
				throw new FormException(message);
			}
			return result;
	}

	/**
	 * Creates an Xpath string which identifies an element of the current table whose value matches the
		ORIGINAL value for the table's row. This is the index used in locating the current value of the
		row element as it exists in the document. Once located, the 'current' row element's value can
		be modified to recognize the changed value. Afterwards the original value will match the
		(formerly) current value, and processing can continue appropriately in this same manner.
	 *
	 @param ri ResourceRequestInterface
	 @param internalFieldName String - name of element being processed
	 @param row TableRow, data object representing a row whose original cells are used to help produce the path
	 @exception FormException
	 @return String
	 */
	private String getKeysForUniqueRow(ResourceRequestInterface ri, String internalFieldName, TableRow row) throws
	FormException {
			 String result = "";
			 boolean useGivenKeys = false;

			 List childList = getNonrepeatingMappedChildNames(ri, internalFieldName);
			 if (keyFieldFound(ri, childList)) {
				 useGivenKeys = true;
				 childList = filterNamesToUseAsKeys(ri, childList);
			 }

			 int childNum;
			 for (childNum = 0; childNum < childList.size(); childNum++) {
				 String childName = (String) childList.get(childNum);
				 String externalChildName = ri.getFieldExternalName(childName);
				 TableCell cell = row.getCell(childName);
				 // Uses the value the row had when loaded, not its edited value, so it matches the
				 // document as it stands.
				 String originalValue = cell.getOriginalStringValue();
				 if (originalValue != null) {
					 if (result.length() != 0) {
							result += " and ";
					 }
					 if (ri.isFieldAttribute(childName)) {

							String attributeName = getAttributeNameInDOM(ri, childName);
							result += "@" + attributeName + "=" + xpathLiteral(originalValue);
					 }
					 else {

							result += externalChildName + "=" + xpathLiteral(originalValue);
					 }
				 }
				 else {
					 // Without keys, null values are skipped; with keys, a null key aborts the
					 // update.
					 if (useGivenKeys) {
							String message = "Key resource fieldName " + childName + " of table " + internalFieldName +
										" cannot be null";
							ri.logFormError(message);
							throw new FormException(message);
					 }
				 }
			 }
			 if (result.equals("")) {
				 String message = "Unique row of table " + internalFieldName + " cannot be null";
				 ri.logFormError(message);
				 throw new FormException(message);
			 }
			 return result;
	}

	/**
	 * Quote a value as an XPath string literal, using concat() when it contains both quote characters
	 */
	private static String xpathLiteral(String value) {
		// XPath 1.0 string literals have no escape, so the quote character that is absent is
		// chosen as the delimiter; for example, it's becomes "it's".
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// With both quotes present, each ' becomes its own quoted piece; for example, a'b"c
		// becomes concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 *Determine if any element of the supplied list of names is marked 'is-key' in the mapping. Key fields
		are used to provide nonambiguous identifiers to rows within tables when creating Xpath's.
	 *
	 @param ri ResourceRequestInterface
	 @param childNames List - of Strings, containing resource names
	 @exception FormException
	 @return boolean
	 */
	private boolean keyFieldFound(ResourceRequestInterface ri, List childNames) throws FormException {
		 // Stops at the first key found.
		 boolean result = false;
		 int childNum;
		 for (childNum = 0; childNum < childNames.size(); childNum++) {
			 String childName = (String) childNames.get(childNum);
			 if (ri.isFieldKey(childName)) {
					 result = true;
					 break;
			 }
		 }
		 return result;
	}

	/**
	 *Create a filtered list of field names. This method is used to support 'using-the-key-field' usage.
		The filter will select only the resource fields that specifically have the 'is-key' property set.
	 *
	 @param ri ResourceRequestInterface
	 @param childNames List - of Strings, containing resource names
	 @return List - identical to original list, minus any non-keys which were found
	 @exception FormException
	 */
	private List filterNamesToUseAsKeys(ResourceRequestInterface ri, List childNames) throws FormException {
			// Keeps the original order of the key names.
			List result = new ArrayList(childNames.size());
			int childNum;
			for (childNum = 0; childNum < childNames.size(); childNum++) {
				 String childName = (String) childNames.get(childNum);
				 if (ri.isFieldKey(childName)) {
						result.add(childName);
				 }
			}
			return result;
	}


	/**
	 * Create a new SOAP request document populated with empty elements as defined in the mapping
	  *
	  @param ri ResourceRequestInterface
	  @exception FormException
	 */
	  public void createNewRequestDocument(ResourceRequestInterface ri) throws FormException {
		 // Body and Fault in the response are looked up in this namespace, so it must be set
		 // before setResponseRootElement runs.
		 soapns = Namespace.getNamespace(SOAP_PREFIX, SOAP_NS );
		 try {
			requestDocument = new Document();
			Element soapEnv = new Element(ENVELOPE, SOAP_PREFIX, SOAP_NS);
			requestDocument.setRootElement(soapEnv);
			Element soapBody = new Element(BODY, SOAP_PREFIX, SOAP_NS);
			soapEnv.addContent(soapBody);
			// The request root element is created without a namespace, unlike the Envelope and
			// Body around it.
			String externalName = ri.getFieldExternalName(requestRootField);
			try {
			    // JDOM rejects a colon in a plain element name, so a prefixed external name fails
			    // here.
			    requestRootElement = new Element(externalName);
			} catch (org.jdom.IllegalNameException e) {
			    String message = "Illegal element name detected for request field, cannot contain : - " + e.getMessage();
			    e.printStackTrace();
			    throw new FormException(message);
			}
			soapBody.addContent(requestRootElement);
		 } catch (org.jdom.IllegalNameException e) {
		    // Reached only if the Envelope or Body names are rejected, since the request root has
		    // its own catch above.
		    String message = "Illegal element name detected - " + e.getMessage();
		    e.printStackTrace();
		    throw new FormException(message);
		 }
		 // Builds empty elements for the non-repeatable structure; values are filled by
		 // writeNonrepeatingValuesToDocument during CALL.
		 createNonrepeatingChildContent(ri, requestRootElement, requestRootField);

	}

	/**
	 * Write a DOM tree to System.out
	 *
	 @param elem Element
	 @exception FormException
	 */
	private void debugElement(Element elem) throws FormException {
		Format outFormat = Format.getPrettyFormat();
		outFormat.setExpandEmptyElements(true);
		XMLOutputter outputter = new XMLOutputter(outFormat);
		try {
				outputter.output(elem, System.out);
		}
		catch (IOException ioe) {
				throw new FormException("Unable to write to System.out " + ioe.getMessage());
		}
	}

	/**
	 * Get a list of leaf nodes below this internal field name, for this list selection implementation, only
		 include fields which are not repeatable
	 *
	 @param ri ResourceRequestInterface
	 @param fieldName String - internal field name that corresponds to the given element
	 @exception FormException
	 @return List - list of names (Strings)
	 */
	private List getLeafNodesOfField(ResourceRequestInterface ri, String fieldName) throws FormException {
			List result = new ArrayList();
			List childNames = ri.getAllNonRepeatingDescendants(fieldName);
			int child;
			for (child = 0; child < childNames.size(); child++) {
				String childName = (String) childNames.get(child);
			// now, if this node has no children, it is 'mappable' and applicable for selection for display
				if (!ri.hasChildren(childName)) {
					result.add(childName);
				}
			}
			return result;
	}

	/**
	 * Return the name of the attribute as it is found in the external document, which is the
	 field's external name.
	 *
	 @param ri ResourceRequestInterface
	 @param childName String - internal name
	 @exception FormException
	 @return String - representing the external field name
	 */
	private String getAttributeNameInDOM(ResourceRequestInterface ri, String childName) throws FormException {
			//get attribute name in DOM is the same as the external name

			return ri.getFieldExternalName(childName);
	}

	/**
	 * Return the name of the field which is associated with this element or attribute, looked up
	  from the names of the item and its ancestors.
		*
		@param ri ResourceRequestInterface
		@param obj Object - Element or Attribute from the XML DOM instance document representing an item
		@exception FormException
		@return String - representing the internal field name
	 */
	public String getFieldNameFromExternalDOMName(ResourceRequestInterface ri, Object obj) throws FormException {
			String result = "";
			// Only Elements and Attributes are accepted, because only they carry a name and a
			// parent.
			if (!((obj instanceof Element) || (obj instanceof Attribute))) {
				 String message = " Object " + obj.toString() + "is not an Element or and Attribute";
				 throw new FormException(message);
			}
			 // build an ancestor list for this field
			 ArrayList ancestorList = makeAncestorsList(obj);
			 // The mapping resolves the internal name from the whole name chain, not from the
			 // local name alone.
			 result = ri.getFieldNameFromAncestorList(ancestorList);
			 return result;
	}

	/**
	 * Return a ArrayList containing names of this field, and all it's ancestors, up to and
		including the document's root element.
	  *
	  @param obj Object - element or attribute from xml DOM document instance
	  @return ArrayList - of string names
	*/
	private ArrayList makeAncestorsList(Object obj) {

					ArrayList result = new ArrayList();

					String docFieldName = "";
					Element parent = null;
					if (obj instanceof Element) {
							Element elem = (Element) obj;
							docFieldName = elem.getName();
							parent = elem.getParentElement();
					}
					else if (obj instanceof Attribute) {
							Attribute attrib = (Attribute) obj;
							docFieldName = attrib.getName();
							parent = attrib.getParent();
					}
			 // The list starts with the item itself and ends at the root, using local names
			 // without prefixes; for example, attribute id on <row> in <rows> in Body gives [id,
			 // row, rows, Body, Envelope].
			 result.add(docFieldName);

			 Element currentElement = parent;
			 while (currentElement != null) {
					result.add(currentElement.getName());
					currentElement = currentElement.getParentElement();
			 }
			 return result;
	}

   /**
	 * Get the parameters for the call command. If any are invalid or missing, then a FormException is
	  thrown, and contains a message describing the problem.
	 *
	 @param ri ResourceRequestInterface
	 @return void
	 @exception FormException
	 */
	  private void getCallParameters(ResourceRequestInterface ri) throws FormException {
			// set destination URL
		  targetUrl = ri.getParameterValue(RES_PARAM_URL);
		  // URL, REQUEST_ROOT_FIELD and RESPONSE_ROOT_FIELD must be present and non-empty.
		  if ( (targetUrl == null) || (targetUrl.length() == 0)) {
			String message = " Parameter " + RES_PARAM_URL + " is required";
			throw new FormException(message);
		  }
			requestRootField = ri.getParameterValue(RES_PARAM_REQUEST_ROOT_FIELD);
			if ( (requestRootField == null) || (requestRootField.length() == 0)) {
				 String message = " Parameter " + RES_PARAM_REQUEST_ROOT_FIELD + " is required";
				 throw new FormException(message);
			}
			try {
				// The value is not used; a FormException from reading it is taken to mean the
				// field does not exist.
				ri.getFieldValue(requestRootField);
			}
			catch (FormException fe) {
				 String message = "Resource field " + requestRootField + " specified as request root field, does not exist";
				 throw new FormException(message);

			}
			responseRootField = ri.getParameterValue(RES_PARAM_RESPONSE_ROOT_FIELD);
			if ( (responseRootField == null) || (responseRootField.length() == 0)) {
				 String message = " Parameter " + RES_PARAM_RESPONSE_ROOT_FIELD + " is required";
				 throw new FormException(message);
			}
			try {
				ri.getFieldValue(responseRootField);
			}
			catch (FormException fe) {
				 String message = "Resource field " + responseRootField + " specified as response root field, does not exist";
				 throw new FormException(message);
			}
			// Not validated here, because it is needed only when a fault is received.
			faultRootField = ri.getParameterValue(RES_PARAM_FAULT_ROOT_FIELD);
	  }

   /**
	 * Find the element in the SOAP response document which is the 'basis' of our field processing according to the
	  RESPONSE_ROOT_FIELD mapping parameter, or the SOAP fault element if one was received.
	 *
	 @param ri ResourceRequestInterface
	 @return boolean, whether or not the SOAP response contained a fault
	 @exception FormException
	 */

	  private boolean setResponseRootElement(ResourceRequestInterface ri) throws FormException {

	// we assume the 'root' of the document found here contains the SOAP envelope bits....
		Element env = responseDocument.getRootElement();
		String envName = env.getName();
		// Only the local name is compared, so an Envelope in any namespace or with any prefix
		// passes this check.
		if (! envName.equals(ENVELOPE) )
			 throw new FormException("Response received from " + targetUrl + " is not a SOAP message - root element is not " +
		 SOAP_PREFIX + ":" + ENVELOPE);
		// Body and Fault must be in the SOAP envelope namespace held by soapns.
		Element body = env.getChild(BODY, soapns);
		if (body == null)
			 throw new FormException("Response received from " + targetUrl + " is not a SOAP message - " +
			SOAP_PREFIX + ":" + BODY+ " not found");
		faultRootElement = body.getChild(FAULT, soapns);
		/* check to see if we received a fault */
		if (faultRootElement != null) {
		    // A fault with no fault field configured is an error, because there is nowhere to put
		    // its values.
		    if (faultRootField == null) {
				throw new FormException("SOAP fault message received from " + targetUrl +
					" but no fault field has been configured (parameter " + RES_PARAM_FAULT_ROOT_FIELD + ")");
		    }
		    return true;
		}
		String externalName = ri.getFieldExternalName(responseRootField);
		// The response root must be a direct, unqualified child of Body; a namespaced element with
		// the same name is not found.
		responseRootElement = body.getChild(externalName);
		if (responseRootElement == null)
		{
			 throw new FormException("Could not find the element " + externalName + " in the XML document received from " + targetUrl);
		}
		return false;
	}
}
