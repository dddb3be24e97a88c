/*
 * Swing panel for the DMM's calibration datasets. A combo box picks dataset 0 to 7; Load copies
 * that nonvolatile dataset into the volatile calibration data, Save copies the volatile data into
 * it, and Dump reads every constant from the device and writes them to a CSV file. Each device
 * action runs in a SwingWorker off the event thread, and each done() reports failures through
 * sfpCalls.statusWarning. Dump chains two workers: the first reads the constants, the file dialogs
 * then run on the event thread in its done(), and DumpWorker writes the file.
 */
package ex.dmm.calibration;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.swing.TitledBorder;
import ex.util.MyFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class CalDataPanel extends JPanel {
	
	private static final long serialVersionUID = -1L;
	
	private static final String DISPLAY_GROUP_NAME = "Calibration Data";
	
	/**
	 * parent owns the overwrite prompt; sfpCalls, copied from the parent in the constructor,
	 * supplies the client and slot for every device call.
	 */
	CalibrationPanel parent = null;
	Sfp sfpCalls = null;
	
	JButton loadButton = null;
	JButton saveButton = null;
	JButton dumpButton = null;
	JComboBox datasetBox = null;
	JFileChooser fileChooser = null;
	JCheckBox saveDoneCheck = null;

	
	/**
	 * The label and combo box share row 0, then each button and the check box take a full-width
	 * row, rows 1 to 4.
	 */
	public CalDataPanel(CalibrationPanel parent) {
		super();
		
		this.parent = parent;
		sfpCalls = parent.sfpCalls;
		
		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setLayout(new GridBagLayout());
		setName("GradientPanel");
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(new JLabel("Dataset"), gbc);
		gbc.gridx = 1;
		add(getDatasetBox(), gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		add(getLoadButton(), gbc);
		gbc.gridy = 2;
		add(getSaveButton(), gbc);
		gbc.gridy = 3;
		add(getDumpButton(), gbc);
		gbc.gridy = 4;
		add(getSaveDoneCheck(), gbc);
	}
	
	/**
	 * Created once and reused, so the chooser keeps the directory last browsed.
	 */
	public JFileChooser getFileChooser() {
		if (null == fileChooser) {
			fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
		}
		return fileChooser;
	}
	
	public JComboBox getDatasetBox() {
		if (null == datasetBox) {
			// Items are Integer, which is why loadData and doSave cast the selection to Integer.
			datasetBox = new JComboBox(new Integer[] {0, 1, 2, 3, 4, 5, 6, 7});
		}
		return datasetBox;
	}
	
	public JButton getLoadButton() {
		if (null == loadButton) {
			loadButton = new JButton("Load Data");
			loadButton.setToolTipText(
					"Loads the calibration data from the nonvolatile memory " +
					"slot selected above into volatile memory for use."
			);
			loadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					loadData();
				}
			});
		}
		return loadButton;
	}
	
	public JButton getSaveButton() {
		if (null == saveButton) {
			saveButton = new JButton("Save Current");
			saveButton.setToolTipText(
					"Saves the current volatile calibration data to the " +
					"nonvolatile memory slot selected above."
			);
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveData();
				}
			});
		}
		return saveButton;
	}
	
	public JButton getDumpButton() {
		if (null == dumpButton) {
			dumpButton = new JButton("Dump Current Data");
			dumpButton.setToolTipText(
					"Downloads the current calibration data from the device " + 
					"and writes it to a file."
			);
			dumpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dumpData();
				}
			});
		}
		return dumpButton;
	}
	
	public JCheckBox getSaveDoneCheck() {
		if (saveDoneCheck == null) {
			saveDoneCheck = new JCheckBox("Auto-Save");
			// Checked by default; nothing in this panel reads its state.
			saveDoneCheck.setSelected(true);
			saveDoneCheck.setToolTipText(
					"After a calibration completes, if no constants are out of " + 
					"tolerance, the data will be written to the dataset selected above."	
			);
		}
		return saveDoneCheck;
	}
	
	/**
	 * Asks first on the event thread; the dataset number passed to the device is read again when
	 * the worker runs.
	 */
	private void loadData() {
		if (!confirm(String.format("overwrite all current cal data with the data in dataset %d", 
							       getDatasetBox().getSelectedItem()))) {
			return;
		}
		
		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws Exception {
				DmmCore.loadCalibrationData(sfpCalls.getConnectedClient(), 
											sfpCalls.getSlot(), 
											(Integer)getDatasetBox().getSelectedItem());
				return null;
			}
			
			@Override
			public void done() {
				// get() rethrows any failure from doInBackground wrapped in ExecutionException,
				// which is caught and shown as a status warning.
				try {
					get();
				}
				catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted when loading cal data: " + e.getMessage());
				}
				catch (ExecutionException e) {
					sfpCalls.statusWarning("Error when loading cal data: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}
	
	/**
	 * Runs the save on the calling thread with no confirmation; saveData wraps it in a worker
	 * after asking.
	 */
	public void doSave() throws IOException {
		DmmCore.saveCalibrationData(sfpCalls.getConnectedClient(), 
									sfpCalls.getSlot(), 
									(Integer)getDatasetBox().getSelectedItem());
	}

	private void saveData() {
		if (!confirm(String.format("overwrite all data in dataset %d with the current cal data", 
				       			   getDatasetBox().getSelectedItem()))) {
			return;
		}
		
		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {
				doSave();
				return null;
			}
			
			@Override
			public void done() {
				try {
					get();
				}
				catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted when saving cal data: " + e.getMessage());
				}
				catch (ExecutionException e) {
					sfpCalls.statusWarning("Error when saving cal data: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}
	
	private void dumpData() {
		new SwingWorker<Void, Void>() {
			// The array is created when the worker is built on the event thread and filled in the
			// background by constants.get.
			private CalConstantArray constants = CalConstantArray.getAllConstants();
			
			@Override
			public Void doInBackground() throws Exception {
				constants.get(sfpCalls);
				return null;
			}

			@Override
			public void done() {
				try {
					get();
					
					File f = null;
					// This keeps asking until a file is accepted. Declining an overwrite asks
					// again. Cancelling the chooser, or cancelling or closing the overwrite
					// prompt, returns without writing.
					do {
						int result = getFileChooser().showSaveDialog(null);
						switch (result) {
							case JFileChooser.APPROVE_OPTION:
								f = getFileChooser().getSelectedFile();
								
								// A name without an extension gets ".csv", so "cal" becomes
								// "cal.csv" while "cal.txt" is kept.
								if (null == MyFileFilter.getExtension(f)) {
									f = new File(f.getPath() + ".csv");
								}
								
								if (!f.exists()) {
									// Leaves the outer switch with f set, so the loop ends.
									break;
								}
								
								switch (JOptionPane.showConfirmDialog(parent, 
																		String.format("File '%s' exists. Overwrite it?", 
																					 f.getName()))) {
									case JOptionPane.YES_OPTION:
										break;
										
									case JOptionPane.NO_OPTION:
										f = null;
										break;
										
									case JOptionPane.CANCEL_OPTION:
									case JOptionPane.CLOSED_OPTION:
										return;
								}
								break;
								
							default:
								return;
						}
					} while (null == f);
					
					// The write runs in its own worker, so file I/O stays off the event thread.
					new DumpWorker(f, constants).execute();
				}
				catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted when dumping current cal data: " + e.getMessage());
				}
				catch (ExecutionException e) {
					sfpCalls.statusWarning("Error when dumping current cal data: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}
	
	/**
	 * Returns true only for Yes; No or closing the dialog counts as false.
	 */
	private boolean confirm(String action) {
		return JOptionPane.YES_OPTION == 
				JOptionPane.showConfirmDialog(this, 
										      "Are you sure you want to " + action + "?", 
										      "Confirmation", 
										      JOptionPane.YES_NO_OPTION, 
										      JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Enables or disables only the child controls; super.setEnabled is not called, so the panel's
	 * own enabled state does not change.
	 */
	public void setEnabled(boolean enabled) {
		getDatasetBox().setEnabled(enabled);
		getLoadButton().setEnabled(enabled);
		getSaveButton().setEnabled(enabled);
		getDumpButton().setEnabled(enabled);
		getSaveDoneCheck().setEnabled(enabled);
	}
	
	class DumpWorker extends SwingWorker<Void, Void> {
		CalConstantArray constants = null;
		File f;
		
		public DumpWorker(File f, CalConstantArray constants) {
			this.f = f;
			this.constants = constants;
		}
		
		@Override
		public Void doInBackground() throws Exception {
			// Creates the file if needed, then requires a regular, writable file before opening
			// it.
			if (!f.exists()) {
				f.createNewFile();
			}
			
			if (!f.isFile() || !f.canWrite()) {
				throw new Exception("Cannot write to file");
			}
			
			// Writes the text from constants.report(false) as UTF-8; try-with-resources closes the
			// writer even when the write throws.
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), 
																		 "UTF8"))) {
				writer.write(constants.report(false));
			}
			return null;
		}
		
		@Override
		public void done() {
			try {
				get();
			}
			catch (InterruptedException | ExecutionException e) {
				sfpCalls.statusWarning("Error when writing current cal data: " + PlatformCore.getMessage(e));
			}
		}
		
	}
}
