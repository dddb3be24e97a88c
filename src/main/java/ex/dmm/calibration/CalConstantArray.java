/*
 * Builds the DMM calibration constant lists with their defaults and tolerances and runs per-list
 * operations over each constant in list order. The static lists are filled once at class load by
 * chained addRanges calls, and getAllConstants copies them into a fresh list with the two date
 * entries added. set, get and apply move values between the constants and the card, and report and
 * reportCells turn them into CSV text or table cells.
 */
package ex.dmm.calibration;

import ex.Sfp;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The constants of one or more functions with their tolerances: gains 0.9 to 1.1, offsets within
 * 1 % of their range.
 */
public class CalConstantArray extends ArrayList<CalConstant> {
	private static final long serialVersionUID = -1L;
	
	/**
	 * Thirty constants: two probe options times five voltage ranges times three items, external
	 * probe first.
	 */
	public static final CalConstantArray dcvConstants = new CalConstantArray()
			.addRanges(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, 
				 VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe, 
				 VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV, 
				 VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V)
			.addRanges(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, 
				 VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe, 
				 VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV, 
				 VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V);
	
	/**
	 * Fifteen constants: five current ranges times three items.
	 */
	public static final CalConstantArray dciConstants = new CalConstantArray()
			.addRanges(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent, 
				 VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, 
				 VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA, 
				 VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A);
	
	/**
	 * Adds positive gain, negative gain and offset for each range from first to last.
	 */
	private CalConstantArray addRanges(VTEXDmmCalibrationFunctionEnum function, 
								 VTEXDmmCalibrationFunctionOptionEnum option, 
								 VTEXDmmRangeEnum first, 
								 VTEXDmmRangeEnum last) {
		// EnumSet.range follows the declaration order of VTEXDmmRangeEnum, so that order decides
		// which ranges are included; if first comes after last, EnumSet.range throws
		// IllegalArgumentException.
		for (VTEXDmmRangeEnum range : EnumSet.range(first, last)) {
			double r = range.doubleValue();
			add(new CalConstant(function, option, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain, r, 1f, 0.9, 1.1));
			add(new CalConstant(function, option, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain, r, 1f, 0.9, 1.1));
			// Offsets default to 0 with a band of 1 % of the range: the 10 V range allows -0.1 to
			// 0.1, the 100 mV range -0.001 to 0.001.
			add(new CalConstant(function, option, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset, r, 0f, -0.01 * r, 0.01 * r));
		}
		return this;
	}
	
	/**
	 * A new array of every DC voltage and DC current constant plus the calibration date and due
	 * date.
	 */
	public static CalConstantArray getAllConstants() {
		CalConstantArray all = new CalConstantArray();
		for (CalConstantArray constants : new CalConstantArray[] {dcvConstants, dciConstants}) {
			for (CalConstant c : constants) {
				// Builds a new CalConstant from each static constant's fields, so the returned
				// list does not hold the shared static instances; 30 + 15 + 2 gives 47 entries.
				all.add(new CalConstant(c.function, c.option, c.item, c.range, c.value, c.min, c.max));
			}
		}
		for (VTEXDmmCalibrationItemEnum item : EnumSet.of(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate, 
														  VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate)) {
			// The date and due date are Info-function entries with range 0, default 0 and a zero
			// tolerance band.
			all.add(new CalConstant(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, 
									VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, 
									item, 0, 0f, 0, 0));
		}
		return all;
	}
	
	/**
	 * Sets the value of the constant with this function, option, item and range.
	 */
	public void set(VTEXDmmCalibrationFunctionEnum function, 
					VTEXDmmCalibrationFunctionOptionEnum option, 
					VTEXDmmCalibrationItemEnum item, 
					double range, 
					float value) {
		for (CalConstant c : this) {
			// Range is compared with ==, so it matches only when the caller passes the exact
			// double the entry holds, such as VTEXDmmDCVoltsRange10V.doubleValue(); every match is
			// set, and no match leaves the list unchanged.
			if ((c.function == function) && (c.option == option) && (c.item == item) && (c.range == range)) {
				c.set(value);
			}
		}
	}
	
	/**
	 * Reads every constant from the device's working copy.
	 */
	public void get(Sfp sfpCalls) throws Exception {
		for (CalConstant c : this) {
			c.get(sfpCalls, c.item);
		}
	}
	
	/**
	 * Writes every constant into the device's working copy.
	 */
	public void apply(Sfp sfpCalls) throws IOException {
		for (CalConstant c : this) {
			c.apply(sfpCalls);
		}
	}
	
	public String report(boolean check) {
		StringBuilder report = new StringBuilder(CalConstant.csvHead(check));
		for (CalConstant c : this) {
			report.append(c.csvRow(check));
		}
		return report.toString();
	}
	
	public String[][] reportCells(boolean check) {
		String[][] cells = new String[size()][];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = get(i).cells(check);
		}
		return cells;
	}
}
