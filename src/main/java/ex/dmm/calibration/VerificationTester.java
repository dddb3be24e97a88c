/*
 * Drives one verification case at a time: sets the DUT's function and range, sources the level,
 * and stores the reading, the reference and the pass flag back in the case.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.SlaveDMM;

/**
 * Runs verification cases: the calibrator sources each level, and the DUT's mean reading is
 * compared with the reference, the external DMM's reading or else the level itself.
 */
public class VerificationTester {
	private Sfp sfpCalls;
	private Calibrator calibrator;
	private SlaveDMM dmm;
	private DebugLog debug;
	
	public VerificationTester(Sfp sfpCalls, Calibrator calibrator, SlaveDMM dmm, DebugLog debug) {
		this.sfpCalls = sfpCalls;
		this.calibrator = calibrator;
		this.dmm = dmm;
		this.debug = debug;
	}
	
	public void test(VerificationTestCase vtc, boolean useDmm) throws Exception {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		DmmCore.setFunction(client, slot, vtc.function);
		DmmCore.setRange(client, slot, vtc.range);
		// DC current cases source current, and every other function sources voltage.
		if (VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent == vtc.function) {
			calibrator.setDCI(vtc.level);
		}
		else {
			calibrator.setDCV(vtc.level);
		}
		// The reference is read after initiate, while the calibrator is still set to the level.
		DmmCore.initiate(client, slot);
		vtc.reference = useDmm ? dmm.read() : vtc.level;
		
		double[] readings = DmmCore.fetch(client, slot);
		double sum = 0;
		for (double reading : readings) {
			sum += reading;
		}
		vtc.reading = sum / readings.length;
		// Pass means within the tolerance either way: a reading of 10.0003 against a reference of
		// 10.0 with tolerance 0.0005 passes, since 0.0003 ≤ 0.0005.
		vtc.pass = Math.abs(vtc.reading - vtc.reference) <= vtc.tolerance;
		debug.writeln(String.format("%s %s: DUT %.12e, reference %.12e, %s", 
									vtc.function, vtc.range, vtc.reading, vtc.reference, vtc.pass ? "Pass" : "Fail"));
	}
}
