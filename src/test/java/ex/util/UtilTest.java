/*
 * Checks MyFileFilter's extension rules and getFile through a real file chooser, and Timestamp's
 * two text forms.
 */
package ex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ex.Gui;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MyFileFilter and Timestamp.
 */
public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void fileFilterRules() throws Exception {
		// Extensions come back lower-cased. A leading dot alone, or a trailing dot, gives null.
		// The base name drops both the folder and the extension, but ".profile" is kept whole.
		assertEquals("csv", MyFileFilter.getExtension(new File("Data.CSV")));
		assertNull(MyFileFilter.getExtension(new File(".profile")));
		assertNull(MyFileFilter.getExtension(new File("a.")));
		assertEquals("Data", MyFileFilter.getBaseName(new File("dir/Data.CSV")));
		assertEquals(".profile", MyFileFilter.getBaseName(new File(".profile")));
		
		MyFileFilter filter = new MyFileFilter("csv", "CSV files");
		assertTrue(filter.accept(new File("x.Csv")));
		assertFalse(filter.accept(new File("x.txt")));
		// Folders are accepted so the chooser can still navigate into them.
		assertTrue(filter.accept(folder.getRoot()));
		// A filter built with an upper-case extension is expected to reject even a matching
		// upper-case file.
		assertFalse(new MyFileFilter("CSV", "CSV files").accept(new File("x.CSV")));
	}
	
	@Test
	public void getFileAddsTheDefaultExtensionAndCreatesTheFile() throws Exception {
		JFileChooser chooser = new JFileChooser(folder.getRoot());
		// getFile waits while the chooser is showing, so it runs on another thread while this one
		// finds the chooser and clicks Save.
		CompletableFuture<File> file = CompletableFuture.supplyAsync(() -> {
			try {
				return MyFileFilter.getFile(chooser, "report", "csv");
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Gui.find(JFileChooser.class, c -> c == chooser);
		Gui.click("Save");
		assertEquals(new File(folder.getRoot(), "report.csv"), file.get());
		assertTrue(file.get().isFile());
	}
	
	@Test
	public void timestampFormats() {
		TimeZone zone = TimeZone.getDefault();
		// The time zone is fixed to UTC so localTime is the same on any machine; finally restores
		// it.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// 3000001.25 s is 34 days plus 62401.25 s, which gives 1970/02/04 at 17:20:01.25.
			Timestamp t = new Timestamp(1.0 + 3e6, 0.25);
			assertEquals("3000001.250000000", t.toString());
			assertEquals("1970/02/04 17:20:01.250000000", t.localTime());
		}
		finally {
			TimeZone.setDefault(zone);
		}
	}
}
