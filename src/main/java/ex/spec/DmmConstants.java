/*
 * Lists the DMM card's function, function option and calibration codes as enums. Each intValue()
 * returns the ordinal, so every code follows from declaration order, and reordering or inserting a
 * constant changes what the card receives.
 */
package ex.spec;

/**
 * The DMM card's function, option and calibration codes. intValue() is each code on the wire.
 */
public class DmmConstants {
	/**
	 * DCVolts is 1, DCCurrent 2 and Info 8.
	 */
	public enum VTEXDmmCalibrationFunctionEnum {
		VTEXDmmCalibrationFunctionGMUX,
		VTEXDmmCalibrationFunctionDCVolts,
		VTEXDmmCalibrationFunctionDCCurrent,
		VTEXDmmCalibrationFunction2WireRes,
		VTEXDmmCalibrationFunction4WireRes,
		VTEXDmmCalibrationFunctionACFilter,
		VTEXDmmCalibrationFunctionACVolts,
		VTEXDmmCalibrationFunctionACCurrent,
		VTEXDmmCalibrationFunctionInfo;
		
		public int intValue() {
			return ordinal();
		}
	}
	
	public enum VTEXDmmCalibrationFunctionOptionEnum {
		/**
		 * NoProbe is 0, ExternalProbe 1 and None 7.
		 */
		VTEXDmmCalibrationFunctionOptionNoProbe,
		VTEXDmmCalibrationFunctionOptionExternalProbe,
		VTEXDmmCalibrationFunctionOptionLowTestCurrent,
		VTEXDmmCalibrationFunctionOptionHighTestCurrent,
		VTEXDmmCalibrationFunctionOptionSlowFilter,
		VTEXDmmCalibrationFunctionOptionMediumFilter,
		VTEXDmmCalibrationFunctionOptionFastFilter,
		VTEXDmmCalibrationFunctionOptionNone;
		
		public int intValue() {
			return ordinal();
		}
	}
	
	/**
	 * PositiveGain is 1, NegativeGain 2, Offset 3, Date 12 and DueDate 13.
	 */
	public enum VTEXDmmCalibrationItemEnum {
		VTEXDmmCalibrationItemGain,
		VTEXDmmCalibrationItemPositiveGain,
		VTEXDmmCalibrationItemNegativeGain,
		VTEXDmmCalibrationItemOffset,
		VTEXDmmCalibrationItemDACCompensation,
		VTEXDmmCalibrationItemR10M,
		VTEXDmmCalibrationItemISRC,
		VTEXDmmCalibrationItemK1,
		VTEXDmmCalibrationItemK2,
		VTEXDmmCalibrationItemK4,
		VTEXDmmCalibrationItemInternalTemp,
		VTEXDmmCalibrationItemExternalTemp,
		VTEXDmmCalibrationItemDate,
		VTEXDmmCalibrationItemDueDate,
		VTEXDmmCalibrationItemNoItem;
		
		public int intValue() {
			return ordinal();
		}
	}
	
	/**
	 * These codes go out through DmmCore.setFunction: DC volts 0, DC current 1.
	 */
	public enum VTEXDmmFunctionEnum {
		VTEXDmmFunctionDCVolts,
		VTEXDmmFunctionDCCurrent;
		
		public int intValue() {
			return ordinal();
		}
	}
	
	/**
	 * Probe on is 0 and probe off is 1.
	 */
	public enum VTEXDmmFunctionOptionEnum {
		VTEXDmmFunctionOptionDCExtProbeOn,
		VTEXDmmFunctionOptionDCExtProbeOff;
		
		public int intValue() {
			return ordinal();
		}
	}
}
