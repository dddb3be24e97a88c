/*
 * Holds one DMM calibration constant, keyed by function, option, item and range, with either a
 * float value or, for the date and due-date items, a year, month and day, plus a tolerance window
 * from min to max. get builds a request and a matching response with getReq and getResp, exchanges
 * them over the Sfp's connected client and slot, then set(Operation) decodes the reply into value
 * or the date fields. apply writes the stored value or date back through DmmCore. verify and cells
 * judge the value against the window, and csvHead, csvRow and cells render the constant as report
 * text using name maps built on first use.
 */
package ex.dmm.calibration;

import static ex.Client.opCreate;

import ex.Client;
import ex.Client.Operation;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.Resp;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;

public class CalConstant {
	/**
	 * Inner, non-static class, so it can only be created with an enclosing CalConstant; the
	 * message looks names up in that enclosing instance's maps, and the range, value and bounds
	 * come from the constant passed in.
	 */
	public class CalToleranceException extends Exception {
		private static final long serialVersionUID = -1L;
		
		CalConstant constant;
		
		public CalToleranceException(CalConstant calConstant) {
			// For example, a Gain of 1.2 with min 0.9 and max 1.1 reads "Gain (function DC
			// Voltage, range 10.000000, option No Probe) 1.200000 is not in range 0.900000 -
			// 1.100000".
			super(String.format("%s (function %s, range %f, " + 
								"option %s) %.6f is not in " + 
								"range %.6f - %.6f", 
								getItemNames().get(calConstant.item), 
								getFunctionNames().get(calConstant.function), 
								calConstant.range, 
								getOptionNames().get(calConstant.option), 
								calConstant.value, 
								calConstant.min, 
								calConstant.max));
			// Kept so a catch site can reach the failing constant itself, not just the text.
			constant = calConstant;
		}
	}
	
	public VTEXDmmCalibrationFunctionEnum		function;
	public VTEXDmmCalibrationFunctionOptionEnum option;
	public VTEXDmmCalibrationItemEnum			item;
	public double	range;
	/**
	 * Numeric constant as read from or written to the device; it stays 0 for constants built with
	 * the Calendar constructor.
	 */
	public float	value;
	public double	min;
	public double	max;
	/**
	 * Only filled for the date and due-date items; month is 1-based, day is the day of the month.
	 */
	public int		year;
	public int		month;
	public int		day;
	
	/**
	 * Each map is built on the first call to its getter and reused after that; each instance
	 * builds its own copy.
	 */
	private Map<VTEXDmmCalibrationFunctionEnum, String> functionNames = null;
	private Map<VTEXDmmCalibrationFunctionOptionEnum, String> optionNames = null;
	private Map<VTEXDmmCalibrationItemEnum, String> itemNames = null;
	
	/**
	 * A function with no entry here gives null from get, which String.format prints as "null".
	 */
	public Map<VTEXDmmCalibrationFunctionEnum, String> getFunctionNames() {
		if (null == functionNames) {
			functionNames = new EnumMap<VTEXDmmCalibrationFunctionEnum, String>(VTEXDmmCalibrationFunctionEnum.class);
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionGMUX, "GMUX");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, "DC Voltage");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent, "DC Current");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes, "2 Wire Resistance");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes, "4 Wire Resistance");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, "AC Filter");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts, "AC Voltage");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent, "AC Current");
			functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, "Information");
		}
		return functionNames;
	}
	
	public Map<VTEXDmmCalibrationFunctionOptionEnum, String> getOptionNames() {
		if (null == optionNames) {
			optionNames = new EnumMap<VTEXDmmCalibrationFunctionOptionEnum, String>(VTEXDmmCalibrationFunctionOptionEnum.class);
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe, "No Probe");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe, "External Probe");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent, "Low Test Current");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent, "High Test Current");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionSlowFilter, "Slow Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionMediumFilter, "Medium Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionFastFilter, "Fast Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, "No Option");
		}
		return optionNames;
	}
	
	public Map<VTEXDmmCalibrationItemEnum, String> getItemNames() {
		if (null == itemNames) {
			itemNames = new EnumMap<VTEXDmmCalibrationItemEnum, String>(VTEXDmmCalibrationItemEnum.class);
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain, "Gain");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain, "Positive Gain");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain, "Negative Gain");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset, "Offset");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation, "DAC Compensation");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemR10M, "R10M");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemISRC, "ISRC");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK1, "K1");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK2, "K2");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, "K4");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemInternalTemp, "Internal Temperature");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemExternalTemp, "External Temperature");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate, "Date");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate, "Due Date");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNoItem, "No Item");
		}
		return itemNames;
	}
	
	/**
	 * Numeric constructor; year, month and day stay 0.
	 */
	public CalConstant(VTEXDmmCalibrationFunctionEnum	mode,
					   VTEXDmmCalibrationFunctionOptionEnum	opt,
					   VTEXDmmCalibrationItemEnum		calItem,
					   double	calRange,
					   float	calValue,
					   double	calMin,
					   double	calMax) {
		function = mode;
		option = opt;
		item = calItem;
		range = calRange;
		value = calValue;
		min = calMin;
		max = calMax;
	}

	/**
	 * Date constructor; set(Calendar) throws for any item other than the date and due-date items,
	 * so this constructor fails for numeric items.
	 */
	public CalConstant(VTEXDmmCalibrationFunctionEnum	mode,
			   VTEXDmmCalibrationFunctionOptionEnum	opt,
			   VTEXDmmCalibrationItemEnum		calItem,
			   double	calRange,
			   Calendar calValue,
			   double	calMin,
			   double	calMax) throws Exception {
		function = mode;
		option = opt;
		item = calItem;
		range = calRange;
		min = calMin;
		max = calMax;
		set(calValue);
	}
	
	public void set(float calValue) {
		value = calValue;
	}
	
	public void set(Calendar date) throws Exception {
		if ((item == VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate)|| 
			(item == VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate)) {
			year = date.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, so March comes back as 2 and is stored as 3.
			month = date.get(Calendar.MONTH) + 1;
			day = date.get(Calendar.DATE);
		}
		else {
			throw new Exception("A date value is only valid for date and due date items.");
		}
	}
	
	/**
	 * Date items use requests without arguments; every other item sends the function, option and
	 * item codes plus the range so the device can pick out one constant.
	 */
	public Operation getReq() {
		Operation result;
		
		switch (item) {
			case VTEXDmmCalibrationItemDate:
				result = opCreate(Req.dmmGetCalDate);
				break;
				
			case VTEXDmmCalibrationItemDueDate:
				result = opCreate(Req.dmmGetCalDueDate);
				break;
				
			default:
				result = opCreate(Req.dmmGetCalData, 
								  function.intValue(), 
								  option.intValue(), 
								  item.intValue(), 
								  range);
		}
		return result;
	}
	
	/**
	 * Must choose the same kind as getReq, because get pairs the two in one exchange.
	 */
	public Operation getResp() {
		switch (item) {
			case VTEXDmmCalibrationItemDate:
				return opCreate(Resp.dmmGetCalDate);
				
			case VTEXDmmCalibrationItemDueDate:
				return opCreate(Resp.dmmGetCalDueDate);
				
			default:
				return opCreate(Resp.dmmGetCalData);
		}
	}
	
	/**
	 * Sends the request and receives into resp, whose reply arguments set(resp) then decodes into
	 * this constant; calItem plays no part.
	 */
	public void get(Sfp sfpCalls, VTEXDmmCalibrationItemEnum calItem) throws Exception {
		Operation resp = getResp();
		sfpCalls.getConnectedClient().opSendRecv(sfpCalls.getSlot(), 
												 new Operation[] {getReq()}, 
												 new Operation[] {resp});
		
		set(resp);
	}
	
	/**
	 * For date items, arguments 1 to 3 are the year, the 1-based month and the day. The month
	 * goes into GregorianCalendar less one, as its month argument is 0-based.
	 */
	public void set(Operation response) throws Exception {
		// The date branches go back through set(Calendar), whose item check always passes here.
		// The default branch casts argument 1 to Float, so a reply of any other type fails with
		// ClassCastException.
		switch (item) {
			case VTEXDmmCalibrationItemDate:
				set(new GregorianCalendar((Integer)response.getArg(1), 
										  (Integer)response.getArg(2) - 1, 
										  (Integer)response.getArg(3)));
				break;

			case VTEXDmmCalibrationItemDueDate:
				set(new GregorianCalendar((Integer)response.getArg(1), 
										  (Integer)response.getArg(2) - 1, 
										  (Integer)response.getArg(3)));
				break;
				
			default:
				set((Float)response.getArg(1));
				break;
		}
	}
	
	/**
	 * Date items write the year, month and day fields, so a date constant never filled writes
	 * zeros; every other item writes value together with its keys.
	 */
	public void apply(Sfp sfpCalls) throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		switch (item) {
			case VTEXDmmCalibrationItemDate:
				DmmCore.setCalibrationDate(client, 
											slot, 
											year, 
											month, 
											day);
				break;

			case VTEXDmmCalibrationItemDueDate:
				DmmCore.setCalibrationDueDate(client, 
						 					  slot, 
						 					  year, 
						 					  month, 
						 					  day);
				break;
				
			default:
				DmmCore.setCalibrationData(client, 
										   slot, 
										   function, 
										   option, 
										   item, 
										   range, 
										   value);
				break;
		}
	}
	
	
	public void verify() throws CalToleranceException {
		// The bounds are inclusive: a value equal to min or max passes. cells uses the same test
		// for its Pass/Fail column.
		if ((value < min)||(value > max)) {
			throw new CalToleranceException(this);
		}
	}
	
	/**
	 * Column order matches the array that cells(true) returns.
	 */
	public static final String csvHeadCheck = "Function, Option, Item, " + 
										  "Range, Min, Max, Value, " + 
											 "Pass/Fail\n";
	/**
	 * Column order matches the array that cells(false) returns.
	 */
	public static final String csvHeadNoCheck = "Function, Option, Item, Range, Value\n";
	public static String csvHead(boolean check) {
		if (check) {
			return csvHeadCheck;
		}
		return csvHeadNoCheck;
	}
	
	/**
	 * Every cell, the last one included, is followed by ", ", so cells {"A", "B"} give "A, B, \n".
	 */
	public String csvRow(boolean check) {
		String row = "";
		
		for (String s: cells(check)) {
			row += s + ", ";
		}
		
		return row + "\n";
	}
	
	/**
	 * Picks a unit from the function, then scales the range by steps of 1000 until it lies in [1,
	 * 1000) and turns the step count into an SI prefix. For example, a 2-wire range of 100000
	 * becomes 100 with pow 3, giving "100kOhm", and 0.0001 V becomes 100 with pow -6, giving
	 * "100uV".
	 */
	private String formatRange() {
		String prefix = "";
		String unit = "";
		double r;
		int pow;
		
		switch (function) {
			case VTEXDmmCalibrationFunctionDCVolts:
			case VTEXDmmCalibrationFunctionACVolts:
				unit = "V";
				break;
				
			case VTEXDmmCalibrationFunctionDCCurrent:
			case VTEXDmmCalibrationFunctionACCurrent:
				unit = "A";
				break;
				
			case VTEXDmmCalibrationFunction2WireRes:
			case VTEXDmmCalibrationFunction4WireRes:
				unit = "Ohm";
				break;
				
			default:
				unit = "";
				break;
		}
		
		// scale the range into [1, 1000) and track the power of ten for the prefix
		pow = 0;
		r = range;
		// The r > 0 test stops zero from looping forever, because it never reaches 1; zero and
		// negative ranges are printed unscaled.
		while ((r < 1)&&(r > 0)) {
			pow -= 3;
			r *= 1E3;
		}
		while (r >= 1000) {
			pow += 3;
			r /= 1E3;
		}
		
		// Powers outside -6 to 6 get no prefix, so the scaled number prints with the bare unit.
		switch (pow) {
			case -6:
				prefix = "u";
				break;
			
			case -3:
				prefix = "m";
				break;
				
			case 3:
				prefix = "k";
				break;
				
			case 6:
				prefix = "M";
				break;
			
			default:
				break;
		}
		unit = prefix + unit;
		
		// %.0f rounds to a whole number, so a scaled 1.5 prints as "2".
		return String.format("%.0f%s", r, unit);
	}
	
	/**
	 * Date items print as year-month-day without zero padding, so month 3 prints as "3". DAC
	 * compensation is cut to an int, and all other items use scientific notation with eight
	 * decimals.
	 */
	private String formatValue() {
		String valueStr;
		switch (item) {
			case VTEXDmmCalibrationItemDate:
			case VTEXDmmCalibrationItemDueDate:
				try {
					valueStr = String.format("%d-%d-%d", 
							 				 year, 
							 				 month, 
							 				 day);
				}
				catch (Exception e) {
					valueStr = String.format("Unparseable date value 0x%08x", 
							  				 Float.floatToIntBits(value));
				}
				break;
				
			case VTEXDmmCalibrationItemDACCompensation:
				valueStr = String.format("%d", (int)value);
				break;
				
			default:
				valueStr = String.format("%.08e", value);
				break;
		}
		return valueStr;
	}
	
	/**
	 * With checkRanges set, min and max are added in three-decimal scientific notation, and the
	 * row is marked Pass exactly when verify would not throw.
	 */
	public String[] cells(boolean checkRanges) {
		if (checkRanges) {
			return new String[] {
					getFunctionNames().get(function),
					getOptionNames().get(option),
					getItemNames().get(item), 
					formatRange(), 
					String.format("%.03e", min), 
					String.format("%.03e", max), 
					formatValue(), 
					(((value >= min) && (value <= max))? 
					 "Pass" : "Fail"),
			};
		}
		else {
			return new String[] {
					getFunctionNames().get(function),
					getOptionNames().get(option),
					getItemNames().get(item), 
					formatRange(),
					formatValue(),
			};
		}
	}
}
