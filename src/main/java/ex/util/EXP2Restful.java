/*
 * Translates client operations into REST requests for a card's switch, sends them over HTTP, and
 * turns replies into text or integers. EXP_2_Rest picks the HTTP method and path from the
 * operation's opcode and arguments, plus any JSON integer body, and packs them into a RestREQ.
 * send_rest_req joins that path to the client's host address and port, issues the request and
 * returns the GET body text. Convert_String2IntAry turns such a body, when it is a JSON array,
 * into an int array. GetCardDcf and GetCardImage fetch card resources by fixed paths without using
 * the opcode mapping.
 */
package ex.util;

import ex.Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;

public class EXP2Restful {
	/**
	 * Returns false only when the client's port is 7117; every other port counts as using the REST
	 * API.
	 */
	public static boolean Card_Use_RestAPI(Client client) {
		if (client.getPort()==7117) {
			return (false);
		} else {
			return (true);
		}
	}
	/**
	 * Example: SwAddr 3 and ClientAddr 1 give the base path "/card/slot3_1/switch_0_0/", so opcode
	 * 0x10003 yields GET "/card/slot3_1/switch_0_0/is_debounced". An opcode not listed leaves both
	 * method and path as empty strings.
	 */
	public static RestREQ EXP_2_Rest(Client.Operation oper, int ClientAddr, int SwAddr) {
		String GetURLPath = "";
		String GetREQ = "";
		String DataPath = "";
		String Operdata = "";
		// Arguments are read by position and cast per opcode, so a missing index throws
		// ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
		Object oper_arg[] = oper.getArgs();
		String strClientAddr = Integer.toString(ClientAddr);
		String strSwAddr = Integer.toString(SwAddr);
		RestREQ Restreq = new RestREQ();
		String basePath = "/card/slot" + strSwAddr + "_" + strClientAddr + 
				"/switch_0_0/";

		switch (oper.getOpcode()) {
		// basic commands
		case  0x10000:  // get full state
			GetURLPath = basePath;
			GetREQ = "GET";
			break;
		case  0x10003:  // get debounced status
			GetURLPath = basePath + "is_debounced";
			GetREQ = "GET";
			break;
		case  0x10004:  // wait for debounce
			GetURLPath = basePath + "wait_for_debounce";
			GetREQ = "PUT";
			break;
		case  0x10017:  // get odometers
			GetURLPath = basePath + "odometers/";
			GetREQ = "GET";
			break;
		case  0x10018:  // reset specified odometer
		{
			GetURLPath = basePath + "odometers/";
			GetREQ = "PUT";
			String odometer = (String) oper_arg[0];
			GetURLPath += odometer;
			break;
		}
		case  0x10019: {// get parallel IO input bits
			String bit = (String) oper_arg[0];

			GetURLPath = basePath + "parallel_io/" +bit+ "/input";
			GetREQ = "GET";
			break;
		}
		case  0x1001A: {// set parallel IO output bits
			String bit = (String) oper_arg[0];
			String Value = (String) oper_arg[1];
			// The value arrives as text and goes through Integer.parseInt, so a non-numeric value
			// throws NumberFormatException; for "5" the body becomes the one-element JSON array
			// "[5]".
			Restreq.StoreIntArray2JSON(new int[] {Integer.parseInt(Value)});

			GetURLPath = basePath + "parallel_io/" +bit+ "/output";
			GetREQ = "PUT";
			break;
		}
		case  0x1001B:  // get output bit mask
		{
			String mask = (String) oper_arg[0];

			GetURLPath = basePath + "parallel_io/" + mask + "/output_mask";
			GetREQ = "GET";
			break;
		}
		case  0x1001C: {// modify output bit mask
			String mask = (String) oper_arg[0];
			String Value = (String) oper_arg[1];
			Restreq.StoreIntArray2JSON(new int[] {Integer.parseInt(Value)});

			GetURLPath = basePath + "parallel_io/" +mask+ "/output_mask";
			GetREQ = "PUT";
			break;
		}
		case  0x1001F: {// load state
			// String.valueOf accepts an argument of any type here, unlike the String casts used
			// for the bit and mask arguments.
			String state = String.valueOf(oper_arg[0]);

			GetURLPath = basePath + "states/" + state + "/load";
			GetREQ = "PUT";
			break;
		}
		case  0x10021:  // get state
		{
			String state = String.valueOf(oper_arg[0]);

			GetURLPath = basePath + "states/" + state + "/state";
			GetREQ = "GET";
			break;
		}
		case  0x10022: {// erase user state
			String state = String.valueOf(oper_arg[0]);
			
			GetURLPath = basePath + "states/" + state + "/erase";
			GetREQ = "PUT";
			break;
		}
		case  0x10023:  // get parallel IO output bits
		{
			String bit = (String) oper_arg[0];

			GetURLPath = basePath + "parallel_io/" + bit + "/output";
			GetREQ = "GET";
			break;
		}
		case  0x1002A: {// direct coil control
			GetURLPath = basePath + "coil_states";
			GetREQ = "PUT";
			// The coil values come from the third argument, not the first, and must already be an
			// int array.
			Restreq.StoreIntArray2JSON((int[]) oper_arg[2]);
			break;
		}
		case  0x1002B:  // get state of both coils (not the outputs)
			GetURLPath = basePath + "coil_states";
			GetREQ = "GET";
			break;
		case  0x1002C: {// set state
			String state = String.valueOf(oper_arg[0]);
			
			GetURLPath = basePath + "states/" + state + "/state";
			GetREQ = "PUT";
			Restreq.StoreIntArray2JSON((int[]) oper_arg[1]);
			break;
		}
		case  0x1002E:  // get odometers
			GetURLPath = basePath + "odometers/";
			GetREQ = "GET";
			break;
		case  0x1002F: {// reset specified odometer
			GetURLPath = basePath + "odometers/";
			GetREQ = "PUT";
			String odometer = (String) oper_arg[0];
			GetURLPath += odometer;
			break;
		}

		// basic commands of card
		case  0x7FFF0004:  // display firmware version
			// Card-level commands use the "/common/" branch instead of the switch base path.
			GetREQ = "GET";
			GetURLPath = "/card/slot" + strSwAddr + "_" + strClientAddr + "/common/version";
			break;
		case  0x7FFF0005:  // display logical unit type
			GetREQ = "GET";
			GetURLPath = "/card/slot" + strSwAddr + "_" + strClientAddr + "/common/model";
			break;
		case  0x7FFF000F:  // reset sub card
			GetREQ = "PUT";
			GetURLPath = "/card/slot" + strSwAddr + "_" + strClientAddr + "/common/reset";
			break;
		default:
			break;
		}

		Restreq.setReq(GetREQ);
		Restreq.setPath(GetURLPath);

		return(Restreq);
	}
	public static String send_rest_req(Client client, RestREQ ReqRest, Client.Operation op) throws IOException{
		String REST_ReturnRead = "";
		int port = client.getPort();
		InetAddress inetAddress = client.getInetAddress();
		String infoPath = "http://"+inetAddress.getHostAddress()+":" + Integer.toString(port) + ReqRest.getPath();
		URL url = new URL(infoPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod(ReqRest.getReq());
		connection.setRequestProperty("Content-Type", "application/json");
		// Only PUT sends a body, the request's JSON array text; this is "[]" when no integers were
		// stored.
		if ("PUT".equals(ReqRest.getReq())) {
			String data = ReqRest.getData();
			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
			osw.write( data );
			osw.close();
		}
		// Any status other than 200 yields null, so callers must tell null (failure) apart from
		// the empty string returned by a successful PUT.
		if (connection.getResponseCode() != 200) {
			connection.disconnect();
			return null;
		}
		// Lines are appended without separators, so a multi-line body comes back as a single line.
		if ("GET".equals(ReqRest.getReq())) {
			BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {  
				sb.append(line);
			} 
			br.close();
			REST_ReturnRead = sb.toString();
		}
		connection.disconnect();
		return (REST_ReturnRead);
	}
	public static String GetCardDcf(Client client, int ClientAddr,
			int SwAddr) throws IOException {
		String strClientAddr = Integer.toString(ClientAddr);
		String strSwAddr = Integer.toString(SwAddr);

		String path = "/card/slot" + strSwAddr + "_" + strClientAddr + "/switch/dcf";
		RestREQ req = new RestREQ();
		req.setReq("GET");
		req.setPath(path);
		// Passes no operation; the reply text, or null on a non-200 status, is returned as it is.
		return (send_rest_req(client, req, null));
	}
	
	public static java.awt.Image GetCardImage(Client client, int ClientAddr,
			int SwAddr) throws IOException {

		int HTTP_Port = client.getPort();
		InetAddress inetAddress = client.getInetAddress();
		String strClientAddr = Integer.toString(ClientAddr);
		String strSwAddr = Integer.toString(SwAddr);

		String infoPath = "http://"+inetAddress.getHostAddress()+":" + Integer.toString(HTTP_Port) + "/card/slot" + strSwAddr + "_" + strClientAddr + "/switch/display";
		URL url = new URL(infoPath);
        // read from the URL
		try (java.io.InputStream in = url.openStream()) {
			// ImageIO.read returns null when no installed reader recognises the data, so a null
			// result means the reply could not be decoded as an image.
			return javax.imageio.ImageIO.read(in);
		}
	}
	
	/**
	 * Example: "[1,0,1]" gives {1, 0, 1} and "[]" gives an empty array. Input that is not a JSON
	 * array, or that holds a non-integer element, returns null.
	 */
	public static int [] Convert_String2IntAry (String REST_ReturncppISW2021Read) {
		int [] IntArray;
        try
        {
            JSONArray a = new JSONArray(REST_ReturncppISW2021Read);
            IntArray = new int[a.length()];
            for (int i = 0; i < a.length(); ++i) {
                IntArray[i] = a.getInt(i);
            }
        } catch (Exception ev) {
             return (null);	        	
        }
        return (IntArray);
	}
	
	public static void lock() throws IOException {
	}  
	
	//===================================================================================================
	/**
	 * Class REQ combined Rest_API HTTP Request Methods
	 */
	public static class RestREQ{
		private String httpReq;
		private String httpURLPath;
		private String data;
		/**
		 * Collects the integers for a PUT body; they are only ever appended, never cleared.
		 */
		private JSONArray list;
	
		public RestREQ() {
			list = new JSONArray();
		}
		public RestREQ(String req, String path) {
			list = new JSONArray();
			setReq(req);
			setPath(path);
		}
		public void setReq(String req) {httpReq = req;}
		public void setPath(String path) {httpURLPath = path;}
		public String getReq() {return httpReq;}
		public String getPath() {return httpURLPath;}
		public void StoreIntArray2JSON(int[] iAryData) {
			// Appends each element in order, so two calls with {1} and then {2} produce "[1,2]".
			for (int i = 0; i < iAryData.length; i++) list.put(iAryData[i]);
		}
		public String getData() {
			return (list.toString());
		}
	}
}
