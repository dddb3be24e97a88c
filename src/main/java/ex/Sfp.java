/*
 * Holds the connection and slot that every panel reads through its getters, plus the status label
 * shown below the panel. main parses the command line, builds one Client and one Sfp, and on the
 * Swing event thread builds a frame holding a CalibrationPanel and the status label.
 */
package ex;

import ex.dmm.calibration.CalibrationPanel;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The soft front panel: its start, and the calls that every panel holds to reach the instrument
 * and the status line.
 */
public class Sfp {
	private Client client;
	private int slot;
	JLabel statusLine = new JLabel(" ");
	
	public Sfp(Client client, int slot) {
		this.client = client;
		this.slot = slot;
	}
	
	public Client getConnectedClient() {
		return client;
	}
	
	public int getSlot() {
		return slot;
	}
	
	/**
	 * Queues the text change on the event thread, so background workers may call it directly.
	 */
	public void statusWarning(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLine.setText(text);
			}
		});
	}
	
	/**
	 * Arguments: host [port, 7117] [slot, 1].
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: Sfp host [port] [slot]");
			System.exit(2);
		}
		// Port and slot fall back to their defaults when absent, and a non-numeric one makes
		// parseInt throw NumberFormatException; "Sfp host 7117 3" gives port 7117, slot 3.
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 7117;
		int slot = (args.length > 2) ? Integer.parseInt(args[2]) : 1;
		final Sfp sfpCalls = new Sfp(new Client(args[0], port), slot);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(String.format("Soft Front Panel - %s:%d slot %d", args[0], port, slot));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new CalibrationPanel(sfpCalls), BorderLayout.CENTER);
				frame.add(sfpCalls.statusLine, BorderLayout.SOUTH);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
