/*
 * Stand-in for the instrument: its native protocol (ex.Client's frames) on one TCP port, with one
 * DMM card in slot 1. The card keeps function, option, range, aperture and sample count; an
 * initiate takes that many readings of the bench's source as its function sees it, with a fixed
 * gain and offset error. It keeps a calibration working copy, eight datasets, date and due date.
 */
package bench;

import ex.Client;
import ex.Client.Operation;
import ex.spec.Dmm.Req;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmmCardStub {
	public static final int SLOT = 1;
	/** A reading is the input times GAIN_ERROR plus OFFSET_ERROR times the range. */
	public static final double GAIN_ERROR = 1.00002;
	public static final double OFFSET_ERROR = 1e-6;
	
	private final Bench bench;
	private int function = 0;
	private int option = 0;
	private double range = 1;
	private double aperture = 0.1;
	private int sampleCount = 1;
	private Object[] readings = {0};
	private Map<String, Object> working = new HashMap<String, Object>();
	/** The saved datasets by number. */
	public final Map<Integer, Map<String, Object>> datasets = new ConcurrentHashMap<Integer, Map<String, Object>>();
	
	public DmmCardStub(Bench bench, int port) throws IOException {
		this.bench = bench;
		final ServerSocket server = new ServerSocket(port);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			}
			catch (IOException e) {}
		});
		accept.setDaemon(true);
		accept.start();
	}
	
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int slot = in.readInt();
				Operation[] reqs = Client.readFrame(in, new Operation[0]);
				Operation[] replies = new Operation[reqs.length];
				for (int i = 0; i < reqs.length; i++) {
					try {
						replies[i] = Client.opCreate(reqs[i].getOpcode() | 0x8000, execute(slot, reqs[i]));
					}
					catch (Exception e) {
						replies[i] = Client.opCreate(reqs[i].getOpcode() | 0x8000, 1, String.valueOf(e.getMessage()));
					}
				}
				Client.writeFrame(out, replies);
			}
		}
		catch (IOException e) {
			// the client closed the connection
		}
	}
	
	/**
	 * Returns the reply's arguments, status 0 first; a failure throws with the device's message.
	 */
	private synchronized Object[] execute(int slot, Operation op) throws Exception {
		Object[] args = op.getArgs();
		if (SLOT != slot) {
			throw new Exception(String.format("No DMM card in slot %d", slot));
		}
		switch (op.getOpcode()) {
			case Req.dmmSetFunction:
				function = (Integer)args[0];
				break;
			case Req.dmmSetFunctionOption:
				option = (Integer)args[0];
				break;
			case Req.dmmSetRange:
				range = (Double)args[0];
				break;
			case Req.dmmSetAperture:
				aperture = (Double)args[0];
				break;
			case Req.dmmSetSampleCount:
				sampleCount = (Integer)args[0];
				break;
			case Req.dmmInitiate:
				double input = bench.dc((VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent.intValue() == function) ? "A" : "V");
				readings = new Object[sampleCount + 1];
				readings[0] = 0;
				for (int i = 1; i <= sampleCount; i++) {
					readings[i] = input * GAIN_ERROR + OFFSET_ERROR * range;
				}
				break;
			case Req.dmmFetch:
				return readings;
			case Req.dmmGetCalData:
				Object value = working.get(key(args));
				int item = (Integer)args[2];
				boolean gain = (item <= VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain.intValue());
				return new Object[] {0, (null != value) ? value : (gain ? 1f : 0f)};
			case Req.dmmSetCalData:
				working.put(key(args), (Float)args[4]);
				break;
			case Req.dmmGetCalDate:
			case Req.dmmGetCalDueDate:
				Object stored = working.get((Req.dmmGetCalDate == op.getOpcode()) ? "date" : "due date");
				int[] date = (null != stored) ? (int[])stored : new int[] {1970, 1, 1};
				return new Object[] {0, date[0], date[1], date[2]};
			case Req.dmmSetCalDate:
			case Req.dmmSetCalDueDate:
				working.put((Req.dmmSetCalDate == op.getOpcode()) ? "date" : "due date", 
							new int[] {(Integer)args[0], (Integer)args[1], (Integer)args[2]});
				break;
			case Req.dmmLoadCalData:
				Map<String, Object> saved = datasets.get(dataset(args));
				working = new HashMap<String, Object>((null != saved) ? saved : new HashMap<String, Object>());
				break;
			case Req.dmmSaveCalData:
				datasets.put(dataset(args), new HashMap<String, Object>(working));
				break;
			default:
				throw new Exception(String.format("Unknown operation 0x%x", op.getOpcode()));
		}
		return new Object[] {0};
	}
	
	/** Function, option, item and range. */
	private static String key(Object[] args) {
		return String.format("%s,%s,%s,%s", args[0], args[1], args[2], args[3]);
	}
	
	private static int dataset(Object[] args) throws Exception {
		int dataset = (Integer)args[0];
		if ((dataset < 0) || (dataset > 7)) {
			throw new Exception(String.format("Dataset %d is not 0 to 7", dataset));
		}
		return dataset;
	}
}
