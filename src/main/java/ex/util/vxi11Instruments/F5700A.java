/*
 * Drives a Fluke 5700A-series calibrator through text commands sent with the write and query
 * methods it inherits. The constructor identifies the instrument. Each output setter checks for
 * pending faults, writes an OUT command with OPER or STBY, waits for completion and settling, then
 * checks faults again. Any failure is wrapped in an exception that names the requested values.
 * Resistance requests are first snapped to a value the calibrator produces, and the value actually
 * output is read back.
 */
package ex.util.vxi11Instruments;

public class F5700A extends Calibrator {
	public static final String[] manufs = { "FLUKE" };
	public static final String[] models = { "5700A", "5720A" };
	private static final int opCompleteRetries = 3;
	private static final String boostStr = "5725 Attached";

	public F5700A(String host, String port) throws Exception {
		super(host, port);
		// The identification reply must have exactly four comma-separated fields, taken in order
		// as manufacturer, model, serial and version; any other count aborts construction.
		String id = ident().trim();
		String[] idn = id.split(",");
		if (idn.length != 4)
			throw new Exception(String.format("Unable to identify instrument at TCP::%s::%s", host, port));

		manufacturer = idn[0];
		model = idn[1];
		serial = idn[2];
		version = idn[3];
	}

	// reports whether the boost amplifier is listed among the installed options
	public boolean hasBoost() throws Exception {
		String optstr = query("*OPT?\n", 512); // allow for many options
		// parse optstr
		String[] opts = optstr.split(",");
		for (String ostr : opts) {
			ostr = ostr.trim();
			// Each option may be quoted, so a quote at either end is removed before the
			// case-insensitive comparison.
			if (ostr.startsWith("\"")) {
				ostr = ostr.substring(1, ostr.length());
			}
			if (ostr.endsWith("\"")) {
				ostr = ostr.substring(0, ostr.length() - 1);
			}
			if (ostr.trim().equalsIgnoreCase(boostStr))
				return true;
		}
		return false;
	}

	@Override
	public void requireBoost() throws Exception {
		if (!hasBoost()) {
			throw new Exception("Fluke calibrator: A boost amplifier must be connected.");
		}
	}

	// private method used to check for error
	private int getFault() throws Exception {
		String resp = query("FAULT?\n");
		resp = resp.trim();
		// Integer.valueOf throws NumberFormatException if the reply is not a plain integer.
		return (Integer.valueOf(resp));
	}

	public void assertNoFault() throws Exception {
		int faultCode = getFault();
		if (faultCode != 0) {
			String s = query("EXPLAIN? " + faultCode + "\n");
			throw new Exception("Fluke calibrator fault " + faultCode + ": " + s);
		}
	}

	public void assertNoFault(int[] badFaults) throws Exception {
		int faultCode;
		// Reads fault codes until 0 comes back. Codes not in badFaults are passed over, and the
		// first listed code triggers EXPLAIN? and an exception.
		do {
			boolean isFaultCode = false;
			faultCode = getFault();
			for (int i : badFaults)
				if (faultCode == i)
					isFaultCode = true;
			if (isFaultCode) {
				String s = query(String.format("EXPLAIN? %d\n", faultCode));
				throw new Exception(String.format("Fluke calibrator fault %d: %s", faultCode, s));
			}
		} while (faultCode != 0);
	}

	/* ---------------- AC and DC Voltage ---------------- */

	@Override
	public void setACV(double acv, double freq) throws Exception {
		try {
			// Example: 100 V at 200 kHz gives 2e7 and is refused before anything is sent.
			if ((acv * freq) > 1.5e7) {
				throw new Exception(String.format("acv (%f) * freq (%f) is too high", acv, freq));
			}
			int[] badFaults = { 1300, 1301, 1302 };
			assertNoFault(badFaults);
			// setDCV reaches here with freq 0, which takes the OUT branch.
			if (freq < 0) { // negative frequency: standby with zero output
				write("STBY; OUT 0V;\n");
			} else {
				write(String.format("OUT %9.6f V, %9.1f Hz; OPER;\n", acv, freq));
			}
			waitForOpComplete();
			assertNoFault();
		} catch (Exception e) {
			// Every failure, including the range check above, is rethrown with the requested
			// voltage and frequency added to the message.
			throw new Exception(String.format("Error setting 5700A voltage (%fV, %fHz): %s", acv, freq, e.toString()));
		}
	}

	@Override
	public void setDCV(double dcv) throws Exception {
		setACV(dcv, 0);
	}

	@Override
	public void setDCI(double dci) throws Exception {
		setACI(dci, 0);
	}

	// Query the instrument to check that it has finished settling.
	// Returns without error if it is finished.
	// Throws an Exception if it is not settled after retries tries.
	private void waitForOpComplete() throws Exception {
		int opcTries = 0;
		boolean settled = false;
		while (!settled) {
			String opCompleteResult = query("*OPC?\n");
			// A reply other than 1 counts as a failed try. The fourth failed reply (count above
			// opCompleteRetries, which is 3) throws, and the settle loop below uses the same
			// limit.
			if (Integer.valueOf(opCompleteResult.trim()) != 1) {
				opcTries++;
				if (opcTries > opCompleteRetries) {
					throw new Exception(String.format(
							"Fluke calibrator: Waited %d times for operation to complete.", opCompleteRetries));
				}
			} else
				settled = true;
		}
		boolean stale = true;
		int staleCount = 0;
		/*
		 * Wait for bit 12 of Internal Status Register to be set indicating
		 * Instrument has settled
		 */
		while (stale) {
			String isrResult = query("ISR?\n");
			// 0x1000 masks bit 12, so a reply such as 4096 ends the wait.
			if ((Integer.valueOf(isrResult.trim()) & 0x1000) == 0) {
				staleCount++;
				if (staleCount > opCompleteRetries) {
					throw new Exception(String.format(
							"Fluke calibrator: Waited %d times for instrument to settle.", opCompleteRetries));
				}
			} else
				stale = false;
		}
	}

	@Override
	public void setACI(double aci, double freq) throws Exception {
		try {
			// Current is routed to AUX before every current command, including the standby branch.
			write("CUR_POST AUX;\n");
			if (freq < 0) {// negative frequency: zero output and standby
				write("OUT 0A; STBY;\n");
				waitForOpComplete();
				return;
			} else if (freq > 1e3)
				throw new Exception("freq (" + freq + ") is too high");
			int[] badFaults = { 1300, 1301, 1302, 1819 };
			assertNoFault(badFaults);
			if (aci == 0.0)
				write("OUT 0A; STBY;\n"); // No AC current. Just put into
											// standby
			else
				write(String.format("OUT %9.6fA, %9.1fHz; OPER;\n", aci, freq));
			waitForOpComplete();
			assertNoFault();
		} catch (Exception e) {
			throw new Exception(String.format("Error setting 5700A current to %f A @ %f Hz: %s", aci, freq,
					e.getMessage()));
		}
	}

	/* ------------------------ Resistance ------------------------- */

	// Snap ohms to the largest value the calibrator will produce that does not exceed it
	private double snapResistance(double ohms) {
		double[] legalResistances = { 0.0, 1.0, 1.9, 10.0, 19.0, 100.0, 190.0, 1000.0, 1900.0, 10000.0, 19000.0,
				100000.0, 190000.0, 1.0e6, 1.9e6, 1.0e7, 1.9e7, 1.0e8 };
		double snap = 0;
		// Keeps the largest table entry that does not exceed ohms: 150 gives 100, 0.5 gives 0, and
		// 2e8 gives 1e8.
		for (double val : legalResistances)
			if (val <= ohms && val > snap)
				snap = val;
		return snap;
	}

	@Override
	public double setR(double ohms) throws Exception {
		try {
			if (ohms < 0.0) { // standby and return open
				query("STBY; *OPC?\n");
				return 1e12;
			} else {
				int badFaults[] = { 1300, 1301, 1302, 1819 };
				assertNoFault(badFaults);
				write(String.format("OUT %.6e OHM; OPER;\n", snapResistance(ohms)));
				waitForOpComplete();
				assertNoFault();
				// The output actually produced is read back, and the first comma-separated field
				// of the reply is parsed as the returned resistance.
				String response = query("OUT?\n");
				return Double.valueOf(response.split(",")[0]);
			}
		} catch (Exception e) {
			throw new Exception(String.format("Error setting 5700A resistance to %f: %s", ohms, e.getMessage()));
		}
	}

	/* ------------------------ Options ------------------------- */

	private void setBool(String s, boolean on) throws Exception {
		// Example: setBool("RCOMP", true) sends "RCOMP ON;" and then waits for completion and
		// settling.
		write(String.format("%s %s;\n", s, on ? "ON" : "OFF"));
		waitForOpComplete();
	}

	@Override
	public void setRComp(boolean on) throws Exception {
		setBool("RCOMP", on);
	}

	@Override
	public void setExtSense(boolean on) throws Exception {
		setBool("EXTSENSE", on);
	}

	@Override
	public void setBoost(boolean on) throws Exception {
		setBool("BOOST", on);
	}

	@Override
	public void standby() throws Exception {
		write("STBY;\n");
		waitForOpComplete();
	}

	/* ------------------------ Miscellaneous ------------------------- */

	@Override
	public String getCalInfo() throws Exception {
		// Each CAL_DATE? and CAL_INTV? reply is trimmed and placed into the template in the order
		// queried.
		String calOut = query("CAL_DATE? CAL\n").trim();
		String zeroOut = query("CAL_DATE? ZERO\n").trim();
		String b5725Out = query("CAL_DATE? B5725\n").trim();
		String wbflatOut = query("CAL_DATE? WBFLAT\n").trim();
		String wbgainOut = query("CAL_DATE? WBGAIN\n").trim();
		String intvOut = query("CAL_INTV?\n").trim();
		String promptMsg = "The Fluke Calibrator returned the following calibration information.\n"
				+ "Correct it if necessary and click OK.";
		String template = "CAL date: %s, ZERO date: %s, B5725 date: %s, WBFLAT date: %s, WBGAIN date: %s, interval: %s days";
		String s = String.format(template, calOut, zeroOut, b5725Out, wbflatOut, wbgainOut, intvOut);
		if (s == null)
			throw new Exception("Aborted");
		else
			return s;
	}

	@Override
	public String getSelfCalPrompt() {
		return "Please ensure that zero cal has been run.";
	}

	@Override
	public void reset() throws Exception {
		write("*RST;\n");
		waitForOpComplete();
	}
}
