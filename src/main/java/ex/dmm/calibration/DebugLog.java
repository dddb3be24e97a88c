package ex.dmm.calibration;

/**
 * The calibration's debug log, on standard output.
 */
public class DebugLog {
	public void writeln(String line) {
		System.out.println(line);
	}
}
