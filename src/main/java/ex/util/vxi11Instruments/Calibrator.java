package ex.util.vxi11Instruments;

/**
 * A calibrator: a source of voltage, current and resistance.
 */
public abstract class Calibrator extends Vxi11Instrument {
	public String manufacturer;
	public String model;
	public String serial;
	public String version;
	
	public Calibrator(String host, String port) throws Exception {
		super(host, port);
	}
	
	public abstract void requireBoost() throws Exception;
	
	/**
	 * A frequency of 0 is DC; a negative frequency is standby with zero output.
	 */
	public abstract void setACV(double acv, double freq) throws Exception;
	public abstract void setDCV(double dcv) throws Exception;
	public abstract void setACI(double aci, double freq) throws Exception;
	public abstract void setDCI(double dci) throws Exception;
	
	/**
	 * Returns the resistance that the calibrator reports.
	 */
	public abstract double setR(double ohms) throws Exception;
	public abstract void setRComp(boolean on) throws Exception;
	public abstract void setExtSense(boolean on) throws Exception;
	public abstract void setBoost(boolean on) throws Exception;
	public abstract void standby() throws Exception;
	public abstract String getCalInfo() throws Exception;
	public abstract String getSelfCalPrompt();
	public abstract void reset() throws Exception;
}
