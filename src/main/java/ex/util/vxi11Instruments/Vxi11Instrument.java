package ex.util.vxi11Instruments;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * An instrument reached over VXI-11: ONC RPC on TCP to the core channel of device "inst0".
 */
public class Vxi11Instrument {
	public static final int DEVICE_CORE = 0x0607AF;
	public static final int DEVICE_CORE_VERSION = 1;
	public static final int CREATE_LINK = 10;
	public static final int DEVICE_WRITE = 11;
	public static final int DEVICE_READ = 12;
	public static final int DESTROY_LINK = 23;
	/** The write flag that marks the last part of a message. */
	public static final int FLAG_END = 0x08;
	/** The read reasons: the requested count was reached, or the message ended. */
	public static final int REASON_REQCNT = 0x01;
	public static final int REASON_END = 0x04;
	private static final int timeoutMs = 10000;
	
	/**
	 * The XDR form of one call's parameters or reply: each value an int (Integer), a bool
	 * (Boolean), a string (String) or variable-length opaque data (byte[]). Decoding fills each
	 * value by the type of the value it holds.
	 */
	public static class Xdr implements XdrAble {
		public Object[] values;
		
		public Xdr(Object... values) {
			this.values = values;
		}
		
		public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
			for (Object value : values) {
				if (value instanceof Integer) {
					xdr.xdrEncodeInt((Integer)value);
				}
				else if (value instanceof Boolean) {
					xdr.xdrEncodeBoolean((Boolean)value);
				}
				else if (value instanceof String) {
					xdr.xdrEncodeString((String)value);
				}
				else {
					xdr.xdrEncodeDynamicOpaque((byte[])value);
				}
			}
		}
		
		public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof Integer) {
					values[i] = xdr.xdrDecodeInt();
				}
				else if (values[i] instanceof Boolean) {
					values[i] = xdr.xdrDecodeBoolean();
				}
				else if (values[i] instanceof String) {
					values[i] = xdr.xdrDecodeString();
				}
				else {
					values[i] = xdr.xdrDecodeDynamicOpaque();
				}
			}
		}
		
		public int getInt(int i) {
			return (Integer)values[i];
		}
	}
	
	private OncRpcClient rpc;
	private int link;
	
	/**
	 * Creates a link to device inst0 at host on TCP port port, which 0 asks of the host's
	 * portmapper.
	 */
	public Vxi11Instrument(String host, String port) throws Exception {
		rpc = OncRpcClient.newOncRpcClient(InetAddress.getByName(host), DEVICE_CORE, DEVICE_CORE_VERSION, 
										   Integer.parseInt(port), OncRpcProtocols.ONCRPC_TCP);
		rpc.setTimeout(timeoutMs);
		link = call(CREATE_LINK, new Xdr(0, false, 0, "inst0"), new Xdr(0, 0, 0, 0)).getInt(1);
	}
	
	/**
	 * Makes one call and throws when the reply's error code, its first value, is not 0.
	 */
	private Xdr call(int procedure, Xdr params, Xdr result) throws IOException {
		try {
			rpc.call(procedure, params, result);
		}
		catch (OncRpcException e) {
			throw new IOException("VXI-11 call failed: " + e.getMessage(), e);
		}
		if (0 != result.getInt(0)) {
			throw new IOException(String.format("VXI-11 device error %d", result.getInt(0)));
		}
		return result;
	}
	
	public void write(String command) throws IOException {
		call(DEVICE_WRITE, 
			 new Xdr(link, timeoutMs, timeoutMs, FLAG_END, command.getBytes(StandardCharsets.ISO_8859_1)), 
			 new Xdr(0, 0));
	}
	
	/**
	 * Reads until the device ends its message or maxBytes have come.
	 */
	public String read(int maxBytes) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int reason = 0;
		
		while ((0 == (reason & REASON_END)) && (data.size() < maxBytes)) {
			Xdr resp = call(DEVICE_READ, 
							new Xdr(link, maxBytes - data.size(), timeoutMs, timeoutMs, 0, 0), 
							new Xdr(0, 0, new byte[0]));
			reason = resp.getInt(1);
			data.write((byte[])resp.values[2], 0, ((byte[])resp.values[2]).length);
		}
		return new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
	}
	
	public String query(String command) throws IOException {
		return query(command, 4096);
	}
	
	public String query(String command, int maxBytes) throws IOException {
		write(command);
		return read(maxBytes);
	}
	
	public String ident() throws IOException {
		return query("*IDN?\n");
	}
	
	/**
	 * Destroys the link and closes the connection, also when the device refuses the first.
	 */
	public void close() {
		try {
			call(DESTROY_LINK, new Xdr(link), new Xdr(0));
		}
		catch (IOException e) {}
		try {
			rpc.close();
		}
		catch (OncRpcException e) {}
	}
}
