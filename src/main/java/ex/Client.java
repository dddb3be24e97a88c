package ex;

import ex.util.EXP2Restful;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The connection to the instrument. Port 7117 speaks the native protocol over one TCP connection;
 * every other port is a card's REST API (see EXP2Restful.Card_Use_RestAPI).
 */
public class Client {
	/**
	 * One operation: a request with its arguments, or a response whose arguments opSendRecv fills.
	 * Argument 0 of a filled response is its status.
	 */
	public static class Operation {
		private int opcode;
		private Object[] args;
		
		public Operation(int code, Object... arguments) {
			opcode = code;
			args = arguments;
		}
		
		public int getOpcode() {
			return opcode;
		}
		
		public Object[] getArgs() {
			return args;
		}
		
		public Object getArg(int i) {
			return args[i];
		}
	}
	
	public static Operation opCreate(int opcode, Object... args) {
		return new Operation(opcode, args);
	}
	
	private String host;
	private int port;
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	
	public Client(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	public InetAddress getInetAddress() throws IOException {
		return InetAddress.getByName(host);
	}
	
	/**
	 * Sends the requests to the card in slot and fills each response's arguments. A response
	 * whose status is not 0 throws with the device's message, argument 1.
	 */
	public synchronized void opSendRecv(int slot, Operation[] reqs, Operation[] resps) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(this)) {
			for (int i = 0; i < reqs.length; i++) {
				EXP2Restful.RestREQ req = EXP2Restful.EXP_2_Rest(reqs[i], 0, slot);
				String reply = EXP2Restful.send_rest_req(this, req, reqs[i]);
				if (null == reply) {
					throw new IOException(String.format("REST request %s %s failed", req.getReq(), req.getPath()));
				}
				int[] values = EXP2Restful.Convert_String2IntAry(reply);
				resps[i].args = new Object[] {0, (null == values) ? reply : values};
			}
			return;
		}
		try {
			if (null == socket) {
				socket = new Socket(host, port);
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			}
			out.writeInt(slot);
			writeFrame(out, reqs);
			readFrame(in, resps);
		}
		catch (IOException e) {
			close();
			throw e;
		}
		for (Operation resp : resps) {
			if (0 != (Integer)resp.getArg(0)) {
				throw new IOException((String)resp.getArg(1));
			}
		}
	}
	
	private void close() {
		try {
			if (null != socket) {
				socket.close();
			}
		}
		catch (IOException e) {}
		socket = null;
	}
	
	/**
	 * A frame is the operation count, then per operation its opcode, argument count and each
	 * argument as a type tag and value. A request's frame follows its slot.
	 */
	public static void writeFrame(DataOutputStream out, Operation[] ops) throws IOException {
		out.writeInt(ops.length);
		for (Operation op : ops) {
			out.writeInt(op.opcode);
			out.writeInt(op.args.length);
			for (Object arg : op.args) {
				if (arg instanceof Integer) {
					out.writeByte('i');
					out.writeInt((Integer)arg);
				}
				else if (arg instanceof Float) {
					out.writeByte('f');
					out.writeFloat((Float)arg);
				}
				else if (arg instanceof Double) {
					out.writeByte('d');
					out.writeDouble((Double)arg);
				}
				else if (arg instanceof int[]) {
					out.writeByte('a');
					out.writeInt(((int[])arg).length);
					for (int value : (int[])arg) {
						out.writeInt(value);
					}
				}
				else {
					out.writeByte('s');
					out.writeUTF(String.valueOf(arg));
				}
			}
		}
		out.flush();
	}
	
	/**
	 * Reads the operations of a frame into ops, or into new operations where ops is shorter, and
	 * returns them.
	 */
	public static Operation[] readFrame(DataInputStream in, Operation[] ops) throws IOException {
		Operation[] result = new Operation[in.readInt()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (i < ops.length) ? ops[i] : new Operation(0);
			result[i].opcode = in.readInt();
			result[i].args = new Object[in.readInt()];
			for (int j = 0; j < result[i].args.length; j++) {
				switch (in.readByte()) {
					case 'i':
						result[i].args[j] = in.readInt();
						break;
					case 'f':
						result[i].args[j] = in.readFloat();
						break;
					case 'd':
						result[i].args[j] = in.readDouble();
						break;
					case 'a':
						int[] values = new int[in.readInt()];
						for (int k = 0; k < values.length; k++) {
							values[k] = in.readInt();
						}
						result[i].args[j] = values;
						break;
					default:
						result[i].args[j] = in.readUTF();
						break;
				}
			}
		}
		return result;
	}
}
