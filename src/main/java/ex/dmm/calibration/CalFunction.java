package ex.dmm.calibration;

import ex.Sfp;
import ex.dmm.DmmCore;

import java.io.IOException;
import java.util.List;

import javax.swing.DefaultBoundedRangeModel;

/**
 * One calibration function: its setup texts, its calibration and verification runs, and the
 * progress that the panel's bar shows.
 */
public abstract class CalFunction {
	protected Sfp sfpCalls;
	protected DebugLog debug;
	DefaultBoundedRangeModel progress = new DefaultBoundedRangeModel();
	
	public CalFunction(Sfp sfpCalls, DebugLog debug) {
		this.sfpCalls = sfpCalls;
		this.debug = debug;
	}
	
	/**
	 * Restarts the progress at 0 of length steps.
	 */
	public void setLength(int length) {
		progress.setRangeProperties(0, 0, 0, length, false);
	}
	
	public void increaseProgress() {
		progress.setValue(progress.getValue() + 1);
	}
	
	/**
	 * Sets the number of readings that each initiate of the DUT takes.
	 */
	public void commonSetup(int samples) throws IOException {
		DmmCore.setSampleCount(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), samples);
	}
	
	/**
	 * Fetches the readings of the last initiate, skips the first discarded ones and returns the
	 * mean of the next averaged ones.
	 */
	public double getAveragedReadingsCalculated(int discarded, int averaged) throws IOException {
		double[] readings = DmmCore.fetch(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
		double sum = 0;
		
		for (int i = discarded; i < discarded + averaged; i++) {
			sum += readings[i];
		}
		return sum / averaged;
	}
	
	public List<VerificationTestCase> getTests() {
		return getDefaultTests();
	}
	
	public abstract String getSetupStr();
	public abstract String getSetupImage();
	public abstract String getVerifySetupStr();
	public abstract String getVerifySetupImage();
	public abstract String describe();
	public abstract void calibrate() throws Exception;
	public abstract void cleanup() throws Exception;
	public abstract List<VerificationTestCase> getDefaultTests();
	public abstract VerificationTestCase[] verify() throws Exception;
	public abstract String[][] report();
	public abstract CalConstantArray getConstants();
}
