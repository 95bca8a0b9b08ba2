import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.ufs.kernel.SystemVariableType;
import com.evvalio.ufs.mapping.ResourceRequest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLCustomResourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResourceRequest fileRequest(String prefix) {
        ResourceRequest ri = SampleForm.create();
        ri.setParameter("PROTOCOL_TYPE", "FILE");
        ri.setParameter("PROTOCOL_STRING", folder.getRoot().getPath() + File.separator);
        ri.setParameter("FILENAME_PREFIX", prefix);
        return ri;
    }

    @Test
    public void writeToFileThenReadItBack() throws Exception {
        ResourceRequest ri = fileRequest("order");
        SampleForm.fill(ri, "15", "Ann", "new");
        assertEquals("OK", new XMLCustomResource().execute(ri, "WRITE"));
        String written = ri.getSystemVariable(SystemVariableType.$FILE_NAME);
        assertTrue(written, written.endsWith(File.separator + "order_00001.xml"));

        ResourceRequest read = fileRequest(new File(written).getName());
        new XMLCustomResource().execute(read, "READ");
        assertEquals("15", read.getFieldValue("orderNumber"));
        assertEquals("Ann", read.getFieldValue("customer"));
        assertEquals("new", read.getFieldValue("status"));
    }
}
