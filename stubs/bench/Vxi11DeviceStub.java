/*
 * The VXI-11 side of the stand-in instruments: the core channel (create_link, device_write,
 * device_read, destroy_link) over ONC RPC on TCP at a fixed port, with no portmapper. Each write
 * is a message of commands separated by ';'; the replies of its queries are queued, joined by ';'
 * and ended by a newline, for the reads that follow. A read with nothing queued fails.
 */
package bench;

import ex.util.vxi11Instruments.Vxi11Instrument;
import ex.util.vxi11Instruments.Vxi11Instrument.Xdr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

public abstract class Vxi11DeviceStub implements OncRpcDispatchable {
	/** The VXI-11 error for a message that the device could not execute. */
	public static final int IO_ERROR = 17;
	/** The VXI-11 error of a read that times out, as one with nothing to read does here at once. */
	public static final int IO_TIMEOUT = 15;
	
	private final StringBuilder output = new StringBuilder();
	private int links = 0;
	
	protected Vxi11DeviceStub(int port) throws Exception {
		new OncRpcTcpServerTransport(this, port, Vxi11Instrument.DEVICE_CORE, 
									 Vxi11Instrument.DEVICE_CORE_VERSION, 8192).listen();
	}
	
	/**
	 * Executes one command: its header in upper case and the rest. Returns the reply of a query,
	 * null for none, and throws for a command that the device does not know.
	 */
	protected abstract String command(String header, String argument) throws Exception;
	
	public synchronized void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
			throws OncRpcException, IOException {
		switch (procedure) {
			case Vxi11Instrument.CREATE_LINK:
				call.retrieveCall(new Xdr(0, false, 0, ""));
				call.reply(new Xdr(0, ++links, 0, 65536));
				break;
			case Vxi11Instrument.DEVICE_WRITE: {
				Xdr params = new Xdr(0, 0, 0, 0, new byte[0]);
				call.retrieveCall(params);
				byte[] data = (byte[])params.values[4];
				call.reply(new Xdr(execute(new String(data, StandardCharsets.ISO_8859_1)), data.length));
				break;
			}
			case Vxi11Instrument.DEVICE_READ: {
				Xdr params = new Xdr(0, 0, 0, 0, 0, 0);
				call.retrieveCall(params);
				int count = Math.min(params.getInt(1), output.length());
				byte[] data = output.substring(0, count).getBytes(StandardCharsets.ISO_8859_1);
				output.delete(0, count);
				int error = (0 == data.length) ? IO_TIMEOUT : 0;
				call.reply(new Xdr(error, (0 == output.length()) ? Vxi11Instrument.REASON_END : Vxi11Instrument.REASON_REQCNT, data));
				break;
			}
			case Vxi11Instrument.DESTROY_LINK:
				call.retrieveCall(new Xdr(0));
				call.reply(new Xdr(0));
				break;
			default:
				call.failProcedureUnavailable();
		}
	}
	
	private int execute(String message) {
		StringBuilder replies = new StringBuilder();
		try {
			for (String command : message.split(";")) {
				String[] parts = command.trim().split("\\s+", 2);
				String reply = parts[0].isEmpty() ? null : command(parts[0].toUpperCase(), (parts.length > 1) ? parts[1] : "");
				if (null != reply) {
					replies.append((0 == replies.length()) ? "" : ";").append(reply);
				}
			}
		}
		catch (Exception e) {
			return IO_ERROR;
		}
		if (0 != replies.length()) {
			output.append(replies).append('\n');
		}
		return 0;
	}
}
