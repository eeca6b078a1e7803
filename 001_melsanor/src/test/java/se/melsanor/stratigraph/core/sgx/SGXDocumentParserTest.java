package se.melsanor.stratigraph.core.sgx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import se.melsanor.stratigraph.core.PreferenceManager;

/**
 * Tests of the shipped SGX documents against the two document schemas, read through the
 * program's own parser.
 */
public class SGXDocumentParserTest {

	private static final String[] DOCUMENTS = {
		"se/melsanor/stratigraph/lib/documents/quick-help.xml",
		"se/melsanor/stratigraph/lib/documents/info-strata.xml",
		"se/melsanor/stratigraph/lib/documents/info-othersize.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/info-matrix.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/setup-matrix.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/info-pencil.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/setup-pencil.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/info-matrixABPair.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/setup-matrixABPair.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/info-matrixACPair.xml",
		"se/melsanor/stratigraph/plugin/setup/builtin/setup-matrixACPair.xml" };

	/**
	 * Runs the parser on each source, lays each document out as the screens do, and returns what
	 * the schema validation printed.
	 */
	private static String schemaReport(final Object... sources) throws Exception {
		PreferenceManager.font.size.get();
		final PrintStream err = System.err;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			for (Object source : sources) {
				final SGXDocument doc = source instanceof String ? SGXDocumentParser.parse((String) source)
						: SGXDocumentParser.parse(new ByteArrayInputStream((byte[]) source));
				doc.format(400);
				assertTrue(String.valueOf(source), doc.getHeight() > 0);
			}
		} finally {
			System.setErr(err);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void shippedDocumentsMatchTheSchemas() throws Exception {
		assertEquals("", schemaReport((Object[]) DOCUMENTS));
	}

	@Test
	public void schemasReportWhatTheyDoNotDeclare() throws Exception {
		final String doc = "<document xmlns='urn:cs-umu-se:sgx-document'><page><p colour='red'>x</p></page></document>";
		assertTrue(schemaReport((Object) doc.getBytes("UTF-8")).contains("colour"));
	}

	@Test
	public void quickHelpHasThePagesTheHelpIconsOpen() throws Exception {
		final SGXDocument doc = SGXDocumentParser.parse(DOCUMENTS[0]);
		assertEquals("StratiGraph Help", doc.getTitle());
		// The wizard opens page 4, the options panel pages 6, 7 and 8.
		final String[] titles = doc.getPageTitles();
		assertArrayEquals(new String[] { "New graph", "Notation", "Graph settings", "Filters" },
				new String[] { titles[3], titles[5], titles[6], titles[7] });
		assertEquals(Arrays.toString(titles), 8, doc.pages());
	}
}
