/*
 * Tests XMLCustomResource over files in a temporary folder and over a RecordingEndpoint that
 * answers SampleForm.ANSWER. WRITE and READ round-trip fields, attribute fields and namespaces. A
 * READ must come before fetchTable, which uses the document last read. Changes passed to
 * updateTable show up in the next WRITE. Nested tables pick their rows by the key values of the
 * parent row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.ufs.kernel.FormException;
import com.evvalio.ufs.kernel.SystemVariableType;
import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableRow;
import com.evvalio.ufs.mapping.XMLFilenameSequence;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class XMLCustomResourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public RecordingEndpoint endpoint = new RecordingEndpoint(SampleForm.ANSWER);

    /**
     * Sets FILE as protocol, the temporary folder as location and the given prefix, which READ
     * uses as the file name.
     */
    private ResourceRequest fileRequest(ResourceRequest ri, String prefix) {
        return SampleForm.fileRequest(ri, folder.getRoot(), prefix);
    }

    /**
     * Reads a written file as UTF-8 text, keeping its whitespace.
     */
    private static String read(String fileName) throws Exception {
        return new String(Files.readAllBytes(new File(fileName).toPath()), "UTF-8");
    }

    private File writeFile(String name, String xml) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file;
    }

    // X1
    @Test
    public void writeToFileThenReadItBack() throws Exception {
        ResourceRequest ri = fileRequest(SampleForm.create(), "order");
        // note is a child of order with no XML name and type unmapped. WRITE and READ both still
        // succeed. The status attribute is written with double quotes.
        ri.addField("note", "order", null, "unmapped");
        SampleForm.fill(ri, "15", "Ann", "new");
        assertEquals("OK", new XMLCustomResource().execute(ri, "WRITE"));
        String written = ri.getSystemVariable(SystemVariableType.$FILE_NAME);
        assertTrue(written, written.endsWith(File.separator + "order_00001.xml"));
        assertTrue(read(written), read(written).contains("<order status=\"new\">"));

        ResourceRequest read = fileRequest(SampleForm.create(), new File(written).getName());
        read.addField("note", "order", null, "unmapped");
        new XMLCustomResource().execute(read, "READ");
        assertEquals("15", read.getFieldValue("orderNumber"));
        assertEquals("Ann", read.getFieldValue("customer"));
        assertEquals("new", read.getFieldValue("status"));
    }

    // X1
    @Test
    public void writeNamesLongSequencesInFullAndFailsOnAValueItCannotWrite() throws Exception {
        ResourceRequest ri = fileRequest(SampleForm.create(), "order");
        SampleForm.fill(ri, "15", "Ann", "new");
        // As in the example resource, going past 99999 gives order_100000.xml.
        while (XMLFilenameSequence.incrementSequence(ri) < 99999) {
        }
        new XMLCustomResource().execute(ri, "WRITE");
        assertTrue(ri.getSystemVariable(SystemVariableType.$FILE_NAME).endsWith(File.separator + "order_100000.xml"));

        ResourceRequest broken = fileRequest(SampleForm.create(), "order");
        SampleForm.fill(broken, "15", "A\ud83dnn", "new");
        SampleForm.assertFails("Unable to write the XML document", new XMLCustomResource(), broken, "WRITE");
        assertEquals(null, broken.getSystemVariable(SystemVariableType.$FILE_NAME));
    }

    // X2
    @Test
    public void readOfAMissingFileOrAttributeFails() throws Exception {
        SampleForm.assertFails("does not exist", new XMLCustomResource(), fileRequest(SampleForm.create(), "none.xml"),
                "READ");
        writeFile("short.xml", "<order status='new'><orderNumber>1</orderNumber></order>");
        ResourceRequest ri = fileRequest(SampleForm.create(), "short.xml");
        // title is mapped as an attribute of customer, but the file has no customer element. The
        // error names both the attribute and its field.
        ri.addField("title", "customer", "title", "attribute");
        SampleForm.assertFails("Document attribute title of field customer could not be found",
                new XMLCustomResource(), ri, "READ");
    }

    // X3
    @Test
    public void writeThenReadThroughAUrl() throws Exception {
        SampleForm.assertWriteThenRead(new XMLCustomResource(), endpoint);
    }

    // X4
    @Test
    public void callNeedsAUrl() throws Exception {
        SampleForm.assertCallReadsTheReply(new XMLCustomResource(), endpoint);
        SampleForm.assertFails("CALL command must have PROTOCOL_TYPE URL", new XMLCustomResource(),
                fileRequest(SampleForm.create(), "order"), "CALL");
    }

    // X5
    @Test
    public void fetchTableReadsTheRowsOfTheLastRead() throws Exception {
        ResourceRequest ri = fileRequest(SampleForm.create(), "in.xml");
        // line is an attribute field of item. The file is written after the request is built,
        // because the request holds only its name.
        ri.addField("line", "item", "line", "attribute");
        writeFile("in.xml", "<order status='new'><orderNumber>18</orderNumber><customer>Di</customer>"
                + "<item line='1'><code>A1</code><qty>2</qty></item>"
                + "<item line='2'><code>B2</code><qty>5</qty></item></order>");
        XMLCustomResource resource = new XMLCustomResource();
        // fetchTable before any READ throws a FormException.
        try {
            resource.fetchTable(ri, "item");
            fail("fetchTable before READ");
        } catch (FormException expected) {
        }
        resource.execute(ri, "READ");
        resource.fetchTable(ri, "item");

        Iterator rows = ri.getTableData("item").getAllRows();
        TableRow first = (TableRow) rows.next();
        assertEquals("A1", first.getCell("code").getCurrentStringValue());
        assertEquals("2", first.getCell("qty").getCurrentStringValue());
        assertEquals("1", first.getCell("line").getCurrentStringValue());
        TableRow second = (TableRow) rows.next();
        assertEquals("B2", second.getCell("code").getCurrentStringValue());
        assertEquals("2", second.getCell("line").getCurrentStringValue());
        assertFalse(rows.hasNext());
    }

    // X6
    @Test
    public void updateTableInsertsUpdatesAndDeletesRows() throws Exception {
        ResourceRequest ri = fileRequest(SampleForm.create(), "order");
        // line is an attribute of item and unit is an attribute of qty, so each row carries both
        // as cells.
        ri.addField("line", "item", "line", "attribute");
        ri.addField("unit", "qty", "unit", "attribute");
        SampleForm.fill(ri, "19", "Ed", "new");
        TableData rows = new TableData();
        TableRow first = SampleForm.row(rows, "A1", "2", 3);
        first.addCell("line", "1");
        first.addCell("unit", "kg");
        TableRow second = SampleForm.row(rows, "B2", "5", 3);
        second.addCell("line", "2");
        second.addCell("unit", "kg");
        ri.setTableData("item", rows);
        XMLCustomResource resource = new XMLCustomResource();
        resource.updateTable(ri, "item");
        resource.execute(ri, "WRITE");
        String inserted = read(ri.getSystemVariable(SystemVariableType.$FILE_NAME)).replaceAll("\\s", "");
        // Inserted rows are written with their attribute cells placed on the matching elements, so
        // after whitespace removal the item reads itemline="1" and its qty reads qtyunit="kg".
        assertTrue(inserted, inserted.contains("<itemline=\"1\"><code>A1</code><qtyunit=\"kg\">2</qty></item>"
                + "<itemline=\"2\"><code>B2</code><qtyunit=\"kg\">5</qty></item>"));

        // The same rows are changed in place: A1 gets qty 9 and unit g, and B2 is deleted. The
        // next WRITE holds A1 as the last child of order and has no B2.
        first.setRowChangeStatus(1);
        first.getCell("qty").setCurrentValue("9");
        first.getCell("unit").setCurrentValue("g");
        second.setRowChangeStatus(2);
        resource.updateTable(ri, "item");
        resource.execute(ri, "WRITE");
        String changed = read(ri.getSystemVariable(SystemVariableType.$FILE_NAME)).replaceAll("\\s", "");
        assertTrue(changed, changed.contains("<itemline=\"1\"><code>A1</code><qtyunit=\"g\">9</qty></item></order>"));
        assertFalse(changed, changed.contains("B2"));
    }

    // X7
    @Test
    public void namespacesAreWrittenAndReadBack() throws Exception {
        // Each case gives the namespace parameter, its value, the order's external name and the
        // expected start of the file. In the prefixed case the root is written as o:order. In the
        // default case the d: prefix is dropped and the root is written as plain order.
        String[][] configurations = { { "Namespaces (Prefixed)", "o=urn:orders", "o:order", "<o:order" },
                { "Namespaces (Default)", "d=urn:orders", "d:order", "<order" } };
        for (int i = 0; i < configurations.length; i++) {
            String[] c = configurations[i];
            // The prefixes ns0 and ns1 keep the two cases' files apart.
            ResourceRequest ri = fileRequest(SampleForm.create(c[2]), "ns" + i);
            ri.setParameter(c[0], c[1]);
            SampleForm.fill(ri, "20", "Flo", "new");
            new XMLCustomResource().execute(ri, "WRITE");
            String written = ri.getSystemVariable(SystemVariableType.$FILE_NAME);
            assertTrue(read(written), read(written).startsWith(c[3]));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A namespace-aware parse shows urn:orders on the root in both cases.
            Element root = factory.newDocumentBuilder().parse(new File(written)).getDocumentElement();
            assertEquals("urn:orders", root.getNamespaceURI());

            ResourceRequest back = fileRequest(SampleForm.create(c[2]), new File(written).getName());
            back.setParameter(c[0], c[1]);
            new XMLCustomResource().execute(back, "READ");
            assertEquals("20", back.getFieldValue("orderNumber"));
            assertEquals("new", back.getFieldValue("status"));
        }
    }

    // X5
    @Test
    public void rowsOfANestedTableAreFoundByTheKeysOfTheirParentRow() throws Exception {
        // A form in which order repeats under orders and is keyed by the attribute id together
        // with the element number, and item repeats under order. The file puts everything in the
        // default namespace urn:orders, which the d: prefix in the external names maps to.
        ResourceRequest ri = fileRequest(new ResourceRequest("nested"), "orders.xml");
        ri.setParameter("Namespaces (Default)", "d=urn:orders");
        ri.addField("orders", null, "d:orders", "unmapped");
        ri.addField("order", "orders", "order", "repeatable");
        ri.addField("id", "order", "id", "attribute,key");
        ri.addField("number", "order", "d:number", "key");
        ri.addField("item", "order", "item", "repeatable");
        ri.addField("code", "item", "code", "");
        writeFile("orders.xml", "<orders xmlns='urn:orders'><order id='1'><number>7</number>"
                + "<item><code>A1</code></item></order>"
                + "<order id='2'><number>8</number><item><code>B2</code></item></order></orders>");
        XMLCustomResource resource = new XMLCustomResource();
        resource.execute(ri, "READ");
        // Setting id to 2 and number to 8 picks the second order, so fetchTable gives only its
        // item, B2.
        ri.setFieldValue("id", "2");
        ri.setFieldValue("number", "8");
        resource.fetchTable(ri, "item");
        Iterator rows = ri.getTableData("item").getAllRows();
        assertEquals("B2", ((TableRow) rows.next()).getCell("code").getCurrentStringValue());
        assertFalse(rows.hasNext());
    }

    // X8
    @Test
    public void anUnsupportedCommandFails() {
        // DELETE is not one of this resource's commands.
        SampleForm.assertFails("does not support command DELETE", new XMLCustomResource(),
                fileRequest(SampleForm.create(), "order"), "DELETE");
    }
}
