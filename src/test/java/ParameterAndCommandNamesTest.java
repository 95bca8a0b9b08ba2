/*
 * Checks, for each of the five resource classes, the exact parameter names and command names it
 * reports, in the order it reports them. The expected names are the ones the other tests pass to
 * setParameter and execute.
 */
import static org.junit.Assert.assertEquals;

import com.evvalio.ufs.mapping.CustomResourceInterface;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ParameterAndCommandNamesTest {
    /**
     * Copies each returned collection into an ArrayList so that assertEquals compares list with
     * list. A name that is missing, added, repeated or moved makes the check fail.
     */
    private static void assertNames(CustomResourceInterface resource, String[] parameters, String[] commands) {
        assertEquals(Arrays.asList(parameters), new ArrayList(resource.getParameterNames()));
        assertEquals(Arrays.asList(commands), new ArrayList(resource.getCommandNames()));
    }

    // A1
    @Test
    public void eachResourceListsTheParametersAndCommandsItTakes() {
        assertNames(new XMLCustomResource(), new String[] { "PROTOCOL_TYPE", "PROTOCOL_STRING", "FILENAME_PREFIX",
                "Namespaces (Prefixed)", "Namespaces (Default)" }, new String[] { "READ", "WRITE", "CALL" });
        assertNames(new WebServicesCustomResource(), new String[] { "Request Root Field", "Response Root Field",
                "SOAP Fault root field", "Target URL", "SOAP Action", "XML Encoded", "Namespaces (Prefixed)",
                "Namespaces (Default)" }, new String[] { "CALL" });
        assertNames(new XMLRequestResponseCustomResource(), new String[] { "Request Root Field", "Response Root Field",
                "Parameter Name", "Target URL", "Http Method", "Namespaces (Prefixed)", "Namespaces (Default)" },
                new String[] { "CALL" });
        // WebServicesResource2 reports upper-case names joined by underscores and no namespace
        // parameters.
        assertNames(new WebServicesResource2(), new String[] { "REQUEST_ROOT_FIELD", "RESPONSE_ROOT_FIELD",
                "FAULT_ROOT_FIELD", "URL" }, new String[] { "CALL" });
        assertNames(new XMLCustomResourceExample(), new String[] { "PROTOCOL_TYPE", "PROTOCOL_STRING",
                "FILENAME_PREFIX" }, new String[] { "READ", "WRITE", "CALL" });
    }
}
