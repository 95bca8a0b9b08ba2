import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.kernel.SystemVariableType;
import com.evvalio.ufs.mapping.CustomResourceInterface;
import com.evvalio.ufs.mapping.ResourceRequestInterface;
import com.evvalio.ufs.mapping.TableCell;
import com.evvalio.ufs.mapping.TableDataInterface;
import com.evvalio.ufs.mapping.TableRow;
import com.evvalio.ufs.mapping.XMLFilenameSequence;
import com.evvalio.xml.XMLException;
import com.evvalio.xml.XMLNamespace;
import com.evvalio.xml.XMLNamespaceResolver;
import com.evvalio.xml.XMLUtil;
import com.evvalio.xml.XPathExpression;
import com.evvalio.xml.XPathNamespaceResolver;
import com.evvalio.xml.XPathUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Maps form fields to an XML document, writing a request document and reading a response document
 * through a file directory or a URL. Both documents are kept on the instance between commands.
 */
public class XMLCustomResource implements CustomResourceInterface {
    /**
     * Built by the first WRITE or updateTable on this instance and reused afterwards.
     */
    protected Document requestDocument;

    /**
     * The response data from a CALL
     */
    protected Document responseDocument;

    /**
     * This is used to speed up the determination of a namespace mapping to
     * a prefix.
     */
    protected ArrayList namespacePrefixCache;

    private String protocolType;
    private String protocolString;
    private String fileNamePrefix;
    /**
     * Set while performCall writes, so that the reply to the posted document is kept in
     * callReply for the read that follows.
     */
    private boolean calling;
    private InputStream callReply;
    /**
     * These are rebuilt by initialiseNameSpaces on every execute and updateTable.
     */
    protected transient XPathNamespaceResolver resolver;
    protected transient HashMap namespaces;

    private static final String PROTOCOL_TYPE_FILE = "FILE";
    private static final String PROTOCOL_TYPE_URL = "URL";
    private static final String FILENAME_SEQUENCE_PADDING = "00000";

    private static final String RES_PARAM_PROTOCOL_TYPE = "PROTOCOL_TYPE";
    private static final String RES_PARAM_PROTOCOL_STRING = "PROTOCOL_STRING";
    private static final String RES_PARAM_FILENAME_PREFIX = "FILENAME_PREFIX";

    private static final String DEBUG_PREFIX = "XML Custom Resource Example";

    /** Xpath Attritbute Character */
    public static final String ATTRIBUTE_CHARACTER = "@";

    /** Namespace Parameters prefixed by default as read in configuration */
    protected static final String RES_PARAM_PREFIXED_NAMESPACES = "Namespaces (Prefixed)";

    /** Default Namespace Parameters as read in configuration */
    protected static final String RES_PARAM_UNPREFIXED_NAMESPACES = "Namespaces (Default)";

    /**
     * This type consists of a straight path in the document<br>
     * i.e. /element_1/element_2/element_3 etc...<br>
     * There may be key predicates in the search where repeating elements are met
     */
    public static final int SEARCH_TYPE_ABSOLUTE_XPATH = 0;

    /**
     * This type consists of a straight path in the document<br>
     * i.e. ./element_1/element_2/element_3 etc...<br>
     * There may be key predicates in the search where repeating elements are met.
     * This search type will not search over repeating elements ASSUMING
     * the context is at the repeating row element.
     */
    public static final int SEARCH_TYPE_RELATIVE_XPATH = 1;

    /**
     * This type consists of the field's element name with a '//' added.
     * It is used in an XPath to find an element anywhere in the
     * document<br>
     * i.e. //element_3<br>
     * NOTE - This search returns multiple results as it will search the
     * whole document (as opposed to an Absolute Xpath search).
     */
    public static final int SEARCH_TYPE_ANY_PATH = 2;

    /**
     * This type consists of the field's element name prefixed with the
     * 'ancestor-or-self::' axis. It is used to find an element that is either
     * the context element or one of its ancestors<br>
     * i.e. ancestor-or-self::element_3
     */
    public static final int SEARCH_TYPE_TABLE = 3;

    private static final String defaultEncoding = "UTF-8";

    /**
     * Executes a command. Provides access to command for non-streamable types.
     *
     * @param requestInterface
     *            Interface to application
     * @param command
     *            to execute
     */
    public String execute(ResourceRequestInterface requestInterface, String command) throws FormException {
        // Protocol and namespace parameters are reloaded on every command, so the resolver always
        // matches the current configuration.
        getCallParameters(requestInterface);

        if (command.equals("WRITE")) {
            performWrite(requestInterface);
        } else if (command.equals("READ")) {
            performRead(requestInterface);
        } else if (command.equals("CALL")) {
            performCall(requestInterface);
        } else {
            throw new FormException("Error - custom resource does not support command " + command);
        }
        return "OK";
    }

    /**
     * Grab parameters from a call
     *
     * @see CustomResourceInterface#execute(ResourceRequestInterface, String)
     */
    protected void getCallParameters(ResourceRequestInterface requestInterface) throws FormException {
        String type = requestInterface.getParameterValue(RES_PARAM_PROTOCOL_TYPE, true);
        // A missing protocol type becomes "" rather than null, so the equals checks cannot throw.
        protocolType = type != null ? type.toUpperCase() : "";
        protocolString = requestInterface.getParameterValue(RES_PARAM_PROTOCOL_STRING, true);

        initialiseNameSpaces(requestInterface);
    }

    /**
     * Perform a READ from a file or URL
     */
    private void performRead(ResourceRequestInterface requestInterface) throws FormException {
        // This debug output shows the responseDocument from the previous read, before it is
        // replaced below; on the first read it is null.
        if (requestInterface.isDebug()) {
            try {
                requestInterface.logFormDebug(DEBUG_PREFIX + " in performRead() - XML document written to console");
                if (responseDocument == null) {
                    System.out.println("Element is NULL");
                } else {
                    transform(responseDocument, new PrintWriter(System.out));
                }
            } catch (Exception ioe) {
                throw new FormException("Unable to write to console " + ioe.getMessage());
            }
        }

        InputStream is = null;
        // Every protocol type other than FILE, including an empty one, takes the URL branch.
        if (protocolType.equals(PROTOCOL_TYPE_FILE)) {
            String fileName = getFileName(requestInterface);
            File file = new File(fileName);
            if (file.isFile()) {
                try {
                    is = new FileInputStream(file);
                } catch (IOException e) {
                    throw new FormException("DOM document construction failed :" + e.getMessage());
                }
            } else {
                throw new FormException("File " + fileName + " does not exist");
            }
        } else if (callReply != null) {
            // A CALL reads the reply to the document that its write posted.
            is = callReply;
            callReply = null;
        } else {
            try {
                URL url = new URL(protocolString);
                URLConnection uc = url.openConnection();
                uc.setDoOutput(true);
                uc.setDoInput(true);
                uc.setUseCaches(true);
                uc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                is = uc.getInputStream();
            } catch (MalformedURLException e) {
                throw new FormException("XMLResource.readXml failed: " + e.getMessage());
            } catch (java.io.IOException e) {
                throw new FormException("XMLResource.readXml failed: " + e.getMessage());
            }
        }

        try {
            // Each read replaces responseDocument, and fetchTable later reads rows from it.
            responseDocument = XMLUtil.read(new InputStreamReader(is));
            if (requestInterface.isDebug()) {
                transform(responseDocument, new PrintWriter(System.out));
            }
        } catch (XMLException se) {
            throw new FormException("DOM document construction failed :" + se.getMessage());
        }

        String rootField = findRootField(requestInterface);
        // Field values are read from the root down, using absolute paths from the document
        // element.
        readNonRepeatingValues(requestInterface, responseDocument.getDocumentElement(), rootField);
    } // end performRead

    /**
     * Build the file name from the directory given as protocol string and the
     * filename prefix parameter
     */
    private String getFileName(ResourceRequestInterface requestInterface) throws FormException {
        // No separator is inserted between directory and prefix, so the directory needs a trailing
        // one: "/data/" + "order" gives "/data/order". Only a null prefix is rejected.
        if (new File(protocolString).isDirectory()) {
            fileNamePrefix = requestInterface.getParameterValue(RES_PARAM_FILENAME_PREFIX, true);
            if (fileNamePrefix == null) {
                throw new FormException("XMLResource.writeXml failed for: " + requestInterface.getRequestingResourceId()
                        + " - Filename is blank");
            }
            return protocolString + fileNamePrefix;
        } else {
            throw new FormException("XMLResource.writeXml failed for: " + requestInterface.getRequestingResourceId() + " - "
                    + protocolString + " is not a valid directory name");
        }
    }

    /**
     * Perform a WRITE to a file or URL
     */
    private void performWrite(ResourceRequestInterface requestInterface) throws FormException {
        //if the document does not exists then create a new one
        if (requestDocument == null) {
            createNewDocument(requestInterface);
        }
        String rootField = findRootField(requestInterface);
        writeNonrepeatingValues(requestInterface, requestDocument.getDocumentElement(), rootField);

        if (requestInterface.isDebug()) {
            requestInterface.logFormDebug(DEBUG_PREFIX + " in performWrite() - XML document written to console");
            transform(requestDocument, new PrintWriter(System.out));
        }

        // The file is named directory + prefix + "_" + a sequence zero-padded to five digits +
        // ".xml", so sequence 42 gives "order_00042.xml". A sequence of six or more digits gets no
        // padding.
        if (protocolType.equals(PROTOCOL_TYPE_FILE)) {
            //Get the file name from the directory and prefix parameters
            String fileName = getFileName(requestInterface);

            //Get the next file sequence number
            int nextSeq = XMLFilenameSequence.incrementSequence(requestInterface);

            //Convert it to a string
            String sequenceText = Integer.toString(nextSeq);

            //Calculate the amount of padding required on the incrementing number
            int paddingLength = Math.max(0, FILENAME_SEQUENCE_PADDING.length() - sequenceText.length());

            //get the padding text
            String paddedSequence = FILENAME_SEQUENCE_PADDING.substring(0, paddingLength) + sequenceText;

            //Append these all together
            fileName = fileName + "_" + paddedSequence + ".xml";
            try {
                // Bytes are produced by this UTF-8 writer, and writeNode omits the XML
                // declaration, so the file has no declaration.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fileName), defaultEncoding);
                try {
                    transform(requestDocument, writer);
                } finally {
                    writer.close();
                }
            } catch (IOException ioe) {
                throw new FormException("Unable to write to file " + fileName + " " + ioe.getMessage());
            }
            // $FILE_NAME receives the full path of the file just written.
            requestInterface.setSystemVariable(SystemVariableType.$FILE_NAME, fileName);

        } else {

            try {
                URL url = new URL(protocolString);
                URLConnection uc = url.openConnection();
                uc.setDoOutput(true);
                uc.setDoInput(true);
                uc.setUseCaches(true);
                uc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                DataOutputStream dos = new DataOutputStream(uc.getOutputStream());

                transform(requestDocument, new PrintWriter(dos));

                //Retrieving the input stream forces the request to be sent
                InputStream reply = uc.getInputStream();
                if (calling) {
                    callReply = reply;
                } else {
                    reply.close();
                }

            } catch (MalformedURLException e) {
                throw new FormException("XMLResource.writeXml failed: " + e.getMessage());
            } catch (java.io.IOException e) {
                throw new FormException("XMLResource.writeXml failed: " + e.getMessage());
            }
        }
    }

    /**
     * Calls Read and Write for use with URL's
     */
    protected void performCall(ResourceRequestInterface requestInterface) throws FormException {
        // The write posts requestDocument to PROTOCOL_STRING. The read then parses the reply to
        // that post.
        if (!protocolType.equals(PROTOCOL_TYPE_URL)) {
            throw new FormException("CALL command must have PROTOCOL_TYPE URL");
        }
        calling = true;
        try {
            performWrite(requestInterface);
        } finally {
            calling = false;
        }
        performRead(requestInterface);
    }

    /**
     * Fetches any table data from an XML document and sets it into the
     * request interface for ultimate use in the presenter.
     *
     * @param ri -the ResourceRequest implementation to set
     * @param tableId -the screen element name of the grid/table
     * @throws FormException
     */
    public void fetchTable(ResourceRequestInterface ri, String tableId) throws FormException {

        // fetchTable reads only the responseDocument left by an earlier READ or CALL on this
        // instance. It does not reload parameters, so it uses the namespaces from the last execute
        // or updateTable.
        if (responseDocument == null) {
            String message = "Fetchtable illegal at this time - must issue CALL first";
            ri.logFormError(message);
            throw new FormException(message);
        }

        //Init vars
        TableDataInterface tdi = ri.createNewTableData();
        // The table field itself gets no key predicate, so the path selects every row under the
        // keyed ancestors.
        String tableXPath = getXPathSearchString(tableId, ri, SEARCH_TYPE_ABSOLUTE_XPATH);
        if (tableXPath == null) {
            return;
        }
        List allElementsInPath = null;

        /**
         * Execute the xpath search for the table rows
         */

        try {
            Element root = getResponseDocumentRoot();
            if (root == null) {
                ri.setTableData(tableId, tdi);
                return;
            } else {
                XPathExpression exp = XPathUtil.getXPath().makeXPathExpression(tableXPath, resolver, null);
                // Every node the table path selects is cast to Element below, so the path must
                // select elements only.
                allElementsInPath = exp.evaluateNodeList(root);
            }

        } catch (Exception e) {
            String message = ("Error with xpath execution for Xpath: " + tableXPath + " original message: " + e.getMessage());
            ri.logFormError(message);
            throw new FormException(message);
        }

        /**
         * For all elements (rows) in the table, process the cells
         */
        for (int rowNum = 0; rowNum < allElementsInPath.size(); rowNum++) {

            //get the row Element from the List
            Element rowElement = (Element) allElementsInPath.get(rowNum);

            //Create a row
            TableRow row = tdi.createNewRow();

            //Set the element as the rows object for future reference
            row.setObject(rowElement);

            //getTheCell Names
            List cells = getNonrepeatingMappedChildNames(ri, tableId);

            //Process Each Table Cell
            for (int cellNum = 0; cellNum < cells.size(); cellNum++) {

                String childValue = null;
                String cellName = (String) cells.get(cellNum);

                //If the row is an attribute, a different search is performed
                if (ri.isFieldAttribute(cellName)) {
                    String attrName = ri.getFieldExternalName(cellName);
                    // Attribute cells are read from the row element itself. DOM getAttribute
                    // returns an empty string for a missing attribute without a namespace.
                    childValue = getAttributeValue(rowElement, attrName);
                } else {
                    //Search the sub nodes of the current row element
                    Element cellEle = getTableRowElement(ri, rowElement, cellName);
                    // A missing cell element gives a null cell value.
                    childValue = getValue(cellEle);
                }

                // Add the current cell/Node Value to this row
                row.addCell(cellName, childValue);
            }

            // Add the current row to the table
            tdi.addRow(row);
        }

        /**
         * Add the table to the ResourceRequest as the final step
         */
        ri.setTableData(tableId, tdi);
        return;
    }

    /**
     * Factory method for finding the element of a table cell.<br>
     * By default this performs a relative XPath search from the row element.
     * @param ri
     * @param table
     * @param cellName
     * @return
     * @throws FormException
     */
    protected Element getTableRowElement(ResourceRequestInterface ri, Element table, String cellName) throws FormException {
        return performXPathSearch(cellName, table, ri, SEARCH_TYPE_RELATIVE_XPATH);
    }

    private void setValueOfDOMElement(ResourceRequestInterface ri, Element parentElement, String childName, String value)
            throws FormException {

        Element child = performXPathSearch(childName, parentElement, ri, SEARCH_TYPE_RELATIVE_XPATH);
        if (child != null) {
            setValue(child, value);
        }
    }

    /**
     * Update and insert rows in a table.
     *
     * @param ri -the ResourceRequest implementation
     * @param tableId -the screen element name of the grid/table
     * @throws FormException
     */

    public void updateTable(ResourceRequestInterface ri, String tableId) throws FormException {
        // Parameters and namespaces are reloaded here, because updateTable is called without
        // execute.
        getCallParameters(ri);

        //a table must have a parent element
        if (!ri.hasParent(tableId)) {
            String message = "Table " + tableId + "must have a parent";
            ri.logFormError(message);
            throw new FormException(message);
        }

        //if the document does not exists then create a new one
        if (requestDocument == null) {
            createNewDocument(ri);
        }

        //initialise variables
        String parentName = ri.getParent(tableId);
        TableDataInterface tdi = ri.getTableData(tableId);

        //select the node indicated by the parent
        Element tableElement = performXPathSearch(parentName, getRequestDocumentRoot(), ri);

        if (tableElement == null) {
            String message = "Error finding table : " + tableId + " in XML Document";
            ri.logFormError(message);
            throw new FormException(message);
        }

        //do nothing if there are no row changes
        if (tdi.getNumberOfChangedRows() != 0) {

            //get the children of the table
            List childrenNames = getNonrepeatingMappedChildNames(ri, tableId);

            for (Iterator rowIter = tdi.getChangedRows(); rowIter.hasNext();) {
                TableRow row = (TableRow) rowIter.next();
                int rowChangeStatus = row.getRowChangeStatus();

                //Insert
                if (rowChangeStatus == 3) {
                    //create a new element
                    Element newRowElement = null;

                    //Create a new element with the external name
                    try {
                        // The empty skeleton of non-repeating descendants is built first, so the
                        // relative searches in setValueOfDOMElement below have elements to fill.
                        newRowElement = appendNewElement(tableId, tableElement, ri);
                        createNonrepeatingChildContent(ri, newRowElement, tableId);
                    } catch (FormException se) {
                        throw new FormException("Error Creating Child Element: " + se.getMessage());
                    }

                    //For each child of the table
                    for (int childNum = 0; childNum < childrenNames.size(); childNum++) {
                        String childName = (String) childrenNames.get(childNum);

                        //Get The value of the cell in the current column
                        TableCell cell = row.getCell(childName);
                        String valueOfCell = cell.getCurrentStringValue();

                        //If the field is an attribute,get the current node and create
                        //an attribute and add it to the current node
                        if (ri.isFieldAttribute(childName) && valueOfCell != null) {
                            //create attribute
                            if (ri.isFieldMapped(childName)) {
                                String attrName = ri.getFieldExternalName(childName);

                                //We need the parent of the attribute
                                String parent = ri.getParent(childName);

                                //We want this to be a ancestor test so that
                                //we still get finds when we are using child search expressions
                                Element attrParent = performXPathSearch(parent, newRowElement, ri,
                                        SEARCH_TYPE_TABLE);
                                // An owning element below the row is found by a relative search
                                if (attrParent == null) {
                                    attrParent = performXPathSearch(parent, newRowElement, ri,
                                            SEARCH_TYPE_RELATIVE_XPATH);
                                }

                                //Create Attribute on the attribute parent
                                if (attrParent != null) {
                                    createNewAttribute(attrName, valueOfCell, attrParent);
                                }
                            }
                        } else {
                            setValueOfDOMElement(ri, newRowElement, childName, valueOfCell);
                        }
                    }

                    //Add the new element as the row's object
                    row.setObject(newRowElement);
                } else {

                    // The row object is the element stored by fetchTable, or by the insert branch
                    // of an earlier updateTable call.
                    Element uniqueRow = (Element) row.getObject();
                    if (uniqueRow == null) {
                        String message = "Unique row element could not be found using Xpath: " + tableId;
                        ri.logFormError(message);
                        throw new FormException(message);
                    }

                    //Delete
                    if (rowChangeStatus == 2) {
                        // removeChild requires that uniqueRow is a direct child of tableElement.
                        // Otherwise DOM throws NOT_FOUND_ERR.
                        tableElement.removeChild(uniqueRow);

                    //Update
                    } else if (rowChangeStatus == 1) {

                        for (int childNum = 0; childNum < childrenNames.size(); childNum++) {
                            String childName = (String) childrenNames.get(childNum);
                            TableCell cell = row.getCell(childName);

                            //If the cells value has changed then change the underlying
                            //xml value
                            if (cell.valueHasChanged()) {
                                String val = cell.getCurrentStringValue();
                                cell.setOriginalValue(val);

                                //If its an attribute update the attribute
                                if (ri.isFieldAttribute(childName)) {
                                    String attrName = ri.getFieldExternalName(childName);
                                    Attr attr = getAttributeNode(childName, uniqueRow, ri);
                                    Element parent = performXPathSearch(ri.getParent(childName), uniqueRow, ri,
                                            SEARCH_TYPE_TABLE);
                                    if (parent == null) {
                                        parent = performXPathSearch(ri.getParent(childName), uniqueRow, ri,
                                                SEARCH_TYPE_RELATIVE_XPATH);
                                    }

                                    if (attr != null) {
                                        parent.removeAttributeNode(attr);
                                    }
                                    createNewAttribute(attrName, val, parent);

                                    //update the value of the current element
                                } else {
                                    setValueOfDOMElement(ri, uniqueRow, childName, val);
                                }
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    /**
     * Get the names of parameters that custom resource implementation uses.
     *
     * @return parameter names
     */
    public Collection getParameterNames() {
        ArrayList names = new ArrayList();
        names.add(RES_PARAM_PROTOCOL_TYPE);
        names.add(RES_PARAM_PROTOCOL_STRING);
        names.add(RES_PARAM_FILENAME_PREFIX);
        names.addAll(getNamespaceParameters());
        return names;
    }

    /**
     * Get the names of parameters that custom resource implementation uses to
     * read in namespaces
     *
     * @return parameter names for namespaces
     */
    protected Collection getNamespaceParameters() {
        ArrayList names = new ArrayList();
        names.add(RES_PARAM_PREFIXED_NAMESPACES);
        names.add(RES_PARAM_UNPREFIXED_NAMESPACES);
        return names;
    }

    /**
     * Get the names of the commands that this custom resource implementation
     * supports.
     *
     * @return command names
     */
    public Collection getCommandNames() {
        ArrayList names = new ArrayList();
        names.add("READ");
        names.add("WRITE");
        names.add("CALL");
        return names;
    }

    /**
     * Read in Non-repeated values<br>
     * The same document element is passed down as the search context
     * to the non-attribute children.
     *
     * @param ri
     * @param docElem
     * @param fieldName
     * @throws FormException
     */

    void readNonRepeatingValues(ResourceRequestInterface ri, Element docElem, String fieldName) throws FormException {
        //do nothing if field is repeatable - repeats handled in fetchTable method
        if (ri.isFieldRepeatable(fieldName)) {
            // Repeatable fields and everything below them are read by fetchTable, not here.
            return;
        } else {
            Element element = null;

            if (docElem != null) {
                element = performXPathSearch(fieldName, docElem, ri);

                if (ri.isFieldMapped(fieldName)) {
                    if (ri.isDebug()) {
                        System.out.println("Setting : " + fieldName + " to : " + docElem.getNodeValue() + " From element: "
                                + docElem.getNodeName());
                    }
                    // A field whose element is missing is set to null.
                    ri.setFieldValue(fieldName, getValue(element));
                }

                //Get the names of the children of this element
                List childNames = ri.getChildren(fieldName);

                //Process each child
                for (int childNum = 0; childNum < childNames.size(); childNum++) {
                    String childName = (String) childNames.get(childNum);

                    //get the value of the element's xml counterpart
                    String externalName = ri.getFieldExternalName(childName);

                    // If fieldName is an attribute
                    if (ri.isFieldAttribute(childName)) {
                        //get the attribute name
                        String attrName = ri.getFieldExternalName(childName);
                        // The attribute of a missing element is missing too
                        String attr = element != null ? getAttributeValue(element, attrName) : null;

                        if (attr == null) {
                            String message = "Document attribute " + externalName + " of field " + fieldName
                                    + " could not be found in the XML document";
                            ri.logFormError(message);
                            throw new FormException(message);
                        }
                        //Set the value to the request interface via the value retrieved
                        ri.setFieldValue(childName, attr);
                    } else {
                        // The document element, not the found element, is passed down, because
                        // child fields are searched with absolute paths from the root.
                        readNonRepeatingValues(ri, docElem, childName);
                    }
                } // for each fieldName
            } // if not null
        }
    }

    /**
     * Perform an Absolute XPath search.<br>
     * See performXPathSearch(String fieldName, Element docElem, ResourceRequestInterface ri,
     * int type)
     * @param fieldName
     * @param docElem
     * @param ri
     * @return Element identified by the field's xpath expression
     * @throws FormException
     */
    private Element performXPathSearch(String fieldName, Element docElem, ResourceRequestInterface ri)
            throws FormException {
        return performXPathSearch(fieldName, docElem, ri, SEARCH_TYPE_ABSOLUTE_XPATH);
    }

    /**
     * Perform a search for an Element using XPATH in the XML document
     *
     * @param   fieldName     The mapped name used to identify the element in XPATH
     * @param   docElem     The context element of the search
     * @param   ri The resource request
     * @param   type The type of XPath search to perform on the given field (one of
     * the SEARCH_TYPE constants)
     *
     * @return  Element     The result of the XPath Expression
     */
    protected Element performXPathSearch(String fieldName, Element docElem, ResourceRequestInterface ri, int type)
            throws FormException {
        //Get The XPath Search String
        String xpath = getXPathSearchString(fieldName, ri, type);

        //find the element linked to the XPath Search String
        Element element = null;
        try {
            // The expression is compiled on every call against the current resolver. Any prefix it
            // contains must be declared in the namespace parameters.
            XPathExpression exp = XPathUtil.getXPath().makeXPathExpression(xpath, resolver, null);
            // The cast means the expression must select an element or nothing. An attribute path
            // ending in @name would yield an Attr, so attribute fields are read through
            // getAttributeValue or getAttributeNode.
            element = (Element) exp.evaluateNode(docElem);
        } catch (XMLException te) {
            throw new FormException(te.getMessage());
        }
        return element;
    }

    /**
     * Write the non-repeating field values of the request interface into the XML document
     */
    protected void writeNonrepeatingValues(ResourceRequestInterface ri, Element docElem, String internalFieldName)
            throws FormException {
        //do nothing if field is repeatable - repeats handled in updateTable method

        if (docElem != null && !ri.isFieldRepeatable(internalFieldName)) {
            //the elements which will be written to
            Element element = performXPathSearch(internalFieldName, docElem, ri);
            if (ri.isFieldMapped(internalFieldName)) {
                //Get the field's current value as a string as this object is dynamically set
                String val = ri.getFieldValueAsString(internalFieldName);

                //set the current XML element value to the value from the request interface
                setValue(element, val);
            }

            //Get the names of the children of this element
            List childNames = ri.getChildren(internalFieldName);

            //Process each child element
            for (int childNum = 0; childNum < childNames.size(); childNum++) {

                String childName = (String) childNames.get(childNum);
                if (ri.isFieldAttribute(childName)) {

                    if (ri.isFieldMapped(childName)) {
                        //get the value of the element's xml counterpart
                        String attrName = ri.getFieldExternalName(childName);
                        Object attrVal = ri.getFieldValue(childName);
                        // A null attribute value is written as an empty attribute.
                        String attrValue = attrVal != null ? attrVal.toString() : "";
                        createNewAttribute(attrName, attrValue, element);
                    }
                } else {
                    // pass in the current state of the element under creation as
                    // the pointer will still need to be at this context
                    writeNonrepeatingValues(ri, docElem, childName);
                }
            }
        }
    }

    /**
     * Create a new set of non-repeating nodes in an XML Document
     */
    protected void createNonrepeatingChildContent(ResourceRequestInterface ri, Element docElem, String internalFieldName)
            throws FormException {
        //If there are not children just stop
        if (ri.getChildCount(internalFieldName) == 0) {
            return;
        } else {
            //The element must exist to process its children
            if (docElem == null) {
                String message = "Document element " + internalFieldName + " is null ";
                ri.logFormError(message);
                throw new FormException(message);
            }

            //Get the children from the request interface
            List childNames = ri.getChildren(internalFieldName);
            //Create child elements
            for (int childNum = 0; childNum < childNames.size(); childNum++) {
                String childName = (String) childNames.get(childNum);

                //Do not create child element if this element is repeatable,
                //an attribute or without an external name.
                if (!ri.isFieldRepeatable(childName) && !ri.isFieldAttribute(childName)
                        && ri.getFieldExternalName(childName) != null) {
                    //get the value of the element's xml counterpart
                    String externalName = ri.getFieldExternalName(childName);

                    //create a new element with the external name
                    Element newChild = createElement(externalName, childName, ri);

                    //append the element to this element
                    Element ele = (Element) docElem.appendChild(newChild);

                    //recurse down the elements children
                    createNonrepeatingChildContent(ri, ele, childName);
                }
            }
        }
    }

    /**
     * Get all Non Repeating leaf nodes belonging to fieldName that are mapped to an XML document
     */
    protected List getNonrepeatingMappedChildNames(ResourceRequestInterface ri, String fieldName) throws FormException {

        //Create ArrayList to hold all the names of the mapped children of the passed
        //internalField
        List result = new ArrayList(ri.getChildCount(fieldName));

        //Get all leaf node children of the internal field
        List allChildNames = getLeafNodesOfField(ri, fieldName);

        for (int childNum = 0; childNum < allChildNames.size(); childNum++) {
            String childName = (String) allChildNames.get(childNum);
            if (ri.isFieldMapped(childName) && !ri.isFieldRepeatable(childName)) {
                result.add(childName);
            }
        }
        return result;
    }

    /**
     * Determine the root field name of the document.<br>
     * The root field is the only top level field that has children.
     *
     * @param ri
     * @return
     * @throws FormException
     */

    private String findRootField(ResourceRequestInterface ri) throws FormException {

        boolean foundTopLevelParent = false;
        String result = null;

        List topLevelElements = ri.getTopLevelFieldNames();
        for (int elemNum = 0; elemNum < topLevelElements.size(); elemNum++) {
            String elemName = (String) topLevelElements.get(elemNum);

            //get the Top level field that has children
            if (ri.hasChildren(elemName)) {
                //If we have foiund more than one top level element then we have a problem!
                if (foundTopLevelParent) {
                    String message = "The root field name is ambiguous - more than one was found ";
                    ri.logFormError(message);
                    throw new FormException(message);
                }
                foundTopLevelParent = true;
                result = elemName;
            }
        }

        if (result == null) {
            String message = "A root field name could not be found ";
            ri.logFormError(message);
            throw new FormException(message);
        }

        return result;
    }

    /**
     * Create a new document and create the fields within it
     */
    protected void createNewDocument(ResourceRequestInterface ri) throws FormException {
        // Create a Document using the factory
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // requestDocument must be set before createElement below, which creates nodes through
            // it.
            requestDocument = db.newDocument();
        } catch (ParserConfigurationException pce) {
            throw new FormException("Error Creating Document: " + pce.getMessage());
        }

        //Get the documents root name
        String documentRoot = findRootField(ri);

        //Get the external name of the XML document root
        String externalName = ri.getFieldExternalName(documentRoot);

        //Create a new element with the external name
        Element root = createElement(externalName, documentRoot, ri);
        // A document built here is kept and reused by later WRITE and updateTable calls on this
        // instance. Later writes fill existing elements.
        requestDocument.appendChild(root);

        //Create the documents children from the given root node
        createNonrepeatingChildContent(ri, root, documentRoot);

    }

    /**
     * Get all leaf node children of the fieldName, which are part of the same set
     * of non-repeating children.<br>
     * i.e. Leaf nodes of Non-repeating elements
     *
     * @param ri
     * @param fieldName
     * @return
     */
    protected List getLeafNodesOfField(ResourceRequestInterface ri, String fieldName) throws FormException {
        List result = new ArrayList();
        List childNames = ri.getAllNonRepeatingDescendants(fieldName);

        //Iterate through the descentants tree
        for (int child = 0; child < childNames.size(); child++) {
            String childName = (String) childNames.get(child);

            //If the child has children of its own
            if (ri.hasChildren(childName)) {
                List children = ri.getChildren(childName);

                //An element with attribute children is treated as a leaf node
                //so that its value and attributes can be found
                for (Iterator i = children.iterator(); i.hasNext();) {
                    String nextChild = (String) i.next();
                    if (ri.isFieldAttribute(nextChild)) {
                        result.add(childName);
                        break;
                    }
                }

            } else {
                //otherwise we a leaf node so add to the result list
                result.add(childName);
            }
        }

        return result;
    }

    /**
     * Writes the root element of an XML document to a writer.
     * @param doc Document The document to transform  
     * @param writer Writer The writer to write to.
     */
    public static void transform(Document doc, Writer writer) throws FormException {
        //get the root element
        Element element = doc.getDocumentElement();

        //transform the element
        transformElement(element, writer);
    }

    /**
     * Writes an element to a writer; a serialisation error is a FormException.
     * @param ele Element The element to transform  
     * @param writer Writer The writer to write to.
     */
    public static void transformElement(Element ele, Writer writer) throws FormException {
        try {
            //Write the Node with the default encoding
            writeNode(ele, writer, null);

        } catch (XMLException io) {
            throw new FormException("Unable to write the XML document: " + io.getMessage());
        }
    }

    /**
     * Gets the value from a text element - Note that any CDATA values will
     * be returned as a string
     * @param e Element 
     * @return String The retrieved value
     */
    public String getValue(Element e) {
        String value = null;
        if (e != null) {
            NodeList list = e.getChildNodes();
            // The loop keeps the data of the last Text child, and CDATA sections count as Text. So
            // <a>x<b/>y</a> gives "y", and an element without text, or a null element, gives null.
            for (int i = 0; i < list.getLength(); i++) {
                Object o = list.item(i);

                if (o instanceof Text) {
                    value = ((Text) o).getData();
                }

            }
        }
        return value;
    }

    /**
     * Parses the comma-delimited prefixed and default namespace parameters
     * into the namespace map and builds the namespace resolver
     * @param ri The resource request
     */
    protected void initialiseNameSpaces(ResourceRequestInterface ri) throws FormException {
        String key = null;
        String value = null;

        namespaces = new HashMap();
        namespacePrefixCache = new ArrayList();
        ArrayList namespaceLocalCache = new ArrayList();

        //Get the namespaces parameter list
        String nsString = ri.getParameterValue(RES_PARAM_PREFIXED_NAMESPACES, true);

        //Initialise namespaces and resolver
        if (nsString != null && nsString.length() > 0) {

            //convert the namespaces string into key,value pair elements
            StringTokenizer st = new StringTokenizer(nsString, ",=");
            // Tokens alternate between prefix and URI, as in "a=urn:x,b=urn:y". Because both ','
            // and '=' are delimiters, a URI containing either character is split. Empty values
            // produce no token, so pairs after them shift.
            while (st.hasMoreTokens()) {
                if (key == null) {
                    key = st.nextToken();
                } else {
                    value = st.nextToken();

                    // Both lists share one map, so a prefix may appear only once across the
                    // prefixed and default parameters together.
                    if (namespaces.containsKey(key)) {
                        String msg = "Namespace prefix " + key
                                + " is specified more than once in namespace parameters";
                        throw new FormException(msg);
                    }
                    XMLNamespace namespace = new XMLNamespace(key, value);
                    // Prefixed namespaces keep their prefix on created elements and attributes;
                    // default-list entries are created in the namespace without a prefix.
                    namespaces.put(key, new XMLNamespaceWrapper(namespace, true));
                    namespaceLocalCache.add(namespace);
                    key = null;
                }
            }
        }

        //Get the namespaces parameter list
        nsString = ri.getParameterValue(RES_PARAM_UNPREFIXED_NAMESPACES, true);

        //Initialise namespaces and resolver
        if (nsString != null && nsString.length() > 0) {
            StringTokenizer st = new StringTokenizer(nsString, ",=");
            while (st.hasMoreTokens()) {
                if (key == null) {
                    key = st.nextToken();

                    //support empty namespaces
                    if (!st.hasMoreTokens()) {
                        value = "";
                        XMLNamespace namespace = new XMLNamespace(key, value);
                        namespaces.put(key, new XMLNamespaceWrapper(namespace, false));
                        namespaceLocalCache.add(namespace);
                    }
                } else {
                    value = st.nextToken();
                    if (namespaces.containsKey(key)) {
                        String msg = "Namespace prefix " + key
                                + " is specified more than once in namespace parameters";
                        throw new FormException(msg);
                    }
                    XMLNamespace namespace = new XMLNamespace(key, value);
                    namespaces.put(key, new XMLNamespaceWrapper(namespace, false));
                    namespaceLocalCache.add(namespace);
                    // Only default-list prefixes go into this cache, and only these are inherited
                    // by descendant fields through checkDefaultNamespace.
                    namespacePrefixCache.add(key);
                    key = null;
                }
            }
        }
        // The resolver gets every namespace from both lists, so any declared prefix can be used in
        // the generated XPath expressions.
        XMLNamespace[] xmlns = new XMLNamespace[namespaceLocalCache.size()];
        resolver = new XMLNamespaceResolver((XMLNamespace[]) namespaceLocalCache.toArray(xmlns));
    }

    /**
     * Creates a new attribute on the parent element using the namespace if provided
     * @param attrName The name of the attribute
     * @param attrValue The value of the attribute
     * @param element The element that receives the attribute
     * @throws FormException
     */
    protected void createNewAttribute(String attrName, String attrValue, Element element) throws FormException {

        //get the index of the namespace separator
        int colonIndex = attrName.indexOf(':');

        //if there is no namespace, just create the attribute as normal
        if (colonIndex == -1) {
            if (element.getAttribute(attrName) != null) {
                element.removeAttribute(attrName);
            }
            element.setAttribute(attrName, attrValue);

        } else {
            //Get the namespace prefix and the attribute name without the namespace
            String pfx = attrName.substring(0, colonIndex);
            // A prefixed attribute needs its prefix declared. Prefixed-list attributes keep the
            // qualified name; default-list attributes are set by local name under the namespace
            // URI.
            String name = attrName.substring(colonIndex + 1, attrName.length());

            //Get the namespace from the lookup map
            XMLNamespaceWrapper namespace = (XMLNamespaceWrapper) namespaces.get(pfx);
            if (namespace == null) {
                throw new FormException("Namespace " + pfx
                        + " not defined in NAMESPACES parameter for external name " + attrName);
            }

            //remove the attribute if it already exists
            if (element.getAttributeNS(namespace.getNamespaceUri(), name) != null) {
                element.removeAttributeNS(namespace.getNamespaceUri(), name);
            }

            //create the attribute with or without the namespace prefix
            if (namespace.isPrefixed()) {
                element.setAttributeNS(namespace.getNamespaceUri(), attrName, attrValue);
            } else {
                element.setAttributeNS(namespace.getNamespaceUri(), name, attrValue);
            }
        }
    }

    /**
     * Inserts a text node with a value into the passed element.
     *
     * @param element	The element to recieve the text node value
     * @param value 	The String value to be set against the element node
     */

    protected void setValue(Element element, String value) throws FormException {
        //Ensure the value is not null (create an empty string if it is)
        value = value == null ? "" : value;

        if (element != null) {
            NodeList list = element.getChildNodes();
            // Every Text child is overwritten. Text split around a child element therefore
            // receives the value once on each side of that child. An element that has only element
            // children gets no text at all; only an element with no children gets a new text node.
            if (list.getLength() > 0) {
                for (int i = 0; i < list.getLength(); i++) {
                    Object o = list.item(i);
                    if (o instanceof Text) {
                        ((Text) o).setData(value);
                    }
                }
            } else {
                // The text node is created by requestDocument, so the element must belong to the
                // request document. Otherwise DOM rejects the append with WRONG_DOCUMENT_ERR.
                Text data = requestDocument.createTextNode(value);
                element.appendChild(data);
            }
        }
    }

    /**
     * Creates a new element from the parent using XPath.<br>
     *
     * @param internalName
     *            The internal name of the field for the new element
     * @param parent
     *            The node under which the new element is to be included
     * @param ri
     *            The resource request
     */
    protected Element appendNewElement(String internalName, Element parent, ResourceRequestInterface ri)
            throws FormException {
        String externalName = ri.getFieldExternalName(internalName);

        Element appendNode = null;

        if (ri.hasParent(internalName)) {
            String parentIntName = ri.getParent(internalName);
            appendNode = performXPathSearch(parentIntName, parent, ri);
        } else {
            appendNode = parent;
        }

        Element newElement = createElement(externalName, internalName, ri);

        //check that the insert can be performed in the correct order
        String parentName = ri.getParent(internalName);
        List children = ri.getChildren(parentName);
        int index = children.indexOf(internalName);

        //if the inserted node is before the last item in the list
        if (index < children.size() - 1) {
            //search for xpath for the field after
            String beforeSearch = (String) children.get(index + 1);
            Node before = performXPathSearch(beforeSearch, parent, ri,
                    SEARCH_TYPE_RELATIVE_XPATH);
            if (before != null) {
                // insertBefore requires that before is a direct child of appendNode. Otherwise DOM
                // throws NOT_FOUND_ERR.
                return (Element) appendNode.insertBefore(newElement, before);
            }
        }
        return (Element) appendNode.appendChild(newElement);
    }

    /**
     * Create a new element
     */
    protected Element createElement(String externalName, String internalName, ResourceRequestInterface ri) throws FormException {
        //Check the name of the element
        String key = null;
        // A prefix in the external name takes precedence over an inherited default. If that prefix
        // is not declared, the element is created without a namespace and the prefix is dropped,
        // so "ns:Order" becomes plain <Order>.
        int index = externalName.indexOf(":");
        XMLNamespaceWrapper namespace = null;

        if (index != -1) {
            key = externalName.substring(0, index);
            externalName = externalName.substring(index + 1, externalName.length());
        } else {
            key = checkDefaultNamespace(internalName, ri);
        }

        if (key != null) {
            namespace = (XMLNamespaceWrapper) namespaces.get(key);

        }

        Element newElement = null;

        if (namespace != null) {
            newElement = requestDocument.createElementNS(namespace.getNamespaceUri(), externalName);

            //only set the prefix for prefixed namespaces
            if (namespace.isPrefixed()) {
                newElement.setPrefix(key);
            }

        } else {
            newElement = requestDocument.createElement(externalName);
        }
        return newElement;
    }

    /**
     * Get an attribute value using a namespace if it exists
     */
    protected String getAttributeValue(Element element, String attrName) throws FormException {
        //get the value of the attribute either with or without a namespace

        String attrValue = null;

        int index = attrName.indexOf(":");

        if (index == -1) {
            attrValue = element.getAttribute(attrName);
        } else {
            String prefix = attrName.substring(0, index);
            String name = attrName.substring(index + 1, attrName.length());

            XMLNamespaceWrapper namespace = (XMLNamespaceWrapper) namespaces.get(prefix);
            if (namespace == null) {
                throw new FormException("Error finding namespace for attribute with prefix: " + prefix);
            }
            // The lookup uses the namespace URI and local name, so the prefix in the document may
            // differ from the configured one.
            attrValue = element.getAttributeNS(namespace.getNamespaceUri(), name);
        }

        return attrValue;
    }

    /**
     * Retrieves an Attribute Element belonging to an internal name
     *
     * @param internalName The name of the field we are looking for
     * @param searchNode The node to use as the parent context
     * @return Attr The attribute node if it exists
     * @throws FormException
     */

    private Attr getAttributeNode(String internalName, Element searchNode, ResourceRequestInterface ri)
            throws FormException {
        String attrXPath = getXPathSearchString(internalName, ri, SEARCH_TYPE_RELATIVE_XPATH);
        Attr attr = null;

        try {
            XPathExpression exp = XPathUtil.getXPath().makeXPathExpression(attrXPath, resolver, null);

            // The relative path ends in the attribute step, so it selects an Attr, or null when
            // the attribute is absent.
            attr = (Attr) exp.evaluateNode(searchNode);
        }

        catch (Exception e) {
            String message = ("Error with xpath execution for Xpath: " + attrXPath + " original message: " + e.getMessage());
            throw new FormException(message);
        }

        return attr;
    }

    /**
     * Get the XPATH equivalent of the field.<br>
     *
     * XPath search string for table would be i.e
     /table_name/row/first_cell
     *
     *<br>
     *<br>
     *
     * Non-Repeatable
     * XPath search string would be i.e
     /element_name/child_of_element/child_of_element_of_previous
     *
     * This method calls getXPathSearchString with a searchType of SEARCH_TYPE_ABSOLUTE_XPATH
     * @see #getXPathSearchString(String, ResourceRequestInterface, int)
     *
     * @param internalName The name of the field to search
     * @param ri	    The ResourceRequestInterface
     * @return  		The Xpath search expression
     */
    protected String getXPathSearchString(String internalName, ResourceRequestInterface ri) throws FormException {
        return getXPathSearchString(internalName, ri, SEARCH_TYPE_ABSOLUTE_XPATH);
    }

    /**
     * Get the XPATH equivalent of the field given the internal field name<br>
     * The searchType determines which type of search is performed.
     * <table align="center" border=1>
     * <tr><td>Search Type</td><td>Search Effect</td><tr>
     * <tr><td>SEARCH_TYPE_ABSOLUTE_XPATH</td><td>A root to element XPath search beginning at the document root.</td></tr>
     * <tr><td>SEARCH_TYPE_RELATIVE_XPATH<td>A root to element XPath search beginning at the element context.<br>
     * The search string is truncated at the nearest repeating ancestor. For example:<br>
     * Assume /one is repeating<br>
     * /zero/one/two/three would become ./two/three</td></tr>
     * <tr><td>SEARCH_TYPE_ANY_PATH</td><td>A search of the whole document for the field's element.</td></tr>
     * <tr><td>SEARCH_TYPE_TABLE</td><td>A search of the context element and its ancestors for the field's element.</td></tr>
     * </table>
     *
     *<br>
     *<br>
     *
     * For Tables:
     * If searchType is SEARCH_TYPE_ABSOLUTE_XPATH, a key predicate is appended
     * to each repeating ancestor, built from the current values of its key fields.<br>
     *
     *<br>
     *<br>
     *
     * Non-Repeatable
     * XPath search string would be i.e
     /element_name/child_of_element/child_of_element_of_previous
     *
     * @param internalName
     * @param ri
     * @param searchType
     * @return
     * @throws FormException
     */

    protected String getXPathSearchString(String internalName, ResourceRequestInterface ri, int searchType)
            throws FormException {
        //init vars
        StringBuffer xpath = new StringBuffer();
        String orignialName = internalName;
        ArrayList elements = new ArrayList();
        ArrayList internalNames = new ArrayList();

        // Absolute paths start with "/" and every step adds another "/", so fields root > order >
        // item give "//root/order/item". Relative paths start with ".", giving "./item". Any-path
        // and table searches skip the upward walk and hold one step only, such as "//item" or
        // "ancestor-or-self::item".
        if (searchType == SEARCH_TYPE_ABSOLUTE_XPATH) {
            //This is an Absolute Search
            xpath.append("/");
        }

        if (searchType == SEARCH_TYPE_RELATIVE_XPATH) {
            //search relative to the context node
            xpath.append(".");
        }

        //In all cases, the current node must be part of the search expression.
        //This allows for the selection of attributes and leaf nodes
        String elementName = getXPathSearchElement(internalName, ri);
        if (elementName != null) {
            elements.add(elementName);
            internalNames.add(internalName);
        }

        //if we don't want a deep search then go up the hierachy to the top of the tree
        if (searchType == SEARCH_TYPE_ABSOLUTE_XPATH || searchType == SEARCH_TYPE_RELATIVE_XPATH) {
            //Go up the ancestor tree until we reach the root at the least
            while (ri.hasParent(internalName)) {
                internalName = ri.getParent(internalName);
                // A relative search stops below the nearest repeating ancestor and leaves it out
                // of the path. This is why cell searches run from a row element: with order
                // repeating, the item field gives "./item" and not "./order/item".
                if (ri.isFieldRepeatable(internalName) && searchType == SEARCH_TYPE_RELATIVE_XPATH) {
                    break;
                }

                elementName = getXPathSearchElement(internalName, ri);

                //Prepend the elementname to the list of element names
                if (elementName != null) {
                    elements.add(0, elementName);
                    internalNames.add(0, internalName);
                }
            }
        }

        //Now loop around the strings of elements and append them to the main xpath query
        int internalIndex = 0;
        for (Iterator i = elements.iterator(); i.hasNext();) {
            String intName = (String) internalNames.get(internalIndex);
            String name = (String) i.next();
            //Add the correct axis selector
            switch (searchType) {
            case SEARCH_TYPE_ABSOLUTE_XPATH:
            case SEARCH_TYPE_RELATIVE_XPATH:
                xpath.append("/");
                break;
            case SEARCH_TYPE_ANY_PATH:
                xpath.append("//");
                break;
            case SEARCH_TYPE_TABLE:
                xpath.append("ancestor-or-self::");
                break;
            }
            String key = null;

            //Repeating ancestors are selected by the values of their keys
            if (ri.isFieldRepeatable(intName) && !intName.equals(orignialName)) {
                // The predicate is built from the current form values of the key fields, not from
                // anything in the document.
                key = getKeySearchString(ri, intName);
            }

            xpath.append(name);

            if (key != null) {
                xpath.append(key);
            }
            internalIndex++;
        }

        return xpath.toString();
    }

    /**
     * Creates the string needed to search for the key of an element.
     * The required string format is as follows
     [@key = 'key_value' and key_two = 'key_second']
     *
     * @param ri The RequestInterface Implementation to get the fields from
     * @param internalName The internal name of this field
     */
    private String getKeySearchString(ResourceRequestInterface ri, String internalName) throws FormException {
        String key = null;
        StringBuffer sb = new StringBuffer();

        //Get all internal children names
        List children = ri.getChildren(internalName);
        for (Iterator i = children.iterator(); i.hasNext();) {
            //get the value of the keyChild
            String child = (String) i.next();

            //Create a key only if the child is indeed a key of this set of children
            if (ri.isFieldKey(child)) {
                String value = ri.getFieldValueAsString(child);
                // A key field whose value is null is left out of the predicate, and the remaining
                // keys are still joined with " and ".
                if (value != null) {
                    String exChildName = ri.getFieldExternalName(child);

                    if (sb.length() > 0) {
                        sb.append(" and ");
                    }

                    if (ri.isFieldAttribute(child)) {
                        sb.append(ATTRIBUTE_CHARACTER);
                    }

                    // Attributes and names that carry their own prefix get no default prefix
                    String namespacePrefix = checkDefaultNamespace(child, ri);
                    if (namespacePrefix != null && !ri.isFieldAttribute(child) && exChildName.indexOf(":") == -1) {
                        sb.append(namespacePrefix);
                        sb.append(":");
                    }

                    sb.append(exChildName);
                    sb.append(" = ");
                    sb.append(quoteXPathLiteral(value));
                }
            }
        }

        // If no key child has a value there is no predicate, and the path matches every repeat of
        // that element.
        if (sb.length() > 0) {
            key = "[" + sb.toString() + "]";
        }

        return key;
    }

    /**
     * Quotes a value as an XPath string literal, using concat() when the
     * value contains both kinds of quote character
     */
    private static String quoteXPathLiteral(String value) {
        // With no apostrophe the value goes in single quotes. With apostrophes but no double
        // quote, for example O'Brien, it goes in double quotes.
        if (value.indexOf('\'') == -1) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') == -1) {
            return "\"" + value + "\"";
        }
        // XPath 1.0 literals cannot escape quotes. The value is split at each apostrophe and the
        // apostrophes are rejoined as "'" arguments. This branch only runs when there is at least
        // one apostrophe, so concat always gets the two or more arguments it needs. Example: a'b"c
        // becomes concat('a', "'", 'b"c').
        StringBuffer literal = new StringBuffer("concat(");
        int start = 0;
        int quote;
        while ((quote = value.indexOf('\'', start)) != -1) {
            literal.append("'").append(value.substring(start, quote)).append("', \"'\", ");
            start = quote + 1;
        }
        literal.append("'").append(value.substring(start)).append("')");
        return literal.toString();
    }

    private String getXPathSearchElement(String internalName, ResourceRequestInterface ri) throws FormException {
        String externalName = ri.getFieldExternalName(internalName);
        boolean isAttrbute = ri.isFieldAttribute(internalName);

        // XPath 1.0 has no default namespace, so an unprefixed step only matches elements in no
        // namespace. An element under a default namespace is therefore searched as "prefix:name",
        // using the prefix from the default list, which the resolver maps to the URI. Attributes
        // do not get the prefix, because unprefixed attributes are in no namespace.
        if (externalName != null && externalName.indexOf(":") == -1) {
            //Check the field and its ancestors for a default namespace
            String namespacePrefix = checkDefaultNamespace(internalName, ri);
            if (namespacePrefix != null && !isAttrbute) {
                externalName = namespacePrefix + ":" + externalName;
            }
        } else if (externalName != null) {
            //Get the namespace string for the current field
            String prefix = externalName.substring(0, externalName.indexOf(":"));
            //only reset external name if prefix showed up in namespaces parameter
            if (namespaces.containsKey(prefix)) {
                XMLNamespaceWrapper ns = (XMLNamespaceWrapper) namespaces.get(prefix);
                // A prefix declared with an empty URI is removed from the step, so "d:Item" is
                // searched as "Item" and matches an element in no namespace.
                if (ns.getNamespaceUri() == null || ns.getNamespaceUri().length() == 0) {
                    externalName = externalName.substring(externalName.indexOf(":") + 1, externalName.length());
                }
            }
        }

        if (isAttrbute && externalName != null) {
            externalName = "@" + externalName;
        }
        return externalName;
    }

    /**
     * Retrieve the prefix of an ancestor's namespace that is to be used as a default
     * @param internalName The field whose ancestors are checked, starting with the field itself
     * @return The default namespace prefix, or null if there is none
     */
    private String checkDefaultNamespace(String internalName, ResourceRequestInterface ri) throws FormException {
        String defaultNamespace = null;

        //Get All Ancestors from the ResourceRequest and loop through until we find a
        //possible defaul namespace
        while (defaultNamespace == null && internalName != null) {
            String externalName = ri.getFieldExternalName(internalName);

            if (externalName != null && externalName.indexOf(":") != -1) {
                //Get the namespace string for the current field
                String prefix = externalName.substring(0, externalName.indexOf(":"));

                //Check that we need to perform the lookup
                if (namespacePrefixCache.contains(prefix)) {
                    XMLNamespaceWrapper ns = (XMLNamespaceWrapper) namespaces.get(prefix);

                    //Get default namespace from namespace list
                    if (ns.getNamespaceUri() != null && ns.getNamespaceUri().length() > 0) {
                        defaultNamespace = prefix;
                    }
                    break;
                }
            }

            //Get the parent names from the current Internal name
            internalName = ri.hasParent(internalName) ? ri.getParent(internalName) : null;
        }
        return defaultNamespace;
    }

    /**
     * Retrieve the root element of the response document.
     * @return
     */
    protected Element getResponseDocumentRoot() {
        return this.responseDocument.getDocumentElement();
    }

    /**
     * Retrieve the root element of the request document.
     * @return
     */

    protected Element getRequestDocumentRoot() {
        return this.requestDocument.getDocumentElement();
    }

    /**
     * isPrefixed is true for prefixed-list entries. It decides whether created elements and
     * attributes carry the prefix or only the namespace URI.
     */
    private class XMLNamespaceWrapper {
        private boolean isPrefixed;
        private XMLNamespace namespace;

        public XMLNamespaceWrapper(XMLNamespace namespace, boolean isPrefixed) {
            this.namespace = namespace;
            this.isPrefixed = isPrefixed;
        }

        public boolean isPrefixed() {
            return isPrefixed;
        }

        public String getNamespacePrefix() {
            return namespace.getPrefix();
        }

        public String getNamespaceUri() {
            return namespace.getNamespaceUri();
        }
    }

    /**
     * Write a node to a writer and the supplies encoding.  
     * @param node The node to write.  
     * @param writer The object to write to.  
     * @param encoding The Encoding to use in the string.  
     * @see Writer  
     */
    public static void writeNode(Node node, Writer writer, String encoding) throws XMLException {
        if (encoding == null) {
            encoding = defaultEncoding;
        }
        try {
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer serializer = tfactory.newTransformer();
            // With a Writer target, the Writer encodes the characters; the encoding property only
            // names the encoding, and the declaration that would carry it is omitted.
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            //Set encoding
            serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
            serializer.transform(new DOMSource(node), new StreamResult(writer));
        } catch (Exception e) {
            throw new XMLException(e);
        }
    }
}
