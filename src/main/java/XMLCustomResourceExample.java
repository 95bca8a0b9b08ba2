import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.mapping.CustomResourceInterface;
import com.evvalio.ufs.mapping.ResourceRequestInterface;
import com.evvalio.ufs.mapping.TableCell;
import com.evvalio.ufs.mapping.TableDataInterface;
import com.evvalio.ufs.mapping.TableRow;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
   Writes Web Form data to a file or a URL (CALL) and reads Web Form data from a file or a URL
 */
public class XMLCustomResourceExample  implements CustomResourceInterface {

	/**
	 * The document we manipulate
	 *  */
	private Document document;


	/**
	 * Type of protocol for reads or files
	 *  */
	private String protocolType;

	/**
	 * URL or directory name performed against
	 *  */
	private String protocolString;

	/**
	 * The filename prefix
	 *  */
	private String fileNamePrefix;

	/**
	 * Set while performCall writes, so that the reply to the posted document is kept in
	 * callReply for the read that follows
	 *  */
	private boolean calling;
	private InputStream callReply;

	/**
	 * A final string  with value FILE
	 *  */
	private static final String PROTOCOL_TYPE_FILE = "FILE";

	/**
	 * A final string  with value URL
	 *  */
	private static final String PROTOCOL_TYPE_URL = "URL";

	/**
	 * This is the left padding used to expand the file sequence number
	 *  */
	private static final String FILENAME_SEQUENCE_PADDING = "00000";

	// custom resource parameter names

	/**
	 * <code>String</code> parameter used to describe the protocol type
	 *  */
	private static final String RES_PARAM_PROTOCOL_TYPE = "PROTOCOL_TYPE";

	/**
	 * <code>String</code> parameter used to describe the protocol string - could be URL or a directory name
	 *  */
	private static final String RES_PARAM_PROTOCOL_STRING = "PROTOCOL_STRING";

	/**
	 * <code>String</code> parameter used to describe the file name prefix
	 *  */
	private static final String RES_PARAM_FILENAME_PREFIX = "FILENAME_PREFIX";

	// Other static strings

	/**
	 * Prefix for the debug information
	 *  */
	private static final String DEBUG_PREFIX = "XML Custom Resource Example";


	/**
	 * This string is placed ahead of the name of a string in an xpath to indicate that this string is an attribute
	 *  */
	public static final String ATTRIBUTE_CHARACTER = "@";

	/**
    	@param ri the resource request interface
    	@param command  the command to be executed
	@return "OK"

     */
	public String execute(com.evvalio.ufs.mapping.ResourceRequestInterface ri, String command) throws com.evvalio.ufs.kernel.FormException {

		// Upper-casing lets the parameter match in any case. Any type other than FILE is handled
		// as a URL by READ and WRITE.
		protocolType = ri.getParameterValue(RES_PARAM_PROTOCOL_TYPE, true).toUpperCase();
		protocolString = ri.getParameterValue(RES_PARAM_PROTOCOL_STRING, true);

		// Command names are compared case-sensitively.
		if (command.equals("WRITE")) {    // process a WRITE command
			performWrite(ri);
		}	// end of if
		else if (command.equals("READ")) {      // process a READ command
			performRead(ri);
		}	// end of else if
		else if (command.equals("CALL")) {      // process a CALL command
			performCall(ri);
		}	// end of else if
		else {	// otherwise it's an unsupported command
			throw new com.evvalio.ufs.kernel.FormException("Error - custom resource does not support command " + command);
		} // end of else

		// Every supported command returns OK; all failures are reported by throwing FormException.
		return "OK";
	}	// end of execute method


	/**
    	Performs a read either from an URL or a file
    	@param ri the resource request interface
    	@exception com.evvalio.ufs.kernel.FormException if anything goes wrong

     */
	private void performRead(com.evvalio.ufs.mapping.ResourceRequestInterface ri) throws com.evvalio.ufs.kernel.FormException {

		// The debug dump runs before the read. It shows the document left by an earlier command on
		// this instance, or reports that none exists yet.
		if (ri.isDebug()) {
			try {
				ri.logFormDebug(DEBUG_PREFIX + " in performRead() - XML document written to console");

				Format outFormat = Format.getPrettyFormat();
				// Empty elements are written as <a></a> instead of <a/>.
				outFormat.setExpandEmptyElements(true);
				XMLOutputter outputter = new XMLOutputter(outFormat);
				if (document == null)
					System.out.println("Document is NULL");
				else
					outputter.output(document, System.out);
			} catch (java.io.IOException ioe) {
				throw new com.evvalio.ufs.kernel.FormException("Unable to write to console " + ioe.getMessage());
			}
		}   // end of if debug

		File file = null;
		if (protocolType.equals(PROTOCOL_TYPE_FILE)) {
			String fileName = getFileName(ri);
			file = new File(fileName);
			// A READ looks for the bare prefix name, without the _NNNNN.xml suffix that WRITE
			// adds, so it does not pick up files produced by WRITE.
			if (!file.isFile()) {
				throw new com.evvalio.ufs.kernel.FormException("File " + fileName + " does not exist");
			}	// end of if not a file

			// begin building document
			try {
				SAXBuilder builder = new SAXBuilder();
				// external entities are not resolved
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				document = builder.build(file);
			} catch (org.jdom.JDOMException jd) {
				throw new com.evvalio.ufs.kernel.FormException("JDOM document construction failed :" + jd.getMessage());
			} catch (java.io.IOException e) {
				throw new com.evvalio.ufs.kernel.FormException("JDOM document construction failed :" + e.getMessage());
			}
		}		// end of if
		else {    // Otherwise attempt to open the URL
			try {
				URL url = new URL(protocolString);
				URLConnection urlConnection;
				urlConnection = url.openConnection();
				// set the output to true, indicating you are outputting(uploading) POST data
				urlConnection.setDoOutput(true);
				// once we set the output to true, we don't really need to set the request
				// method to post explicitly.
				// set the input to true, indicating the response will be read
				urlConnection.setDoInput(true);
				// allow caching
				urlConnection.setUseCaches(true);
				// set the content type to application/x-www-form-urlencoded
				urlConnection.setRequestProperty(
					"Content-type",
					"application/x-www-form-urlencoded");

				// A CALL reads the reply to the document that its write posted
				InputStream in = callReply != null ? callReply : urlConnection.getInputStream();
				callReply = null;

				// begin building document
				try {
					SAXBuilder builder = new SAXBuilder();
					// external entities are not resolved
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					document = builder.build(in);
				} catch (org.jdom.JDOMException jd) {
					throw new com.evvalio.ufs.kernel.FormException("JDOM document construction failed :" + jd.getMessage());
				} catch (java.io.IOException e) {
					throw new com.evvalio.ufs.kernel.FormException("JDOM document construction failed :" + e.getMessage());
				} finally {
					in.close();
				}
			} catch (java.net.MalformedURLException e) {
				throw new com.evvalio.ufs.kernel.FormException("XMLResource.readXml failed: " + e.getMessage());
			} catch (java.io.IOException e) {
				throw new com.evvalio.ufs.kernel.FormException("XMLResource.readXml failed: " + e.getMessage());
			} catch (com.evvalio.ufs.kernel.FormException fe) {
				throw fe;
			}
		}	// end of else
		// now use recursion to read the fields

		String rootField = findRootField(ri);
		// The document replaces any earlier one in full, and values are then copied into the form
		// from its root down.
		readNonrepeatingValuesFromDocument(ri, document.getRootElement(), rootField);
	}	// end of read method

	/**
	 * Builds the file name from the directory given as protocol string and the filename prefix parameter.
	 * @param ri the resource request interface
	 * @return the directory followed by the filename prefix
	 * @exception com.evvalio.ufs.kernel.FormException if the directory is not valid or the prefix is missing
	 */
	private String getFileName(com.evvalio.ufs.mapping.ResourceRequestInterface ri) throws com.evvalio.ufs.kernel.FormException {
		File dir = new File(protocolString);

		if (dir.isDirectory()) {
			fileNamePrefix = ri.getParameterValue(RES_PARAM_FILENAME_PREFIX, true);
			// The prefix is checked only after the directory has been accepted.
			if (fileNamePrefix == null) {
				throw new com.evvalio.ufs.kernel.FormException("XMLResource.writeXml failed for: " + ri.getRequestingResourceId() + " - Filename is blank");
			}	// end of if
			// The directory and prefix are joined with no separator, so the directory parameter
			// must end with one. Example: /data/out/ and order give /data/out/order.
			return protocolString + fileNamePrefix;
		}	// end of if directory name is OK
		else {
			throw new com.evvalio.ufs.kernel.FormException("XMLResource.writeXml failed for: " + ri.getRequestingResourceId() + " - " + protocolString + " is not a valid directory name");
		}	// end of else directory name is not OK

	}


	/**
	 * Performs a WRITE to a file or a URL
	 * @param ri the resource request interface
	 * @exception com.evvalio.ufs.kernel.FormException if anything goes wrong
	 */
	private void performWrite(com.evvalio.ufs.mapping.ResourceRequestInterface ri) throws com.evvalio.ufs.kernel.FormException {

		// The document is kept on the instance between commands. A WRITE after a READ therefore
		// updates the document that was read instead of building a fresh skeleton.
		if (document == null) {
			createNewDocument(ri);
		}	// end of if document is not defined

		// Now that we have a document we'll use recursion to write the field values
		String rootField = findRootField(ri);
		writeNonrepeatingValuesToDocument(ri, document.getRootElement(), rootField);

		// now write the file or URL
		Format outFormat = Format.getPrettyFormat();
		// The same expanded-empty pretty format is used for the debug dump and for the file or URL
		// output.
		outFormat.setExpandEmptyElements(true);
		XMLOutputter outputter = new XMLOutputter(outFormat);

		if (ri.isDebug()) {
			try {
				ri.logFormDebug(DEBUG_PREFIX + " in performWrite() - XML document written to console");
				outputter.output(document, System.out);
			} catch (java.io.IOException ioe) {
				throw new com.evvalio.ufs.kernel.FormException("Unable to write to console " + ioe.getMessage());
			}
		}   // end of if debug

		if (protocolType.equals(PROTOCOL_TYPE_FILE)) {
			String fileName = getFileName(ri);
			// The sequence is incremented before the file is opened, so a write that then fails
			// still uses up a number.
			int nextSeq = com.evvalio.ufs.mapping.XMLFilenameSequence.incrementSequence(ri);
			String seqText = Integer.toString(nextSeq);
			// The padding gives a five-character number for sequences of one to five digits.
			// Example: sequence 42 gives padding length 3 and text 00042, so the file becomes
			// <prefix>_00042.xml. Longer sequences get no padding.
			int paddingLength = Math.max(0, FILENAME_SEQUENCE_PADDING.length() - seqText.length());
			String paddedSeqText = FILENAME_SEQUENCE_PADDING.substring(0, paddingLength) + seqText;
			fileName += "_" + paddedSeqText + ".xml";
			try {
				// Written in the UTF-8 that the output's XML declaration names
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
				try {
					outputter.output(document, writer);
				} finally {
					writer.close();
				}
			} catch (java.io.IOException ioe) {
				throw new com.evvalio.ufs.kernel.FormException("Unable to write to file " + fileName + " " + ioe.getMessage());
			}        // end of try/catch

			// this stores the file name in a system variable which can  be used to rename the file
			ri.setSystemVariable(com.evvalio.ufs.kernel.SystemVariableType.$FILE_NAME, fileName);

		}	// end of if writing to a file
		else {    // send the XML via URL
			try {
				URL url = new URL(protocolString);
				URLConnection urlConnection;
				urlConnection = url.openConnection();
				// set the output to true, indicating you are outputting(uploading) POST data
				urlConnection.setDoOutput(true);
				// once we set the output to true, we don't really need to set the request
				// method to post explicitly.
				// set the input to true, indicating the response will be read
				urlConnection.setDoInput(true);
				// allow caching
				urlConnection.setUseCaches(true);
				// set the content type to application/x-www-form-urlencoded
				urlConnection.setRequestProperty(
					"Content-type",
					"application/x-www-form-urlencoded");
				DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
				try {
					outputter.output(document, dos);
				} catch (java.io.IOException ioe) {
					dos.close();
					throw new com.evvalio.ufs.kernel.FormException("Unable to write to URL " + protocolString + " " + ioe.getMessage());
				}	// end of inner try/catch
				dos.flush();
				dos.close();
				InputStream reply = urlConnection.getInputStream();
				if (calling) {
					callReply = reply;
				} else {
					reply.close();
				}
			} catch (java.net.MalformedURLException e) {
				throw new com.evvalio.ufs.kernel.FormException("XMLResource.writeXml failed: " + e.getMessage());
			} catch (java.io.IOException e) {
				throw new com.evvalio.ufs.kernel.FormException("XMLResource.writeXml failed: " + e.getMessage());
			} // end of try/catch
		}	// end of if doing a URL
	}	// end of performWrite method

	/**
	Performs a CALL which involves a POST and a READ
    	@param ri the resource request interface
    	@exception com.evvalio.ufs.kernel.FormException if anything goes wrong

     */
	private void performCall(com.evvalio.ufs.mapping.ResourceRequestInterface ri) throws com.evvalio.ufs.kernel.FormException {

		// the protocolType must be URL
		if (!protocolType.equals(PROTOCOL_TYPE_URL)) {
			// CALL posts and then reads back, which only makes sense for a URL.
			throw new com.evvalio.ufs.kernel.FormException("CALL command must have PROTOCOL_TYPE URL");
		}	// end of if

		// Perform a WRITE first and then a READ
		calling = true;
		try {
			performWrite(ri);
		} finally {
			calling = false;
		}
		// The read parses the reply to the post, which replaces the document just posted.
		performRead(ri);
	}	// end of performCall method


	/**
	 * Reads the rows of the given table from the document into new table data and stores it in the
	 * resource request interface.
 	@param ri the resource request interface
 	@param tableId  the external name of the table that needs to be retrieved

	 */
	public void fetchTable(com.evvalio.ufs.mapping.ResourceRequestInterface ri, String tableId) throws com.evvalio.ufs.kernel.FormException {

		// In this routine we read the document and extract  tables
		if (document == null)  // if the document does not exist then create it
			createNewDocument(ri);

		TableDataInterface tdi = ri.createNewTableData();

		Element root = document.getRootElement();

		// get the XPath to the rows of the table
		String tableXPath = pathToRowsOfTableFromRoot(ri, tableId);

		java.util.List allElementsInPath = null;
		try {
			allElementsInPath = XPath.selectNodes(root, tableXPath);
		} catch (org.jdom.JDOMException e) {
			String message = "Error with xpath execution for Xpath: " + tableXPath + " original message: " + e.getMessage();
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of try/catch

		// Rows are added in document order, and only rows under the parent rows selected by the
		// path's key predicates are included.
		for (int rowNum = 0; rowNum < allElementsInPath.size(); rowNum++) {    // loop over rows of table instance data
			Element rowElement = (Element) allElementsInPath.get(rowNum);

			TableRow row = tdi.createNewRow();
			// The internal field name is resolved from the row element's own name together with
			// the names of its ancestors, not from tableId.
			String internalFieldName = getFieldNameFromExternalDOMName(ri, rowElement);



		  	java.util.List cells = getNonrepeatingMappedChildNames(ri, internalFieldName);

			for (int cellNum = 0; cellNum < cells.size(); cellNum++) {
				String childValue = null;
				String cellName = (String) cells.get(cellNum);

				if (ri.isFieldAttribute(cellName)) {
					String attrName = getAttributeNameInDOM(ri, cellName);
					// A missing attribute leaves the cell value null.
					Attribute attr = rowElement.getAttribute(attrName);
					if (attr != null)
						childValue = attr.getValue();
				}	// end of if cellName is an attribute name
				else {   // not an attribute name
               childValue= getValueOfDOMElement(ri, rowElement, cellName);
				}	// end of else not an attribute name

				row.addCell(cellName, childValue);
			} 	// end of for cellNum

			tdi.addRow(row);
		}	// end of for rowNum

		ri.setTableData(tableId, tdi);

	}	// fetchTable


   /**
    *  Get the value of the DOM element corresponding to the given field
    * @param ri  the resource request inteface
    * @param parentElement  the parent dom element
    * @param childName the name of the child we want
    * @return the string value
    * @throws FormException
    */
   private String getValueOfDOMElement(ResourceRequestInterface ri, Element parentElement, String childName) throws FormException {
      // At this point we have an element
      String result = null;
      String externalChildName = ri.getFieldExternalName(childName);
      // does the given element have the given child name
      String childXPath = ".//" + externalChildName;
      Element childElement = null;
      try {
         childElement = (Element)org.jdom.xpath.XPath.selectSingleNode(parentElement, childXPath);
      } catch (org.jdom.JDOMException e) {
         String message = "Error with xpath execution for Xpath: " + childXPath + " original message: " + e.getMessage();
         ri.logFormError(message);
         throw new com.evvalio.ufs.kernel.FormException(message);
      }	// end of try/catch

      // A missing element yields null, which becomes a null cell value in fetchTable.
      if (childElement == null) {
         result = null;
      }  // end of if
      else {
         result =childElement.getText();
      }  // end of else
      return result;
   }  // end of getValueOfDOMElement method

   /**
    *  Set the value of the DOM element corresponding to the given field
    * @param ri  the resource request inteface
    * @param parentElement  the parent dom element
    * @param childName the name of the child we want
    * @param value the string value
    * @throws FormException
    */
   private void setValueOfDOMElement(ResourceRequestInterface ri, Element parentElement, String childName,  String value) throws FormException {
      // At this point we have an element
      String externalChildName = ri.getFieldExternalName(childName);
      // does the given element have the given child name
      String childXPath = ".//" + externalChildName;
      Element childElement = null;
      try {
         childElement = (Element)org.jdom.xpath.XPath.selectSingleNode(parentElement, childXPath);
      } catch (org.jdom.JDOMException e) {
         String message = "Error with xpath execution for Xpath: " + childXPath + " original message: " + e.getMessage();
         ri.logFormError(message);
         throw new com.evvalio.ufs.kernel.FormException(message);
      }	// end of try/catch

      // A missing element is silently skipped, so the value is not stored and no error is raised.
      if (childElement != null) {
         childElement.setText(value);
      }  // end of if
   }  // end of setValueOfDOMElement method

	/**
	 * This method is the counterpart to fetchTable - in this case the table has been mapped for UPDATING or INSERTING
      rows
 	@param ri the resource request interface
 	@param tableId  the external name of the table that needs to be retrieved

	 */
	public void updateTable(com.evvalio.ufs.mapping.ResourceRequestInterface ri, String tableId) throws com.evvalio.ufs.kernel.FormException {

		String message;

		if (document == null)  // if the document does not exist then create it
			createNewDocument(ri);

		TableDataInterface tdi = ri.getTableData(tableId);
		TableRow tr;

		// With no changed rows the document is left untouched, and even the parent checks are
		// skipped.
		if (tdi.getNumberOfChangedRows() != 0) {
			// If there are any changes then we have to loop through the changed rows and process
			// either updates or deletes or inserts

			Element root = document.getRootElement();

			// get a list of field names - these should correspond to element names
			java.util.List childrenNames = getNonrepeatingMappedChildNames(ri, tableId);

			// Now we compute the XPATH to the rows of the given table
			String tableXPath = pathToRowsOfTableFromRoot(ri, tableId);

			// Every table must sit under a parent field, because inserted rows are attached to the
			// parent's element.
			if (!ri.hasParent(tableId)) {
				message = "Table " + tableId + "must have a parent";
				ri.logFormError(message);
				throw new com.evvalio.ufs.kernel.FormException(message);
			}	// end of if

		   // find the parent
			String parentName = ri.getParent(tableId);
			String parentXPath = pathToRowsOfTableFromRoot(ri, parentName);

			// We now loop through all changed rows
			Iterator rowIter = tdi.getChangedRows();
			while (rowIter.hasNext()) {

				tr = (TableRow) rowIter.next();
				int rowChangeStatus = tr.getRowChangeStatus();

				// On every row we must find the parent of the row element

            Element parentElement = null;
            try {
               // selectSingleNode takes the first match, so a parent path that matches several
               // elements attaches new rows to the first one.
               parentElement = (Element) XPath.selectSingleNode(root, parentXPath);
            } catch (org.jdom.JDOMException e) {
               message =
                  "Error with xpath execution for Xpath: " + parentXPath + " original message: " + e.getMessage();
               ri.logFormError(message);
               throw new com.evvalio.ufs.kernel.FormException(message);
            }	// end of try/catch

            if (parentElement == null) {
               message = "Parent element could not be found using Xpath: " + parentXPath;
               ri.logFormError(message);
               throw new com.evvalio.ufs.kernel.FormException(message);
            }	// end of if

            // Statuses other than 3, 2 and 1 still require the row element to be found, and throw
            // if it is not, but change nothing.
            if (rowChangeStatus == 3) {   // inserted row
               // we need to create a full row element
               String externalName = ri.getFieldExternalName(tableId);
               Element newRowElement = new Element(externalName);

               // Note that the newly created element (on insert) would have all of its children
               // created at the same time.  In order to keep track of our current position in the
               // tree, we access children of this element using XPath from the current element (newRowElement),
               // rather than the entire document.

               // Create the children of the row element - all attributes and values should be null
               createNonrepeatingChildContent(ri, newRowElement, tableId);
					parentElement.addContent(newRowElement);

               // now we can store the values:
					for (int childNum = 0; childNum < childrenNames.size(); childNum++) {   // loop over children
						String childName = (String) childrenNames.get(childNum);		// get the child node name
						TableCell cell = tr.getCell(childName);					// get the cell
						String valueOfCell = cell.getCurrentStringValue();					// get the changed value

						// Attribute fields with a null value fall through to the element branch.
						if (ri.isFieldAttribute(childName) && valueOfCell != null) {
							if (ri.isFieldMapped(childName)) {
								String attrName = getAttributeNameInDOM(ri, childName);
								newRowElement.setAttribute(attrName, valueOfCell);
							}
						}	// end of if cellName is an attribute name
						else {   // not an attribute name

                     setValueOfDOMElement(ri, newRowElement, childName, valueOfCell);
						}	// end of else not an attribute name
					} 	// end of for childNum
				} // end of if an insert
				else {   // either modify or delete

               Element rowElement = null;

					// The rowElement (row Node) can be found using the original values of the key fields of that row
					String uniqueRowPath = tableXPath + "[" + getKeysForUniqueRow(ri, tableId, tr) + "]";
               try {
                  rowElement = (Element) XPath.selectSingleNode(root, uniqueRowPath);
               } catch (org.jdom.JDOMException e) {
                  message =
                     "Error with xpath execution for Xpath: " + uniqueRowPath + " original message: " + e.getMessage();
                  ri.logFormError(message);
                  throw new com.evvalio.ufs.kernel.FormException(message);
               }	// end of try/catch

               if (rowElement == null) {
                  message = "Unique row element could not be found using Xpath: " + uniqueRowPath;
                  ri.logFormError(message);
                  throw new com.evvalio.ufs.kernel.FormException(message);
               }	// end of if

					// In order to keep track of our current position in the tree, we access children of the row
					// element using XPath from the row element, rather than the entire document.

					if (rowChangeStatus == 2) {   // deleted row
						// The row element is located before removal, so deleting a row that cannot
						// be found raises an error instead of doing nothing.
						parentElement.removeContent(rowElement);
					}	// end of if row was deleted - so remove row
					else if (rowChangeStatus == 1) {   // updated row - we need to update the cells in the row

						// loop over all of the changed cells in the row and store the data in the Node
						for (int childNum = 0; childNum < childrenNames.size(); childNum++) {   // loop over children
							String childName = (String) childrenNames.get(childNum);		// get the child node name
							TableCell cell = tr.getCell(childName);					// get the cell
							// Only cells whose value changed are written. Unchanged cells keep
							// whatever the document already holds.
							if (cell.valueHasChanged()) {					// if this cell was changed then update it
								String val = cell.getCurrentStringValue();					// get the changed value
								// Copying the new value into the original value keeps the row's
								// originals in step with the document. A later lookup of this row
								// by original keys then matches the updated element.
								cell.setOriginalValue(val);							// now reset that changed value as to the only value

								if (ri.isFieldAttribute(childName)) {
									String attrName = getAttributeNameInDOM(ri, childName);
									rowElement.setAttribute(attrName, val);
								}	// end of if cellName is an attribute name
								else {   // not an attribute name

                           setValueOfDOMElement(ri, rowElement, childName, val);
								}	// end of else not an attribute name
							}	// end of if cell changed
						}	// end of for childNum
					}	// end of updated case
				}	// end of case where row changed but not a newly inserted row
			}	// end of while
		}	// end of if numberOfChangedRows>0
	}	// end of updateTable


    public Collection getParameterNames() {
        ArrayList names = new ArrayList();
		names.add(RES_PARAM_PROTOCOL_TYPE);
		names.add(RES_PARAM_PROTOCOL_STRING);
		names.add(RES_PARAM_FILENAME_PREFIX);
		return names;

    }

    public Collection getCommandNames() {
        ArrayList names = new ArrayList();
		names.add("READ");
		names.add("WRITE");
		names.add("CALL");
		return names;
    }

	 /**
	  * This method processes one field taking data from the document and placing it in the resources
	  * The code assumes that if a field has a counterpart in a document then the document is correctly formed.
	  * This may not be a good assumption based on real-world cases. You may want to check to ensure that children
	  * of the elements in the document are named as expected.
	  * @param ri the resource request interface
	  * @param docElem   the corresponding document element - may be null
	  * @param internalFieldName  the field name
	  * @exception com.evvalio.ufs.kernel.FormException if anything goes wrong
	  */
	 void readNonrepeatingValuesFromDocument(ResourceRequestInterface ri, org.jdom.Element docElem, String internalFieldName) throws FormException {
		String message;
		// if the field is repeating you do nothing
		if (ri.isFieldRepeatable(internalFieldName)) {
			return;
		}	// end of if

		if (docElem == null) {
			message = "Document element " + internalFieldName + " could not be found for reading ";
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of if

		// store the value of its body if its body is mapped
      if (ri.isFieldMapped(internalFieldName)) {
			ri.setFieldValue(internalFieldName, docElem.getText());
		}	// end of if

      // now process the children
		java.util.List childNames = ri.getChildren(internalFieldName);

		for (int childNum = 0; childNum < childNames.size(); childNum++) {
			String childName = (String) childNames.get(childNum);
			String externalName = ri.getFieldExternalName(childName);

			if (ri.isFieldAttribute(childName)) {
				String attrName = getAttributeNameInDOM(ri, childName);
				org.jdom.Attribute attr = docElem.getAttribute(attrName);
				// A mapped attribute missing from the document is an error here, whereas
				// fetchTable stores null for it.
				if (attr == null) {
					message = "Document attribute " + externalName + " of field " + internalFieldName + " could not be found in the XML document";
					ri.logFormError(message);
					throw new com.evvalio.ufs.kernel.FormException(message);
				}	// end of if

				ri.setFieldValue(childName, attr.getValue());
			}	// end of if
			else {   // process an element
				// getChild returns null when the element is absent. The recursive call then
				// throws, unless the child is a repeating field.
				readNonrepeatingValuesFromDocument(ri, docElem.getChild(externalName), childName);
			}	// end of else process an element
		}	// end of for
	}	// end of readNonrepeatingValuesFromDocument

	/**
	 * This method, the counterpart of readNonrepeatingValuesFromDocument,  processes one field  putting data from the
	 * field in the document
	 * The code assumes that if a field has a counterpart in a document then the document is correctly formed.
	 * This may not be a good assumption based on real-world cases. You may want to check to ensure that children
	 * of the elements in the document are named as expected.
	 * <p>
	 * Fields can be containers of other fields and sometimes fields are placed in attributes or values of elements.
	 * For each field (following the given hierarchy) in the form we place the value of the field in to the document.
 	 * @param ri the resource request interface
 	 * @param docElem the document element
 	 * @param internalFieldName  the name of the field that is being processed
	 * @exception com.evvalio.ufs.kernel.FormException on an error
	 */
	void writeNonrepeatingValuesToDocument(ResourceRequestInterface ri, Element docElem, String internalFieldName) throws FormException {
		// if the field is repeating you do nothing
		if (ri.isFieldRepeatable(internalFieldName)) {
			return;
		}	// end of if


		String message;
		if (docElem == null) {
			message = "Document element " + internalFieldName + " could not be found for writing ";
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of if

		// store the value of its body if it is mapped
      if (ri.isFieldMapped(internalFieldName)) {

			List content = docElem.getContent();
			// If this doesn't contain anything then just set the text
			// otherwise every text node already in there is replaced.
			if (content.size() > 0) {
				Iterator contentIt = content.iterator();
				while (contentIt.hasNext()) {
					Object contentItem = contentIt.next();
					if (contentItem instanceof org.jdom.Text) {
						((org.jdom.Text) contentItem).setText(ri.getFieldValueAsString(internalFieldName));
					}	// end of if
				}	// end of while

			}
			else {
				docElem.setText(ri.getFieldValueAsString(internalFieldName));
			}	// end of if

		}	// end of if it is mapped




	 // loop over all children setting the atttibutes or sub elements
     java.util.List childNames = ri.getChildren(internalFieldName);
	 for (int childNum = 0; childNum < childNames.size(); childNum++) {  // loop over children
		 String childName = (String) childNames.get(childNum);

		 // set the attributes

		 if (ri.isFieldAttribute(childName)) {
			// a null value is written as an empty attribute

			if (ri.isFieldMapped(childName)) {
				String attrName = getAttributeNameInDOM(ri, childName);
				Object attrVal = ri.getFieldValue(childName);

				// A null field value is written as an empty attribute, so the attribute is always
				// present after a write.
				String attrValue = (attrVal != null) ? attrVal.toString() : "";


				org.jdom.Attribute attr = new org.jdom.Attribute(attrName, attrValue);
				docElem.setAttribute(attr);
			}	// end of is mapped

		 }	// end of if attribute
		 else {   // process an element

			 String externalChildName = ri.getFieldExternalName(childName);
			 // A missing child element makes the recursive call throw unless that child is
			 // repeating. The skeleton from createNewDocument supplies every non-repeating child.
			 writeNonrepeatingValuesToDocument(ri, docElem.getChild(externalChildName), childName);
		 }	// end of else process an element
	 }	// end of for childNum
	}	// end of writeNonrepeatingValuesToDocument


	/**
	 * This method creates the empty child elements of one field in the document. For each container node it creates
	 * the body with descendants that are either containers or leaves; repeating children and attributes are skipped.
 	 * @param ri the resource request interface
 	 * @param docElem the document element
 	 * @param internalFieldName  the field or table that is being processed
	 * @exception com.evvalio.ufs.kernel.FormException on an error
	 */
	void createNonrepeatingChildContent(ResourceRequestInterface ri, Element docElem, String internalFieldName) throws FormException {
		// if the field is a leaf then we don't need to do anything
		// because its contents will be managed above.
		if (ri.getChildCount(internalFieldName) == 0) {
			return;
		}	// end of if


		String message;
		if (docElem == null) {
			message = "Document element " + internalFieldName + " is null ";
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of if

		// store the value of its body if it is mapped
      if (ri.isFieldMapped(internalFieldName)) {
			docElem.setText((String) ri.getFieldValue(internalFieldName));
		}	// end of if

		java.util.List childNames = ri.getChildren(internalFieldName);

		// loop over all children creating the sub elements
		for (int childNum = 0; childNum < childNames.size(); childNum++) {  // loop over children
			String childName = (String) childNames.get(childNum);

			// Repeating children get no element here; their rows are added by updateTable.
			// Attributes are set on the parent instead of being created as elements.
			if (!ri.isFieldRepeatable(childName) && !ri.isFieldAttribute(childName)) {

				String externalName = ri.getFieldExternalName(childName);
				docElem.addContent(new org.jdom.Element(externalName));
				// getChild returns the first child with this name, which is the one just added as
				// long as the names of sibling fields differ.
				createNonrepeatingChildContent(ri, docElem.getChild(externalName), childName);
			}	// end of if process an element
		}	// end of for childNum
	}	// end of createNonrepeatingChildContent

	/**
	 * This method gets all mapped, non-repeating leaf nodes which are descendants of the given field
 	 * @param ri the resource request interface
 	 * @param fieldName  the name of the container
	 * @exception com.evvalio.ufs.kernel.FormException is thrown on an error
	 * @return a <code>java.util.List</code>of <code>String</code> objects - the fields that are the result of
	 *  traversing the hierarchy
	 */
	private java.util.List getNonrepeatingMappedChildNames(ResourceRequestInterface ri, String fieldName) throws FormException {

		// The capacity is only a starting size. The result holds mapped, non-repeating leaves at
		// any depth, not just direct children.
		java.util.List result = new java.util.ArrayList(ri.getChildCount(fieldName));
		java.util.List allChildNames = getLeafNodesOfField(ri, fieldName);

		for (int childNum = 0; childNum < allChildNames.size(); childNum++) {
			String childName = (String) allChildNames.get(childNum);
			// for each child we check to see if it is mapped
			if (ri.isFieldMapped(childName) && !ri.isFieldRepeatable(childName)) {
				result.add(childName);
			}	// end of if it is mapped
		}	// end of for childNum

		return result;
	}	// end of getNonrepeatingMappedChildNames

	/**
	 * This method computes the x-path to the set of rows for the given table.
	 * For each repeating ancestor the path is restricted by the current values of its key fields.
 	 * @param ri the resource request interface
 	 * @param tableId  the name of the table or field
	 * @exception com.evvalio.ufs.kernel.FormException is thrown on an error
	 * @return the XPath
	 */
	private String pathToRowsOfTableFromRoot(ResourceRequestInterface ri, String tableId) throws FormException {

		// The path is built from the table outward, and each repeating ancestor is prepended with
		// its key predicate. Non-repeating ancestors add nothing, because the leading // already
		// matches at any depth. Example: items inside repeating orders with current orderNumber 15
		// give //order[orderNumber='15']//item.
		String currentFieldName = tableId;
		String currentTag = ri.getFieldExternalName(tableId);

		String result = "//" + currentTag;

		String keysString = null;

		while (ri.hasParent(currentFieldName)) {
			currentFieldName = ri.getParent(currentFieldName);
			currentTag = ri.getFieldExternalName(currentFieldName);

			if (ri.isFieldRepeatable(currentFieldName)) {
				// for each table determine the key columns and their values (key concatenation)
				keysString = getCurrentValueKeysToRepeatingElement(ri, currentFieldName);
				result = "//" + currentTag + "[" + keysString + "]" + result;
			}	// end of if
		}	// end of while

		return result;
	}	// end of pathToRowsOfTableFromRoot

	/**
	 * This method returns a query on elements.  From the current values of the fields of a particular row.
	 * @param ri the resource request interface used to get field information
	 * @param repeatingFieldName the internal field name that corresponds to a repeating elements (e.g. a row)
	 * @exception com.evvalio.ufs.kernel.FormException
	 * @return a String which excludes the parent node of the repeatingElement (e.g. orderNumber='15')
	 */
	private String getCurrentValueKeysToRepeatingElement(ResourceRequestInterface ri, String repeatingFieldName) throws FormException {
		String message;

		String result = "";

		boolean useGivenKeys = false;

		java.util.List childList = getNonrepeatingMappedChildNames(ri, repeatingFieldName);

		// first check to see if one of the key fields is found and if so then we will use that
		if (keyFieldFound(ri, childList)) {
			useGivenKeys = true;
			childList = filterNamesToUseAsKeys(ri, childList);
		}	// end of if key values

		for (int childNum = 0; childNum < childList.size(); childNum++) {
			String childName = (String) childList.get(childNum);
			String externalChildName = ri.getFieldExternalName(childName);
			String currentValue = (String) ri.getFieldValue(childName);

			// Null current values are skipped, or they fail if they belong to a key field.
			if (currentValue != null) {	// if it is not null then add it into the string
				if (result.length() != 0) {
					result += " and ";
				}	// end of if
				if (ri.isFieldAttribute(childName)) {
					String attributeName = getAttributeNameInDOM(ri, childName);
					result += ATTRIBUTE_CHARACTER + attributeName + "=" + toXPathLiteral(currentValue);
				}	// end of if
				else {
					result += externalChildName + "=" + toXPathLiteral(currentValue);
				}	// end of else
			}	// end of if not null
			else {   // currentValue is null
				if (useGivenKeys) {
					message = "Key resource fieldName " + childName + " of table " + repeatingFieldName + " cannot be null";
					ri.logFormError(message);
					throw new com.evvalio.ufs.kernel.FormException(message);
				}	// end of if
			}	// end of current value is null
		}	// end of for childNum

		// if the result is blank then throw an error

		if (result.equals("")) {
			message = "Unique path to table " + repeatingFieldName + " cannot be null - no values found for any children!";
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of if

		return result;
	}	// end of getCurrentValueKeysToRepeatingElement


	/**
	 * This method returns a query on elements.  From the original values of the cells of a particular row.
	 * @param ri the resource request interface used to get field information
	 * @param internalFieldName the internal field name that corresponds to a repeating elements (e.g. a row)
	 * @param tr the row object that contains the original values of the cells
	 * @exception com.evvalio.ufs.kernel.FormException if anything goes wrong
	 * @return a String which excludes the parent node of the repeatingElement (e.g. orderNumber='15')
	 */
	private String getKeysForUniqueRow(ResourceRequestInterface ri, String internalFieldName, TableRow tr) throws FormException {
		String originalValue;
		String message;
		String result = "";

		boolean useGivenKeys = false;

		java.util.List childList = getNonrepeatingMappedChildNames(ri, internalFieldName);

		// first check to see if one of the key fields is found and if so then we will use that
		if (keyFieldFound(ri, childList)) {
			useGivenKeys = true;
			childList = filterNamesToUseAsKeys(ri, childList);
		}	// end of if key values

		for (int childNum = 0; childNum < childList.size(); childNum++) {
			String childName = (String) childList.get(childNum);
			String externalChildName = ri.getFieldExternalName(childName);
			TableCell cell = tr.getCell(childName);
			originalValue = cell.getOriginalStringValue();

			if (originalValue != null) {
				if (result.length() != 0) {
					result += " and ";
				}	// end of if
				if (ri.isFieldAttribute(childName)) {
					String attributeName = getAttributeNameInDOM(ri, childName);
					result += ATTRIBUTE_CHARACTER + attributeName + "=" + toXPathLiteral(originalValue);
				}	// end of if
				else {
					result += externalChildName + "=" + toXPathLiteral(originalValue);
				}	// end of else
			}	// end of if originalValue not null
			else {   // originalValue is null
				if (useGivenKeys) {
					message = "Key resource fieldName " + childName + " of table " + internalFieldName + " cannot be null";
					ri.logFormError(message);
					throw new com.evvalio.ufs.kernel.FormException(message);
				}	// end of if
			}	// end of original value is null
		}	// end of for childNum

		// if the result is blank then throw an error

		if (result.equals("")) {
			message = "Unique row of table " + internalFieldName + " cannot be null";
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of if



		return result;
	}	// end of getKeysForUniqueRow


	/**
	 * Quotes a value as an XPath string literal, using concat() when it contains both quote characters.
	 * @param value the value to quote
	 * @return the XPath literal
	 */
	private static String toXPathLiteral(String value) {
		// With no apostrophe, single quotes are enough. Example: abc becomes 'abc'.
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		// With an apostrophe but no double quote, double quotes are used. Example: it's becomes
		// "it's".
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// Both quote kinds are present, so every apostrophe is split out as a double-quoted piece.
		// Example: a'b"c becomes concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}	// end of toXPathLiteral


	/**
	 * This method checks to ensure that  at least one of the given fields is keyed.
 	 * @param ri the resource request interface
	 * @param childNames the names of the children of the field
	 * @exception com.evvalio.ufs.kernel.FormException on an error of setting up the values
	 * @return true if at least one field is keyed - otherwise false
	 */
	private boolean keyFieldFound(ResourceRequestInterface ri, java.util.List childNames) throws FormException {
		boolean result = false;

		for (int childNum = 0; childNum < childNames.size(); childNum++) {
			// The search stops at the first key field found.
			String childName = (String) childNames.get(childNum);
			if (ri.isFieldKey(childName)) {
				result = true;
				break;
			}	// end of if

		}	// end of for
		return result;
	}	// end of keyFieldFound

	/**
	 * This method determines which fieldNames match the ones marked as keys
	 * @param ri the resource request interface
	 * @param childNames the names of the children of the field
	 * @exception com.evvalio.ufs.kernel.FormException on an error of setting up the values
	 * @return a java.util.List&lt;String&gt; the names of the fields that are flagged to be keys
	 */
	private java.util.List filterNamesToUseAsKeys(ResourceRequestInterface ri, java.util.List childNames) throws FormException {

		// Keys keep their order from the leaf list, so the predicate order follows the field
		// order.
		java.util.List result = new java.util.ArrayList(childNames.size());


		for (int childNum = 0; childNum < childNames.size(); childNum++) {
			String childName = (String) childNames.get(childNum);
			if (ri.isFieldKey(childName)) {
				result.add(childName);
			}
		}	// end of for

		return result;
	}	// end of filterNamesToUseAsKeys


	/**
	 * This method finds the root field name if it exists.
	 * @param ri  the resource request interface
	 * @return  the name of the root
	 * @exception com.evvalio.ufs.kernel.FormException if anything goes wrong
	 */
	private String findRootField(ResourceRequestInterface ri) throws FormException {
		boolean foundTopLevelParent = false;
		String elemName;
		String result = null;
		String message;

		java.util.List topLevelElements = ri.getTopLevelFieldNames();

		for (int elemNum = 0; elemNum < topLevelElements.size(); elemNum++) {
			 elemName = (String) topLevelElements.get(elemNum);

			// Top-level fields without children are ignored. Exactly one top-level container is
			// allowed: none or more than one throws.
			if (ri.hasChildren(elemName)) {
				if (foundTopLevelParent) {
					message = "The root field name is ambiguous - more than one was found ";
					ri.logFormError(message);
					throw new com.evvalio.ufs.kernel.FormException(message);
				}	// end of if
				foundTopLevelParent = true;
				result = elemName;
			}	// end of if
		}	// end of for

		if (result == null) {
			message = "A root field name could not be found ";
			ri.logFormError(message);
			throw new com.evvalio.ufs.kernel.FormException(message);
		}	// end of if


		return result;
	}	// end of findRootField

	/**
	 * This method creates a new document and initializes it with the top level name.  It is called
	 * to ensure that there is a document.
	 * @param ri  the resource request interface
	 * @exception com.evvalio.ufs.kernel.FormException if anything goes wrong
	 */
	public void createNewDocument(ResourceRequestInterface ri) throws com.evvalio.ufs.kernel.FormException {
		// Any existing document is discarded and replaced by an empty skeleton built from the
		// single root field.
		document = new Document();

		String documentRoot = findRootField(ri);

		String externalName = ri.getFieldExternalName(documentRoot);
		document.setRootElement(new org.jdom.Element(externalName));

		org.jdom.Element root = document.getRootElement();
		createNonrepeatingChildContent(ri, root, documentRoot);
	}


	/**
	 * This writes an element to standard output
	 * @param elem  the element to be written
	 * @exception com.evvalio.ufs.kernel.FormException on an error
	 */
	private void debugElement(org.jdom.Element elem) throws com.evvalio.ufs.kernel.FormException {
		Format outFormat = Format.getPrettyFormat();
		outFormat.setExpandEmptyElements(true);
		XMLOutputter outputter = new XMLOutputter(outFormat);
		try {
			outputter.output(elem, System.out);
		} catch (java.io.IOException ioe) {
			throw new com.evvalio.ufs.kernel.FormException("Unable to write to System.out " + ioe.getMessage());
		}    	// end of try/catch

	}

	/**
	 * This method is called to get the leaves of a given field.
	 * @param ri  the resource request interface
	 * @param fieldName  the field name
	 * @return a <code>java.util.List</code> of <code>String</code> objects representing the field names that have no children
	 * @exception com.evvalio.ufs.kernel.FormException if anything goes wrong
	 */
	private java.util.List getLeafNodesOfField(ResourceRequestInterface ri, String fieldName) throws FormException {
		java.util.List result = new java.util.ArrayList();

		// get all non-repeating descendants of the field
		java.util.List childNames = ri.getAllNonRepeatingDescendants(fieldName);
		for (int child = 0; child < childNames.size(); child++) {
			 String childName = (String) childNames.get(child);
			 // Container fields are dropped, so only fields that can hold a value are returned.
			 if (!ri.hasChildren(childName)) {
				 result.add(childName);
			 }	// end of if
		}	// end of for
		return result;
	}	// end of getLeafNodesOfField method



	/**
	 * When a field is an attribute of the element the attribute name in the element is
	 * the external name of the field.
	 * @param ri the resource request interface
	 * @param childName this is the child (leaf element) name
 	 * @return the attibute name
	 */
	private String getAttributeNameInDOM(ResourceRequestInterface ri, String childName) throws FormException {
		// The attribute name is the bare external name. The @ prefix is added only where an XPath
		// is built.
		return ri.getFieldExternalName(childName);
	}	// end of getAttributeNameInDOM method

	/**
	 * Given a DOM element or attribute this method gets the corresponding field name of that object
	 * @param ri the resource request interface
	 * @param obj the DOM object
 	 * @return the field  name as it is defined in the internal schema
	 */
	public String getFieldNameFromExternalDOMName(ResourceRequestInterface ri, Object obj) throws FormException {
		 String result = "";

		 if (!(obj instanceof org.jdom.Element) && !(obj instanceof org.jdom.Attribute)) {
			 String message = " Object " + obj.toString() + "is not an Element or and Attribute";
			 throw new com.evvalio.ufs.kernel.FormException(message);
		 }	// end of if
		 // Example: attribute id on item inside order inside orders gives [id, item, order,
		 // orders].
		 ArrayList ancestorList = makeAncestorsList(obj);
		 result = ri.getFieldNameFromAncestorList(ancestorList);
		 return result;
	}	// end of getFieldNameFromExternalDOMName


	/**
	 * @param obj the element or attribute
	 * @return an <code>java.util.ArrayList</code> of the names of the object and of each of its ancestor
	 *  elements, starting with the object and ending with the root element
	 */
	private ArrayList makeAncestorsList(Object obj) {


		 ArrayList result = new ArrayList();
		 String docFieldName = "";
		 org.jdom.Element parent = null;
		 // get the parent and the name
		 if (obj instanceof org.jdom.Element) {

			 org.jdom.Element elem = (org.jdom.Element) obj;
			 docFieldName = elem.getName();
			 parent = elem.getParentElement();
		 }	// end of if it is an element
		 else if (obj instanceof org.jdom.Attribute) {
			 org.jdom.Attribute attrib = (org.jdom.Attribute) obj;

			 docFieldName = attrib.getName();
			 // For an attribute, the owning element is the first ancestor recorded after the
			 // attribute's own name.
			 parent = attrib.getParent();
		 }	// end of else

		 // Now we have to get all the ancestors starting with the given object and ending with the root node.
		 result.add(docFieldName);
		 org.jdom.Element currentElement = parent;

		 // The walk stops at the root element, whose parent element is null, so the document node
		 // itself is not listed.
		 while (currentElement != null) {

			 result.add(currentElement.getName());
			 currentElement = currentElement.getParentElement();

		 }	// end of while


		 return result;
	 }	// end of makeAncestorsList

}	// end of XMLCustomResourceExample class
