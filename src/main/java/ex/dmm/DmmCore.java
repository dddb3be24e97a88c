/*
 * Wraps each DMM card operation as one request and one response sent through Client.opSendRecv to
 * the given slot. Every method goes through call, which pairs a Req code with its Resp code from
 * Dmm and passes the arguments in order; their Java types pick the wire tags in Client.writeFrame.
 * A nonzero response status comes back as an IOException from opSendRecv, and fetch alone reads
 * values from the response.
 */
package ex.dmm;

import static ex.Client.opCreate;

import ex.Client;
import ex.Client.Operation;
import ex.spec.Dmm;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.Resp;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

import java.io.IOException;

/**
 * The DMM card's operations, each one request and its response.
 */
public class DmmCore {
	/**
	 * Builds an empty response for opSendRecv to fill in place and returns it, so callers read its
	 * arguments after the call; both arrays hold one operation.
	 */
	private static Operation call(Client client, int slot, int req, int resp, Object... args) throws IOException {
		Operation response = opCreate(resp);
		client.opSendRecv(slot, new Operation[] {opCreate(req, args)}, new Operation[] {response});
		return response;
	}
	
	public static void setFunction(Client client, int slot, VTEXDmmFunctionEnum function) throws IOException {
		call(client, slot, Req.dmmSetFunction, Resp.dmmSetFunction, function.intValue());
	}
	
	public static void setFunctionOption(Client client, int slot, VTEXDmmFunctionOptionEnum option) throws IOException {
		call(client, slot, Req.dmmSetFunctionOption, Resp.dmmSetFunctionOption, option.intValue());
	}
	
	public static void setRange(Client client, int slot, Dmm.VTEXDmmRangeEnum range) throws IOException {
		// The range goes out as a Double, so it is tagged 'd'; VTEXDmmDCVoltsRange10V sends 10.0.
		call(client, slot, Req.dmmSetRange, Resp.dmmSetRange, range.doubleValue());
	}
	
	public static void setAperture(Client client, int slot, double seconds) throws IOException {
		call(client, slot, Req.dmmSetAperture, Resp.dmmSetAperture, seconds);
	}
	
	public static void setSampleCount(Client client, int slot, int samples) throws IOException {
		call(client, slot, Req.dmmSetSampleCount, Resp.dmmSetSampleCount, samples);
	}
	
	public static void initiate(Client client, int slot) throws IOException {
		call(client, slot, Req.dmmInitiate, Resp.dmmInitiate);
	}
	
	/**
	 * Returns the readings of the last initiate, response arguments 1 on.
	 */
	public static double[] fetch(Client client, int slot) throws IOException {
		// Argument 0 is the status, so a response of {0, 1.0, 2.0} yields readings {1.0, 2.0}; any
		// further argument that is not a Double makes the cast throw ClassCastException.
		Object[] args = call(client, slot, Req.dmmFetch, Resp.dmmFetch).getArgs();
		double[] readings = new double[args.length - 1];
		for (int i = 0; i < readings.length; i++) {
			readings[i] = (Double)args[i + 1];
		}
		return readings;
	}
	
	public static void setCalibrationData(Client client, 
										  int slot, 
										  VTEXDmmCalibrationFunctionEnum function, 
										  VTEXDmmCalibrationFunctionOptionEnum option, 
										  VTEXDmmCalibrationItemEnum item, 
										  double range, 
										  float value) throws IOException {
		// Enum arguments go out as their ordinal ints, range as a Double and value as a Float; DC
		// volts, external probe, offset on the 10 V range sends 1, 1, 3, 10.0 and then the value.
		call(client, slot, Req.dmmSetCalData, Resp.dmmSetCalData, 
			 function.intValue(), option.intValue(), item.intValue(), range, value);
	}
	
	/**
	 * Month is 1-based (1 to 12).
	 */
	public static void setCalibrationDate(Client client, int slot, int year, int month, int day) throws IOException {
		call(client, slot, Req.dmmSetCalDate, Resp.dmmSetCalDate, year, month, day);
	}
	
	public static void setCalibrationDueDate(Client client, int slot, int year, int month, int day) throws IOException {
		call(client, slot, Req.dmmSetCalDueDate, Resp.dmmSetCalDueDate, year, month, day);
	}
	
	/**
	 * Copies nonvolatile dataset 0-7 into the working copy.
	 */
	public static void loadCalibrationData(Client client, int slot, int dataset) throws IOException {
		call(client, slot, Req.dmmLoadCalData, Resp.dmmLoadCalData, dataset);
	}
	
	/**
	 * Copies the working copy into nonvolatile dataset 0-7.
	 */
	public static void saveCalibrationData(Client client, int slot, int dataset) throws IOException {
		call(client, slot, Req.dmmSaveCalData, Resp.dmmSaveCalData, dataset);
	}
}
