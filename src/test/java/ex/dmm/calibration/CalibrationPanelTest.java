/*
 * Runs Calibrate and Verify from the shared program window against the bench. Each test first
 * calls setUp, which fills the function and instrument fields and clears the results table and
 * status line. run then clicks the button, OKs the setup and waits for the run to end. After a
 * calibration, assertUndoesError reads every constant back from the card and checks it against the
 * bench DUT's known gain and offset errors.
 */
package ex.dmm.calibration;

import static org.junit.Assert.assertEquals;

import bench.DmmCardStub;
import ex.Gui;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calibrate and Verify from the program's window against the bench.
 */
public class CalibrationPanelTest {
	static CalibrationPanel panel;
	
	@BeforeClass
	public static void start() throws Exception {
		panel = Gui.start();
	}
	
	static void setUp(String function, String calibratorHost, String dmmHost) throws Exception {
		// Runs on the event thread because it changes Swing components. The empty results table
		// and status text keep rows and labels from an earlier test from satisfying this test's
		// waits.
		Gui.onEdt(() -> {
			panel.functionBox.setSelectedItem(function);
			panel.calibratorHost.setText(calibratorHost);
			panel.calibratorPort.setText("5700");
			panel.dmmHost.setText(dmmHost);
			panel.dmmPort.setText("5701");
			panel.results.setRowCount(0);
			panel.sfpCalls.statusWarning("");
		});
	}
	
	/** Clicks button, OKs the setup and waits until the run has shown rows results. */
	static void run(String button, int rows, int passColumn) throws Exception {
		Gui.click(button);
		Gui.click("OK");
		// The run is taken as finished once the calibrate button is enabled again and the table
		// holds exactly the expected number of rows.
		Gui.find(JButton.class, b -> (b == panel.calibrateButton) && b.isEnabled() && (rows == panel.results.getRowCount()));
		for (int i = 0; i < rows; i++) {
			assertEquals("Pass", panel.results.getValueAt(i, passColumn));
		}
	}
	
	/** The constants on the card undo the bench DUT's gain and offset error. */
	static void assertUndoesError(VTEXDmmCalibrationFunctionEnum function) throws Exception {
		CalConstantArray constants = CalConstantArray.getAllConstants();
		constants.get(panel.sfpCalls);
		for (CalConstant c : constants) {
			if (c.function == function) {
				// An offset must cancel the DUT's offset error scaled by the range and then
				// divided by its gain error; a gain must be the gain error's inverse. For example,
				// a gain error of 2 expects a gain of 0.5.
				double expected = (VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset == c.item) ? 
								  -DmmCardStub.OFFSET_ERROR * c.range / DmmCardStub.GAIN_ERROR : 
								  1 / DmmCardStub.GAIN_ERROR;
				// The tolerance is relative, 1e-5 of the expected value, and the constant's CSV
				// row is the failure message.
				assertEquals(c.csvRow(false), expected, c.value, Math.abs(expected) * 1e-5);
			}
		}
	}
	
	@Test
	public void calibratesDcVoltage() throws Exception {
		setUp(CalDcv.description, "localhost", "localhost");
		// The pass column is 7 for Calibrate runs and 6 for Verify runs.
		run("Calibrate", 30, 7);
		assertUndoesError(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts);
	}
	
	@Test
	public void calibratesDcCurrent() throws Exception {
		// DC current is run with an empty DMM host and is still expected to pass.
		setUp(CalDci.description, "localhost", "");
		run("Calibrate", 15, 7);
		assertUndoesError(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent);
	}
	
	@Test
	public void verifiesDcVoltageAndCurrent() throws Exception {
		setUp(CalDcv.description, "localhost", "localhost");
		run("Verify", 5, 6);
		setUp(CalDci.description, "localhost", "");
		run("Verify", 5, 6);
	}
	
	@Test
	public void missingInstrumentsReachTheStatusLine() throws Exception {
		// Each setup leaves out one required instrument, and the matching message is expected on
		// the status line.
		setUp(CalDcv.description, "localhost", "");
		Gui.click("Calibrate");
		Gui.click("OK");
		Gui.waitForLabel("An external DMM must be specified");
		setUp(CalDci.description, "", "");
		Gui.click("Calibrate");
		Gui.click("OK");
		Gui.waitForLabel("A calibrator must be specified");
	}
}
