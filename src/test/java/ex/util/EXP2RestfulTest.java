/*
 * Sends switch-card operations by opcode through a Client on port 8080 to the bench's REST card,
 * and checks the path, error text and conversions of EXP2Restful. send wraps one request and one
 * empty reply of the same opcode. It requires the reply's first argument, a status, to be 0, and
 * returns the second.
 */
package ex.util;

import static ex.Client.opCreate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bench.Bench;
import bench.SwitchCardStub;
import ex.Client;
import ex.Client.Operation;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Switch card operations through Client against the bench's REST card.
 */
public class EXP2RestfulTest {
	static Client client = new Client("localhost", 8080);
	
	@BeforeClass
	public static void start() throws Exception {
		Bench.start();
	}
	
	static Object send(int opcode, Object... args) throws IOException {
		Operation resp = opCreate(opcode);
		client.opSendRecv(2, new Operation[] {opCreate(opcode, args)}, new Operation[] {resp});
		assertEquals(0, resp.getArg(0));
		return resp.getArg(1);
	}
	
	@Test
	public void roundTripsOperations() throws Exception {
		// Each write is followed by the read expected to return the same values from the card.
		send(0x1002A, 0, 0, new int[] {1, 0, 1});
		assertArrayEquals(new int[] {1, 0, 1}, (int[])send(0x1002B));
		send(0x1001A, "0", "5");
		assertArrayEquals(new int[] {5}, (int[])send(0x10023, "0"));
		send(0x1001C, "0", "3");
		assertArrayEquals(new int[] {3}, (int[])send(0x1001B, "0"));
		send(0x1002C, 3, new int[] {0, 1});
		assertArrayEquals(new int[] {0, 1}, (int[])send(0x10021, 3));
		assertEquals(SwitchCardStub.VERSION, send(0x7FFF0004));
		for (int reset : new int[] {0x10018, 0x1002F}) {
			// Both reset opcodes are expected to map to the same odometer path for the index given
			// as "2".
			assertTrue(EXP2Restful.EXP_2_Rest(opCreate(reset, "2"), 0, 2).getPath().endsWith("/odometers/2"));
		}
	}
	
	@Test
	public void aReplyThatIsNot200Fails() throws Exception {
		try {
			// State 99 was never set, so the request is expected to fail with an IOException
			// naming the method and full path.
			send(0x10021, 99);
			fail("a state that was never set was read");
		}
		catch (IOException e) {
			assertEquals("REST request GET /card/slot2_0/switch_0_0/states/99/state failed", e.getMessage());
		}
		// An array with a non-number element is expected to convert to null, not to a partial
		// array.
		assertNull(EXP2Restful.Convert_String2IntAry("[1,\"a\"]"));
	}
	
	@Test
	public void readsTheCardDcfAndImage() throws Exception {
		send(0x1002A, 0, 0, new int[] {1, 1});
		// The DCF is expected to reflect the coil states written just before.
		assertTrue(EXP2Restful.GetCardDcf(client, 0, 2).contains("switch_0_0/coil_states = [1,1]"));
		assertEquals(320, ((BufferedImage)EXP2Restful.GetCardImage(client, 0, 2)).getWidth());
	}
}
