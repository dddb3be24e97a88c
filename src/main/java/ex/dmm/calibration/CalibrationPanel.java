/*
 * Builds the calibration panel: function choice, instrument hosts and ports, Calibrate and Verify
 * buttons, a results table, the data panel and a progress bar. Either button calls run, which
 * opens the optional calibrator and external DMM, confirms the setup and hands runFunction to a
 * SwingWorker. The worker closes the instruments when it ends, and done re-enables the controls
 * and fills the table by the result's type: String[][] constants or verification cases. Errors go
 * to the Sfp status line.
 */
package ex.dmm.calibration;

import ex.Sfp;
import ex.platform.PlatformCore;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.F5700A;
import ex.util.vxi11Instruments.SlaveDMM;
import ex.util.vxi11Instruments.Vxi11Instrument;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Panel for calibrating and verifying a DMM function with a calibrator and, for DC voltage, an
 * external DMM. An empty host leaves that instrument out, and the function's own check reports
 * it.
 */
public class CalibrationPanel extends JPanel {
	
	private static final long serialVersionUID = -1L;
	
	Sfp sfpCalls = null;
	DebugLog debug = new DebugLog();
	
	/**
	 * The selected text is matched against CalDci.description in run; any other choice runs the DC
	 * voltage function.
	 */
	JComboBox functionBox = new JComboBox(new String[] {CalDcv.description, CalDci.description});
	JTextField calibratorHost = new JTextField(12);
	/**
	 * Ports stay text and reach the instrument constructors trimmed; the label marks 0 as asking
	 * the portmapper.
	 */
	JTextField calibratorPort = new JTextField("0", 5);
	JTextField dmmHost = new JTextField(12);
	JTextField dmmPort = new JTextField("0", 5);
	JButton calibrateButton = new JButton("Calibrate");
	JButton verifyButton = new JButton("Verify");
	JProgressBar progressBar = new JProgressBar();
	DefaultTableModel results = new DefaultTableModel();
	CalDataPanel dataPanel = null;
	
	public CalibrationPanel(Sfp sfpCalls) {
		super(new BorderLayout(4, 4));
		
		this.sfpCalls = sfpCalls;
		dataPanel = new CalDataPanel(this);
		
		// Zero rows lets the grid add rows as needed, and the twelve components fill three rows of
		// four.
		JPanel settings = new JPanel(new GridLayout(0, 4, 4, 4));
		settings.add(new JLabel("Function"));
		settings.add(functionBox);
		settings.add(calibrateButton);
		settings.add(verifyButton);
		settings.add(new JLabel("Calibrator host"));
		settings.add(calibratorHost);
		settings.add(new JLabel("port (0: portmapper)"));
		settings.add(calibratorPort);
		settings.add(new JLabel("External DMM host"));
		settings.add(dmmHost);
		settings.add(new JLabel("port (0: portmapper)"));
		settings.add(dmmPort);
		
		add(settings, BorderLayout.NORTH);
		add(new JScrollPane(new JTable(results)), BorderLayout.CENTER);
		add(dataPanel, BorderLayout.EAST);
		add(progressBar, BorderLayout.SOUTH);
		
		calibrateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run(true);
			}
		});
		verifyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run(false);
			}
		});
	}
	
	/**
	 * Connects the instruments, shows the setup for OK or Cancel, then calibrates or verifies in
	 * the background with the data panel disabled.
	 */
	private void run(final boolean calibrate) {
		Calibrator calibrator = null;
		SlaveDMM dmm = null;
		
		try {
			if (!calibratorHost.getText().trim().isEmpty()) {
				calibrator = new F5700A(calibratorHost.getText().trim(), calibratorPort.getText().trim());
			}
			if (!dmmHost.getText().trim().isEmpty()) {
				dmm = new SlaveDMM(dmmHost.getText().trim(), dmmPort.getText().trim());
			}
		}
		catch (Exception e) {
			// Only the calibrator can be open here, because the external DMM is opened last and
			// stays null if its constructor throws.
			close(calibrator);
			sfpCalls.statusWarning("Error when connecting an instrument: " + PlatformCore.getMessage(e));
			return;
		}
		
		// Final copies let the worker's anonymous class use the instruments.
		final Calibrator cal = calibrator;
		final SlaveDMM extDmm = dmm;
		final CalFunction function = CalDci.description.equals(functionBox.getSelectedItem()) ? 
									 new CalDci(sfpCalls, debug, cal) : 
									 new CalDcv(sfpCalls, debug, cal, extDmm);
		String setup = calibrate ? function.getSetupStr() : function.getVerifySetupStr();
		String image = calibrate ? function.getSetupImage() : function.getVerifySetupImage();
		if (null != cal) {
			setup += "\n" + cal.getSelfCalPrompt();
		}
		// Cancel, or closing the dialog, closes both instruments and starts nothing.
		if (JOptionPane.OK_OPTION != 
				JOptionPane.showConfirmDialog(this, 
											  new Object[] {setup, new ImageIcon(getClass().getClassLoader().getResource(image))}, 
											  function.describe(), 
											  JOptionPane.OK_CANCEL_OPTION)) {
			close(cal);
			close(extDmm);
			return;
		}
		
		// Disables the buttons and data panel before the worker starts, so no second run or data
		// change overlaps this one; done re-enables them.
		setRunning(true);
		progressBar.setModel(function.progress);
		new SwingWorker<Object, Void>() {
			@Override
			public Object doInBackground() throws Exception {
				// The finally block closes both instruments on the worker thread whether the run
				// returns or throws.
				try {
					return runFunction(function, cal, calibrate);
				}
				finally {
					close(cal);
					close(extDmm);
				}
			}
			
			@Override
			public void done() {
				setRunning(false);
				try {
					// get rethrows a background failure wrapped in ExecutionException; after a
					// failed calibration the constants reached so far are still shown, and the
					// status line gets the innermost cause's message.
					show(get());
				}
				catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted when running " + function.describe() + ": " + e.getMessage());
				}
				catch (ExecutionException e) {
					if (calibrate) {
						show(function.report());
					}
					sfpCalls.statusWarning("Error when running " + function.describe() + ": " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}
	
	/**
	 * The background part of a run. After a calibration with Auto-Save checked, the constants are
	 * saved to the selected dataset only when every one is within its tolerance.
	 */
	Object runFunction(CalFunction function, Calibrator calibrator, boolean calibrate) throws Exception {
		if (null != calibrator) {
			debug.writeln(calibrator.getCalInfo());
		}
		// Verification returns VerificationTestCase[] and calibration returns String[][] report
		// cells; show picks the table layout by that type.
		if (!calibrate) {
			return function.verify();
		}
		function.calibrate();
		if (dataPanel.getSaveDoneCheck().isSelected()) {
			for (CalConstant c : function.getConstants()) {
				c.verify();
			}
			dataPanel.doSave();
		}
		return function.report();
	}
	
	private void show(Object result) {
		if (result instanceof String[][]) {
			// Column names come from the CSV header with its outer spaces trimmed, split at each
			// comma and space.
			results.setDataVector((String[][])result, CalConstant.csvHeadCheck.trim().split(", "));
			return;
		}
		VerificationTestCase[] tests = (VerificationTestCase[])result;
		// Each row's seven values follow the order of the column names given just below.
		Object[][] rows = new Object[tests.length][];
		for (int i = 0; i < tests.length; i++) {
			rows[i] = new Object[] {tests[i].function, tests[i].range, tests[i].level, tests[i].tolerance, 
									tests[i].reading, tests[i].reference, tests[i].pass ? "Pass" : "Fail"};
		}
		results.setDataVector(rows, new String[] {"Function", "Range", "Level", "Tolerance", "Reading", "Reference", "Pass/Fail"});
	}
	
	private void setRunning(boolean running) {
		calibrateButton.setEnabled(!running);
		verifyButton.setEnabled(!running);
		dataPanel.setEnabled(!running);
	}
	
	private static void close(Vxi11Instrument instrument) {
		if (null != instrument) {
			instrument.close();
		}
	}
}
