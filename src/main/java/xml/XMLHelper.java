package xml;

/**
 * Helpers for XML that reaches the resources in another form than plain markup.
 */
public class XMLHelper {

	/**
	 * Turns a response whose XML came escaped back into markup: &amp;lt; &amp;gt; &amp;quot;
	 * and &amp;apos; become &lt; &gt; " and ', then &amp;amp; becomes &amp;, last so that an
	 * escaped entity such as &amp;amp;lt; stays the text &amp;lt;.
	 */
	public static String convertInputXMLStream(String input) {
		String result = input.replace("&lt;", "<");
		result = result.replace("&gt;", ">");
		result = result.replace("&quot;", "\"");
		result = result.replace("&apos;", "'");
		return result.replace("&amp;", "&");
	}
}
