/*
 * Defines the DMM card's request and response operation codes and its DC voltage and current
 * ranges. DmmCore passes a Req code and the matching Resp code for each call, and the range enum
 * supplies both the range value sent to the card and the order that CalConstantArray walks.
 */
package ex.spec;

/**
 * The DMM card's operation codes and ranges. A response's code is its request's code with bit 15
 * set.
 */
public class Dmm {
	public static class Req {
		public static final int dmmSetFunction = 0x20001;
		public static final int dmmSetFunctionOption = 0x20002;
		public static final int dmmSetRange = 0x20003;
		public static final int dmmSetAperture = 0x20004;
		public static final int dmmSetSampleCount = 0x20005;
		public static final int dmmInitiate = 0x20006;
		public static final int dmmFetch = 0x20007;
		public static final int dmmGetCalData = 0x20010;
		public static final int dmmSetCalData = 0x20011;
		public static final int dmmGetCalDate = 0x20012;
		public static final int dmmSetCalDate = 0x20013;
		public static final int dmmGetCalDueDate = 0x20014;
		public static final int dmmSetCalDueDate = 0x20015;
		public static final int dmmLoadCalData = 0x20016;
		public static final int dmmSaveCalData = 0x20017;
	}
	
	public static class Resp {
		/**
		 * Setting bit 15 maps 0x20001 to 0x28001; every request code here has that bit clear, so
		 * each response code differs from its request.
		 */
		public static final int dmmSetFunction = Req.dmmSetFunction | 0x8000;
		public static final int dmmSetFunctionOption = Req.dmmSetFunctionOption | 0x8000;
		public static final int dmmSetRange = Req.dmmSetRange | 0x8000;
		public static final int dmmSetAperture = Req.dmmSetAperture | 0x8000;
		public static final int dmmSetSampleCount = Req.dmmSetSampleCount | 0x8000;
		public static final int dmmInitiate = Req.dmmInitiate | 0x8000;
		public static final int dmmFetch = Req.dmmFetch | 0x8000;
		public static final int dmmGetCalData = Req.dmmGetCalData | 0x8000;
		public static final int dmmSetCalData = Req.dmmSetCalData | 0x8000;
		public static final int dmmGetCalDate = Req.dmmGetCalDate | 0x8000;
		public static final int dmmSetCalDate = Req.dmmSetCalDate | 0x8000;
		public static final int dmmGetCalDueDate = Req.dmmGetCalDueDate | 0x8000;
		public static final int dmmSetCalDueDate = Req.dmmSetCalDueDate | 0x8000;
		public static final int dmmLoadCalData = Req.dmmLoadCalData | 0x8000;
		public static final int dmmSaveCalData = Req.dmmSaveCalData | 0x8000;
	}
	
	/**
	 * doubleValue() is the range in volts or amps.
	 */
	public enum VTEXDmmRangeEnum {
		/**
		 * Declaration order matters: CalConstantArray takes EnumSet ranges from 100 mV to 300 V
		 * and from 1 mA to 3 A, so a range inserted between those ends joins the constant lists.
		 */
		VTEXDmmDCVoltsRange100mV(0.1),
		VTEXDmmDCVoltsRange1V(1.0),
		VTEXDmmDCVoltsRange10V(10.0),
		VTEXDmmDCVoltsRange100V(100.0),
		VTEXDmmDCVoltsRange300V(300.0),
		VTEXDmmDCCurrentRange1mA(0.001),
		VTEXDmmDCCurrentRange10mA(0.01),
		VTEXDmmDCCurrentRange100mA(0.1),
		VTEXDmmDCCurrentRange1A(1.0),
		VTEXDmmDCCurrentRange3A(3.0);
		
		private final double value;
		
		VTEXDmmRangeEnum(double rangeValue) {
			value = rangeValue;
		}
		
		/**
		 * Returns the value given at declaration, such as 0.001 for the 1 mA range.
		 */
		public double doubleValue() {
			return value;
		}
	}
}
