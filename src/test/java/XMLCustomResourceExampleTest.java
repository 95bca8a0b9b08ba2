/*
 * Tests XMLCustomResourceExample with PROTOCOL_TYPE FILE in a temporary folder, and with URL
 * against a RecordingEndpoint that answers SampleForm.ANSWER as plain XML. WRITE stores the order
 * as prefix_sequence.xml and records the path in $FILE_NAME. READ maps the file named by the
 * prefix into fields. fetchTable and updateTable move item rows between the document last read and
 * the next write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvalio.ufs.kernel.SystemVariableType;
import com.evvalio.ufs.mapping.ResourceRequest;
import com.evvalio.ufs.mapping.TableData;
import com.evvalio.ufs.mapping.TableRow;
import com.evvalio.ufs.mapping.XMLFilenameSequence;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLCustomResourceExampleTest {
    /**
     * This order differs from ANSWER in number and customer, 18 and Di, so values read from a file
     * cannot be confused with the endpoint's.
     */
    private static final String ORDER = "<order status='new'><orderNumber>18</orderNumber><customer>Di</customer>"
            + "<item><code>A1</code><qty>2</qty></item><item><code>B2</code><qty>5</qty></item></order>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public RecordingEndpoint endpoint = new RecordingEndpoint(SampleForm.ANSWER);

    /**
     * For READ the prefix is the whole name of the file to read. For WRITE it begins the generated
     * name.
     */
    private ResourceRequest fileRequest(String prefix) {
        return SampleForm.fileRequest(SampleForm.create(), folder.getRoot(), prefix);
    }

    private ResourceRequest readFile(XMLCustomResourceExample resource, String xml) throws Exception {
        // newFile throws if in.xml already exists, so each test calls this at most once.
        Files.write(folder.newFile("in.xml").toPath(), xml.getBytes("UTF-8"));
        ResourceRequest ri = fileRequest("in.xml");
        resource.execute(ri, "READ");
        return ri;
    }

    private static String written(ResourceRequest ri) throws Exception {
        // Reads the file named by $FILE_NAME, which the last WRITE set, with all whitespace
        // removed.
        File file = new File(ri.getSystemVariable(SystemVariableType.$FILE_NAME));
        return new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\\s", "");
    }

    // E1
    @Test
    public void writeToAFile() throws Exception {
        // Every request from SampleForm.create has its own resource id, so the first WRITE gets
        // sequence 1, padded to five digits: order_00001.xml.
        ResourceRequest ri = fileRequest("order");
        SampleForm.fill(ri, "15", "Zo\u00eb", "new");
        assertEquals("OK", new XMLCustomResourceExample().execute(ri, "WRITE"));
        assertTrue(ri.getSystemVariable(SystemVariableType.$FILE_NAME).endsWith(File.separator + "order_00001.xml"));
        assertTrue(written(ri), written(ri).endsWith(
                "<orderstatus=\"new\"><orderNumber>15</orderNumber><customer>Zo\u00eb</customer></order>"));

        // Advances the sequence to 99999. The next WRITE uses 100000 and writes all six digits.
        while (XMLFilenameSequence.incrementSequence(ri) < 99999) {
        }
        new XMLCustomResourceExample().execute(ri, "WRITE");
        assertTrue(ri.getSystemVariable(SystemVariableType.$FILE_NAME).endsWith(File.separator + "order_100000.xml"));
    }

    // E2
    @Test
    public void readFromAFileNeedsTheFileAndEveryElement() throws Exception {
        ResourceRequest ri = readFile(new XMLCustomResourceExample(), ORDER);
        assertEquals("18", ri.getFieldValue("orderNumber"));
        assertEquals("Di", ri.getFieldValue("customer"));
        assertEquals("new", ri.getFieldValue("status"));

        // A missing file fails READ, and so does a file that lacks the customer element.
        SampleForm.assertFails("does not exist", new XMLCustomResourceExample(), fileRequest("none.xml"), "READ");
        Files.write(folder.newFile("short.xml").toPath(), "<order status='new'><orderNumber>1</orderNumber></order>"
                .getBytes("UTF-8"));
        SampleForm.assertFails("Document element customer could not be found", new XMLCustomResourceExample(),
                fileRequest("short.xml"), "READ");
    }

    // E3
    @Test
    public void writeReadAndCallThroughAUrl() throws Exception {
        // The shared checks write, read and call through the endpoint. A CALL on a FILE request is
        // refused.
        SampleForm.assertWriteThenRead(new XMLCustomResourceExample(), endpoint);
        SampleForm.assertCallReadsTheReply(new XMLCustomResourceExample(), endpoint);
        SampleForm.assertFails("CALL command must have PROTOCOL_TYPE URL", new XMLCustomResourceExample(),
                fileRequest("order"), "CALL");
    }

    // E4
    @Test
    public void fetchTableGivesTheRowsOfTheDocument() throws Exception {
        XMLCustomResourceExample resource = new XMLCustomResourceExample();
        ResourceRequest ri = readFile(resource, ORDER);
        // After READ, fetchTable gives the item rows in document order, A1 then B2, and nothing
        // more.
        resource.fetchTable(ri, "item");
        Iterator rows = ri.getTableData("item").getAllRows();
        TableRow first = (TableRow) rows.next();
        assertEquals("A1", first.getCell("code").getCurrentStringValue());
        assertEquals("2", first.getCell("qty").getCurrentStringValue());
        assertEquals("B2", ((TableRow) rows.next()).getCell("code").getCurrentStringValue());
        assertFalse(rows.hasNext());
    }

    // E5
    @Test
    public void updateTableInsertsUpdatesAndDeletesRows() throws Exception {
        XMLCustomResourceExample resource = new XMLCustomResourceExample();
        ResourceRequest ri = readFile(resource, ORDER);
        resource.fetchTable(ri, "item");
        TableData rows = (TableData) ri.getTableData("item");
        Iterator read = rows.getAllRows();
        TableRow first = (TableRow) read.next();
        // Status 1 rewrites A1 as A9, status 2 deletes B2, and the added row of status 3 inserts
        // C3.
        first.setRowChangeStatus(1);
        first.getCell("code").setCurrentValue("A9");
        ((TableRow) read.next()).setRowChangeStatus(2);
        SampleForm.row(rows, "C3", "7", 3);
        resource.updateTable(ri, "item");
        // Replaces the read file's name as prefix, so WRITE names its file from order.
        ri.setParameter("FILENAME_PREFIX", "order");
        resource.execute(ri, "WRITE");
        assertTrue(written(ri), written(ri).endsWith("<item><code>A9</code><qty>2</qty></item>"
                + "<item><code>C3</code><qty>7</qty></item></order>"));
        assertFalse(written(ri), written(ri).contains("B2"));
    }

    // E6
    @Test
    public void anUnsupportedCommandFails() {
        // DELETE is not one of this resource's commands, which are READ, WRITE and CALL.
        SampleForm.assertFails("does not support command DELETE", new XMLCustomResourceExample(), fileRequest("order"),
                "DELETE");
    }
}
