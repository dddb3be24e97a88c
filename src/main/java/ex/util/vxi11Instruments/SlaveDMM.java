package ex.util.vxi11Instruments;

/**
 * The external reference DMM, in plain SCPI.
 */
public class SlaveDMM extends Vxi11Instrument {
	public enum DMMFunction {
		DmmFunctionDcv
	}
	
	public SlaveDMM(String host, String port) throws Exception {
		super(host, port);
	}
	
	public void reset() throws Exception {
		write("*RST;*CLS\n");
	}
	
	/**
	 * Sets the function, its integration time in power-line cycles and the readings that each
	 * read takes.
	 */
	public void setup(DMMFunction function, int nplc, int readings) throws Exception {
		write(String.format(":CONF:VOLT:DC;:VOLT:DC:NPLC %d;:SAMP:COUN %d\n", nplc, readings));
	}
	
	public double read() throws Exception {
		return Double.parseDouble(query("READ?\n").trim());
	}
}
