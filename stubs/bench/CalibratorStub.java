/*
 * Stand-in for the Fluke 5700A calibrator over VXI-11: the commands that F5700A sends. OUT sets
 * the bench's source (volts, amps or ohms, with a frequency), OPER and STBY switch it on and off.
 * An output past 1100 V or 2.2 A is refused and queues a fault for FAULT? and EXPLAIN?.
 */
package bench;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalibratorStub extends Vxi11DeviceStub {
	public static final double VOLT_LIMIT = 1100;
	public static final double AMP_LIMIT = 2.2;
	public static final int VOLT_FAULT = 1101;
	public static final int AMP_FAULT = 1102;
	private static final Pattern QUANTITY = Pattern.compile("([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*([A-Za-z]*)");
	
	public volatile String identity = "FLUKE,5700A,0000001,1.0";
	/** Whether a boost amplifier is attached, as *OPT? reports it. */
	public volatile boolean boostAttached = false;
	public int calInterval = 90;
	
	private final Bench bench;
	private final Deque<Integer> faults = new ArrayDeque<Integer>();
	/** RCOMP, EXTSENSE and BOOST as last set. */
	public final Map<String, Boolean> switches = new HashMap<String, Boolean>();
	private final Map<String, String> calDates = new HashMap<String, String>();
	
	public CalibratorStub(Bench bench, int port) throws Exception {
		super(port);
		this.bench = bench;
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		for (String item : new String[] {"CAL", "ZERO", "B5725", "WBFLAT", "WBGAIN"}) {
			calDates.put(item, today);
		}
	}
	
	@Override
	protected String command(String header, String argument) throws Exception {
		switch (header) {
			case "*IDN?":
				return identity;
			case "*OPT?":
				return boostAttached ? "\"5725 Attached\"" : "0";
			case "*OPC?":
				return "1";
			case "ISR?":
				// bit 12: the output has settled
				return String.valueOf(0x1000);
			case "*RST":
				bench.operate = false;
				bench.level = 0;
				bench.unit = "V";
				bench.frequency = 0;
				switches.clear();
				return null;
			case "OPER":
				bench.operate = true;
				return null;
			case "STBY":
				bench.operate = false;
				return null;
			case "OUT":
				out(argument);
				return null;
			case "OUT?":
				return String.format("%E,%s,%E,HZ", bench.level, bench.unit, bench.frequency);
			case "CUR_POST":
				return null;
			case "RCOMP":
			case "EXTSENSE":
			case "BOOST":
				switches.put(header, "ON".equalsIgnoreCase(argument));
				return null;
			case "FAULT?":
				return String.valueOf(faults.isEmpty() ? 0 : faults.poll());
			case "EXPLAIN?":
				return explain(Integer.parseInt(argument.trim()));
			case "CAL_DATE?":
				if (!calDates.containsKey(argument)) {
					throw new Exception("No calibration date " + argument);
				}
				return calDates.get(argument);
			case "CAL_INTV?":
				return String.valueOf(calInterval);
			default:
				throw new Exception("Unknown command " + header);
		}
	}
	
	/**
	 * "value unit[, frequency HZ]"; an output past its limit queues a fault and changes nothing.
	 */
	private void out(String argument) throws Exception {
		String[] parts = argument.split(",");
		Matcher quantity = QUANTITY.matcher(parts[0].trim());
		if (!quantity.matches()) {
			throw new Exception("Bad output " + argument);
		}
		double value = Double.parseDouble(quantity.group(1));
		String unit = quantity.group(2).toUpperCase();
		double frequency = 0;
		if (parts.length > 1) {
			Matcher hertz = QUANTITY.matcher(parts[1].trim());
			frequency = hertz.matches() ? Double.parseDouble(hertz.group(1)) : 0;
		}
		if ("V".equals(unit) && (Math.abs(value) > VOLT_LIMIT)) {
			faults.add(VOLT_FAULT);
		}
		else if ("A".equals(unit) && (Math.abs(value) > AMP_LIMIT)) {
			faults.add(AMP_FAULT);
		}
		else {
			bench.level = value;
			bench.unit = unit;
			bench.frequency = frequency;
		}
	}
	
	private static String explain(int fault) {
		switch (fault) {
			case VOLT_FAULT:
				return "Output voltage past " + VOLT_LIMIT + " V";
			case AMP_FAULT:
				return "Output current past " + AMP_LIMIT + " A";
			default:
				return "No such fault";
		}
	}
}
