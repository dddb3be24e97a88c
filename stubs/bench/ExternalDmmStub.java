/*
 * Stand-in for the external reference DMM over VXI-11: the plain SCPI commands that SlaveDMM
 * sends. READ? returns the sample count's readings of the bench's source as DC volts.
 */
package bench;

import java.util.Collections;

public class ExternalDmmStub extends Vxi11DeviceStub {
	private final Bench bench;
	private int samples = 1;
	
	public ExternalDmmStub(Bench bench, int port) throws Exception {
		super(port);
		this.bench = bench;
	}
	
	@Override
	protected String command(String header, String argument) throws Exception {
		switch (header.replaceFirst("^:", "")) {
			case "*RST":
				samples = 1;
				return null;
			case "*CLS":
			case "CONF:VOLT:DC":
			case "VOLT:DC:NPLC":
				return null;
			case "SAMP:COUN":
				samples = Integer.parseInt(argument.trim());
				return null;
			case "READ?":
				return String.join(",", Collections.nCopies(samples, String.format("%.9E", bench.dc("V"))));
			default:
				throw new Exception("Unknown command " + header);
		}
	}
}
