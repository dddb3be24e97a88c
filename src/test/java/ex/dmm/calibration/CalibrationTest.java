/*
 * Tests calibration pieces directly, without the shared window. It opens its own Sfp over a client
 * on port 7117 and one F5700A that all tests share and stop closes. It also builds a
 * CalibrationPanel that is never shown, so runFunction can be called directly. The tests cover
 * Auto-Save of a DC-current run, standby after a failed reading, date constants, reference-based
 * verification and the formatting and limits of single constants. The three DC-current shorthand
 * constants are package-visible and are used by CalDataPanelTest as well.
 */
package ex.dmm.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bench.Bench;
import bench.DmmCardStub;
import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.util.vxi11Instruments.F5700A;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto-Save, verification and the rules of calibration constants.
 */
public class CalibrationTest {
	static final VTEXDmmCalibrationFunctionEnum DCI = VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent;
	static final VTEXDmmCalibrationFunctionOptionEnum NONE = VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone;
	static final VTEXDmmCalibrationItemEnum POSITIVE_GAIN = VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain;
	static Bench bench;
	static Sfp sfp;
	/**
	 * One calibrator connection for the whole class; it is closed in stop.
	 */
	static F5700A calibrator;
	static CalibrationPanel panel;
	
	@BeforeClass
	public static void start() throws Exception {
		bench = Bench.start();
		sfp = new Sfp(new Client("localhost", 7117), 1);
		calibrator = new F5700A("localhost", "5700");
		panel = new CalibrationPanel(sfp);
	}
	
	@AfterClass
	public static void stop() {
		calibrator.close();
	}
	
	/** Sets the 1 mA positive gain of the working copy to 0.5, loads dataset and reads it back. */
	static float loadedGain(int dataset) throws Exception {
		// Writing 0.5 first means any other value read back must have come from the loaded
		// dataset.
		DmmCore.setCalibrationData(sfp.getConnectedClient(), 1, DCI, NONE, POSITIVE_GAIN, 0.001, 0.5f);
		DmmCore.loadCalibrationData(sfp.getConnectedClient(), 1, dataset);
		CalConstant gain = new CalConstant(DCI, NONE, POSITIVE_GAIN, 0.001, 0f, 0, 0);
		gain.get(sfp, gain.item);
		return gain.value;
	}
	
	@Test
	public void autoSaveSavesOnlyWhenEveryConstantPasses() throws Exception {
		panel.dataPanel.getDatasetBox().setSelectedItem(5);
		// The true argument runs the function with Auto-Save into the dataset selected just above.
		// The saved gain is expected to be the inverse of the bench's gain error.
		panel.runFunction(new CalDci(sfp, new DebugLog(), calibrator), calibrator, true);
		assertEquals(1 / DmmCardStub.GAIN_ERROR, loadedGain(5), 1e-6);
		
		panel.dataPanel.getDatasetBox().setSelectedItem(6);
		// The first DC-current constant's max is lowered so the computed gain falls outside it.
		// dciConstants is static, so the finally block restores 1.1; without that, later runs
		// would keep failing.
		CalConstantArray.dciConstants.get(0).max = 0.5;
		try {
			panel.runFunction(new CalDci(sfp, new DebugLog(), calibrator), calibrator, true);
			fail("a gain past its tolerance was saved");
		}
		catch (CalConstant.CalToleranceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Positive Gain (function DC Current"));
		}
		finally {
			CalConstantArray.dciConstants.get(0).max = 1.1;
		}
		// Dataset 6 is expected to still hold 1.0, showing the failed run saved nothing.
		assertEquals(1.0, loadedGain(6), 0);
	}
	
	@Test
	public void aFailedReadingStillResetsTheCalibrator() throws Exception {
		CalDci function = new CalDci(sfp, new DebugLog(), calibrator) {
			@Override
			public double getAveragedReadingsCalculated(int discarded, int averaged) throws IOException {
				// The reading fails only while the bench output is on, so the failure hits
				// mid-calibration.
				if (bench.operate) {
					throw new IOException("No reading");
				}
				return super.getAveragedReadingsCalculated(discarded, averaged);
			}
		};
		try {
			function.calibrate();
			fail("a calibration without readings passed");
		}
		catch (IOException e) {
			assertEquals("No reading", e.getMessage());
		}
		// Even after the exception, calibrate is expected to leave the calibrator's output off.
		assertFalse(bench.operate);
	}
	
	@Test
	public void aDateReadsBackAsWritten() throws Exception {
		CalConstant date = new CalConstant(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, NONE, 
										   VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate, 0, 
										   new GregorianCalendar(2026, 2, 7), 0, 0);
		CalConstant due = new CalConstant(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, NONE, 
										  VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate, 0, 
										  new GregorianCalendar(2020, 0, 30), 0, 0);
		date.apply(sfp);
		due.apply(sfp);
		CalConstantArray all = CalConstantArray.getAllConstants();
		all.get(sfp);
		// The date and due date are expected to be the last two constants returned by
		// getAllConstants.
		assertEquals("2026-3-7", all.get(all.size() - 2).cells(false)[4]);
		assertEquals("2020-1-30", all.get(all.size() - 1).cells(false)[4]);
	}
	
	@Test
	public void verificationComparesWithTheReferenceWithinTolerance() throws Exception {
		SlaveDMM dmm = new SlaveDMM("localhost", "5701");
		VerificationTester tester = new VerificationTester(sfp, calibrator, dmm, new DebugLog());
		VerificationTestCase tight = new VerificationTestCase(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, 
															  VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V, 5.0, 1e-5);
		tester.test(tight, true);
		assertEquals(5.0, tight.reference, 0);
		// The offset error scales with the 10 V range: the expected reading is 5 times the gain
		// error plus 10 times the offset error. With a 1e-5 tolerance, that error is expected to
		// fail.
		assertEquals(5.0 * DmmCardStub.GAIN_ERROR + 10 * DmmCardStub.OFFSET_ERROR, tight.reading, 1e-9);
		assertFalse(tight.pass);
		
		VerificationTestCase current = new VerificationTestCase(VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent, 
																VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A, -0.5, 1e-4);
		// A -0.5 A reference on the 1 A range is expected to pass within 1e-4.
		tester.test(current, false);
		assertEquals(-0.5, current.reference, 0);
		assertTrue(current.pass);
		dmm.close();
		
		try {
			VerificationTestCase.loadDefaults("ACV");
			fail("defaults that do not exist were loaded");
		}
		catch (IOException e) {
			assertEquals("No default verification tests for ACV", e.getMessage());
		}
	}
	
	@Test
	public void constantRules() throws Exception {
		CalConstant offset = new CalConstant(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, 
											 VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe, 
											 VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset, 0.01, 1.5f, -2, 1.5);
		assertEquals("DC Voltage, No Probe, Offset, 10mV, -2.000e+00, 1.500e+00, 1.50000000e+00, Pass, \n", offset.csvRow(true));
		// The true form of each row has one more cell than the false form, the Pass/Fail column,
		// and each form matches its own header.
		assertEquals(CalConstant.csvHead(true).split(",").length, offset.cells(true).length);
		assertEquals(CalConstant.csvHead(false).split(",").length, offset.cells(false).length);
		// A value equal to max passes, so the upper limit is inclusive; 1.5001 fails.
		offset.verify();
		offset.set(1.5001f);
		assertEquals("Fail", offset.cells(true)[7]);
		try {
			offset.verify();
			fail("a value past max passed");
		}
		catch (CalConstant.CalToleranceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Offset (function DC Voltage, range 0.010000, option No Probe)"));
		}
		
		// Resistance ranges are expected in whole engineering units: 1200 shows as 1kOhm, not
		// 1.2kOhm. A value of 12.9 shows as 12, cut rather than rounded.
		String[][] ranges = {{"1200", "1kOhm"}, {"1e6", "1MOhm"}, {"2e-6", "2uOhm"}, {"0", "0Ohm"}};
		for (String[] range : ranges) {
			CalConstant r = new CalConstant(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes, NONE, 
											VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation, 
											Double.parseDouble(range[0]), 12.9f, 0, 0);
			assertEquals(range[1], r.cells(false)[3]);
			assertEquals("12", r.cells(false)[4]);
		}
		try {
			offset.set(new GregorianCalendar());
			fail("an offset took a date");
		}
		catch (Exception e) {
			assertEquals("A date value is only valid for date and due date items.", e.getMessage());
		}
	}
}
