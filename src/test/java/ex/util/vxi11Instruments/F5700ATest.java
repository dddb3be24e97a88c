/*
 * Tests the F5700A driver and SlaveDMM against the bench's calibrator and DMM stubs. Each test
 * opens a new calibrator connection and resets it, and closes it afterwards. failure runs a call
 * and returns its exception message, so expected errors can be matched as text.
 */
package ex.util.vxi11Instruments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bench.Bench;
import bench.CalibratorStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The calibrator driver and the external DMM against the bench.
 */
public class F5700ATest {
	Bench bench;
	F5700A calibrator;
	
	@Before
	public void connect() throws Exception {
		bench = Bench.start();
		calibrator = new F5700A("localhost", "5700");
		calibrator.reset();
	}
	
	@After
	public void close() {
		calibrator.close();
	}
	
	interface Call {
		void run() throws Exception;
	}
	
	static String failure(Call call) {
		try {
			call.run();
		}
		catch (Exception e) {
			return e.getMessage();
		}
		// A call that does not throw makes the test fail instead of returning a message.
		throw new AssertionError("no failure");
	}
	
	@Test
	public void identifies() throws Exception {
		assertEquals("FLUKE", calibrator.manufacturer);
		assertEquals("5700A", calibrator.model);
		bench.calibrator.identity = "FLUKE,5700A";
		try {
			// A two-field identity is expected to be rejected. The bench's identity is restored in
			// finally so later connections still identify.
			assertTrue(failure(() -> new F5700A("localhost", "5700")).startsWith("Unable to identify instrument at TCP::localhost::5700"));
		}
		finally {
			bench.calibrator.identity = "FLUKE,5700A,0000001,1.0";
		}
	}
	
	@Test
	public void sources() throws Exception {
		calibrator.setDCV(-12.5);
		assertEquals(-12.5, bench.dc("V"), 0);
		calibrator.setACV(10, 1000);
		assertEquals(1000, bench.frequency, 0);
		assertTrue(failure(() -> calibrator.setACV(151, 1e5)).contains("is too high"));
		// After the rejected 151 V at 100 kHz, the earlier 10 V level is expected to stay in
		// place.
		assertEquals(10, bench.level, 0);
		
		calibrator.setDCI(0.25);
		assertEquals(0.25, bench.dc("A"), 0);
		// Setting a DC current is expected to bring the DC voltage to 0.
		assertEquals(0, bench.dc("V"), 0);
		calibrator.setACI(0.25, -1);
		assertFalse(bench.operate);
		assertTrue(failure(() -> calibrator.setACI(0.1, 2000)).contains("freq (2000.0) is too high"));
		// A zero level also puts the output in standby.
		calibrator.setACI(0, 100);
		assertFalse(bench.operate);
		
		// The requested 150 ohms reports back as 100. A negative request reports 1e12 and puts the
		// output in standby.
		assertEquals(100.0, calibrator.setR(150), 0);
		assertEquals("OHM", bench.unit);
		assertEquals(1e12, calibrator.setR(-1), 0);
		assertFalse(bench.operate);
	}
	
	@Test
	public void faults() throws Exception {
		String fault = failure(() -> calibrator.setDCV(1200));
		assertTrue(fault, fault.contains("Fluke calibrator fault 1101: Output voltage past 1100.0 V"));
		
		calibrator.write("OUT 3 A\n");
		// Only the listed codes are expected to count: with the current fault pending, checking
		// for the voltage fault passes and checking for the current fault throws.
		calibrator.assertNoFault(new int[] {CalibratorStub.VOLT_FAULT});
		calibrator.write("OUT 3 A\n");
		assertEquals("Fluke calibrator fault 1102: Output current past 2.2 A\n", 
					 failure(() -> calibrator.assertNoFault(new int[] {CalibratorStub.AMP_FAULT})));
		calibrator.assertNoFault();
	}
	
	@Test
	public void optionsAndBoost() throws Exception {
		assertFalse(calibrator.hasBoost());
		assertEquals("Fluke calibrator: A boost amplifier must be connected.", failure(calibrator::requireBoost));
		bench.calibrator.boostAttached = true;
		try {
			calibrator.requireBoost();
		}
		finally {
			bench.calibrator.boostAttached = false;
		}
		calibrator.setRComp(true);
		calibrator.setExtSense(true);
		calibrator.setBoost(false);
		// The TreeMap sorts the switch names so the expected text is stable.
		assertEquals("{BOOST=false, EXTSENSE=true, RCOMP=true}", new java.util.TreeMap<>(bench.calibrator.switches).toString());
		calibrator.setDCV(1);
		calibrator.standby();
		assertEquals(0, bench.dc("V"), 0);
	}
	
	@Test
	public void reportsCalibrationInfo() throws Exception {
		assertTrue(calibrator.getCalInfo().matches("CAL date: \\d\\d/\\d\\d/\\d{4}, ZERO date: .*, interval: 90 days"));
	}
	
	@Test
	public void externalDmmReadsTheSource() throws Exception {
		SlaveDMM dmm = new SlaveDMM("localhost", "5701");
		dmm.reset();
		// The DMM is set to 200 power-line cycles and one reading; it is expected to read the
		// calibrator's 119 V exactly.
		dmm.setup(SlaveDMM.DMMFunction.DmmFunctionDcv, 200, 1);
		calibrator.setDCV(119);
		assertEquals(119, dmm.read(), 0);
		dmm.close();
	}
}
