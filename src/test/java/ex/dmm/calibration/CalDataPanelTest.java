/*
 * Drives the calibration data panel's Load Data, Save Current and Dump Current Data buttons
 * through the shared window that Gui.start opens once. All tests share one static panel and the
 * client behind it. Each test checks its result through the 1 mA DC-current positive gain. setGain
 * writes that gain, gain reads it back, and the DmmCore calls load or save datasets without the
 * GUI. Clicks run later on the event thread, so every check after a click polls, either through
 * Gui.find or in a sleep loop, until the effect shows.
 */
package ex.dmm.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import bench.Bench;
import ex.Client;
import ex.Gui;
import ex.dmm.DmmCore;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Load Data, Save Current and Dump Current Data from the program's window against the bench.
 */
public class CalDataPanelTest {
	/**
	 * JUnit gives each test a new empty directory and deletes it afterwards, so dump files never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	static CalibrationPanel panel;
	static Client client;
	
	@BeforeClass
	public static void start() throws Exception {
		panel = Gui.start();
		// The client is taken from the panel, so direct DmmCore calls and GUI actions share one
		// connection.
		client = panel.sfpCalls.getConnectedClient();
	}
	
	static void setGain(float value) throws IOException {
		DmmCore.setCalibrationData(client, 1, CalibrationTest.DCI, CalibrationTest.NONE, CalibrationTest.POSITIVE_GAIN, 0.001, value);
	}
	
	static float gain() throws Exception {
		// The 0f value and zero limits are placeholders; get overwrites value with what the card
		// holds.
		CalConstant gain = new CalConstant(CalibrationTest.DCI, CalibrationTest.NONE, CalibrationTest.POSITIVE_GAIN, 0.001, 0f, 0, 0);
		gain.get(panel.sfpCalls, gain.item);
		return gain.value;
	}
	
	static void clickConfirmed(String button, int dataset) throws Exception {
		// The dataset is selected on the event thread before the click, so the button acts on that
		// dataset. The confirmation dialog is then answered with Yes.
		Gui.onEdt(() -> panel.dataPanel.getDatasetBox().setSelectedItem(dataset));
		Gui.click(button);
		Gui.click("Yes");
	}
	
	@Test
	public void savesTheWorkingCopy() throws Exception {
		Bench bench = Bench.start();
		// Removing dataset 4 from the bench first means its reappearance can only come from this
		// save.
		bench.card.datasets.remove(4);
		setGain(0.97f);
		clickConfirmed("Save Current", 4);
		// The predicate ignores the panel and polls the bench's map for up to 30 s until the save
		// lands.
		Gui.find(CalDataPanel.class, p -> bench.card.datasets.containsKey(4));
		// The gain is changed after saving, so reading 0.97 after the load proves the value came
		// back from dataset 4.
		setGain(0.5f);
		DmmCore.loadCalibrationData(client, 1, 4);
		assertEquals(0.97f, gain(), 0);
	}
	
	@Test
	public void loadsADataset() throws Exception {
		setGain(0.98f);
		DmmCore.saveCalibrationData(client, 1, 3);
		setGain(0.5f);
		clickConfirmed("Load Data", 3);
		// The GUI load is asynchronous, so this polls up to 100 times at 100 ms, about 10 s,
		// before the final assert.
		for (int i = 0; (i < 100) && (0.98f != gain()); i++) {
			Thread.sleep(100);
		}
		assertEquals(0.98f, gain(), 0);
	}
	
	static void chooseDump(File chosen) throws Exception {
		Gui.click("Dump Current Data");
		JFileChooser chooser = Gui.find(JFileChooser.class, c -> true);
		Gui.onEdt(() -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
	}
	
	/** Dumps to the name chosen, answering an overwrite question with Yes, and returns the lines. */
	List<String> dump(File chosen, File written) throws Exception {
		// Existence is checked before dumping because the dump itself creates the file, and only a
		// file that already exists triggers the overwrite question.
		boolean overwrite = written.exists();
		chooseDump(chosen);
		if (overwrite) {
			Gui.click("Yes");
		}
		// Waits until the file passes 1000 bytes. The extra 200 ms gives the writer time to finish
		// the rest of the file.
		Gui.find(CalDataPanel.class, p -> written.length() > 1000);
		Thread.sleep(200);
		return Files.readAllLines(written.toPath());
	}
	
	@Test
	public void dumpsEveryConstantAddingTheExtension() throws Exception {
		// The name is chosen without an extension, and the test expects the dump to be written to
		// dump.csv.
		List<String> lines = dump(new File(folder.getRoot(), "dump"), new File(folder.getRoot(), "dump.csv"));
		assertEquals(CalConstant.csvHeadNoCheck.trim(), lines.get(0));
		assertEquals(1 + CalConstantArray.getAllConstants().size(), lines.size());
		// The trailing date is stripped by the regex so the expected last row does not depend on
		// the current date.
		assertEquals("Information, No Option, Due Date, 0, ", lines.get(lines.size() - 1).replaceFirst("\\d+-\\d+-\\d+, $", ""));
	}
	
	@Test
	public void dumpOverwritesWhenAsked() throws Exception {
		File old = folder.newFile("old.csv");
		// newFile creates an empty old.csv, so this dump has to pass through the overwrite
		// question.
		assertEquals(CalConstant.csvHeadNoCheck.trim(), dump(old, old).get(0));
	}
	
	@Test
	public void aDumpThatDoesNotWriteLeavesTheFileOrWarns() throws Exception {
		File old = folder.newFile("kept.csv");
		chooseDump(old);
		Window prompt = SwingUtilities.getWindowAncestor(Gui.find(JOptionPane.class, p -> true));
		// Closing the prompt window answers neither Yes nor No, and the file is expected to stay
		// empty.
		Gui.onEdt(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(500);
		assertEquals(0, old.length());
		
		// The subfolder does not exist, so writing fails and the error is expected on a label.
		chooseDump(new File(folder.getRoot(), "missing/dump.csv"));
		Gui.waitForLabel("Error when writing current cal data: ");
	}
	
	@Test
	public void aDeviceErrorReachesTheCaller() throws Exception {
		try {
			DmmCore.loadCalibrationData(client, 1, 8);
			fail("dataset 8 loaded");
		}
		catch (IOException e) {
			assertEquals("Dataset 8 is not 0 to 7", e.getMessage());
		}
	}
}
