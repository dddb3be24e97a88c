package ex.dmm.calibration;

import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One verification: the DUT's function and range, the calibrator level and the tolerance. A run
 * fills in the DUT reading, the reference and whether they agree within the tolerance.
 */
public class VerificationTestCase {
	public VTEXDmmFunctionEnum	function;
	public VTEXDmmRangeEnum	range;
	public double	level;
	public double	tolerance;
	public double	reading;
	public double	reference;
	public boolean	pass;
	
	public VerificationTestCase(VTEXDmmFunctionEnum function, VTEXDmmRangeEnum range, double level, double tolerance) {
		this.function = function;
		this.range = range;
		this.level = level;
		this.tolerance = tolerance;
	}
	
	/**
	 * Reads the cases of <name>.csv beside this class: a header line, then one case a line as
	 * function, range, level, tolerance.
	 */
	public static List<VerificationTestCase> loadDefaults(String name) throws IOException {
		InputStream stream = VerificationTestCase.class.getResourceAsStream(name + ".csv");
		if (null == stream) {
			throw new IOException(String.format("No default verification tests for %s", name));
		}
		List<VerificationTestCase> tests = new ArrayList<VerificationTestCase>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
		String line = reader.readLine();
		
		while (null != (line = reader.readLine())) {
			String[] fields = line.split(",");
			tests.add(new VerificationTestCase(VTEXDmmFunctionEnum.valueOf(fields[0].trim()), 
											   VTEXDmmRangeEnum.valueOf(fields[1].trim()), 
											   Double.parseDouble(fields[2]), 
											   Double.parseDouble(fields[3])));
		}
		reader.close();
		return tests;
	}
}
