/*
 * Provides a Swing file-chooser filter that shows directories plus files of one extension, and
 * static helpers that split a file name into base name and extension. getFile runs a save dialog,
 * adds a default extension when the chosen name has none, and asks before overwriting. It also
 * creates the file, so the caller receives either an existing writable file or null.
 */
package ex.util;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * a generic file filter
 * 
 */
public class MyFileFilter extends FileFilter {
	private String m_extension = null;
	private String m_description = null;

	public MyFileFilter(String extension, String description) {
		m_extension = extension;
		m_description = description;
	}

	@Override
	public boolean accept(File f) {
		// Directories always pass so the user can still browse into folders.
		if (f.isDirectory())
			return true;
		// getExtension lower-cases its result, so an m_extension given with upper-case letters
		// never matches.
		if ((null != getExtension(f)) && getExtension(f).equals(m_extension))
			return true;
		return false;
	}

	@Override
	public String getDescription() {
		return m_description;
	}

	/*
	 * Get the extension of a file.
	 */
	public static String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// A dot at position 0 or as the last character does not count, so ".profile" and "notes."
		// have no extension, while "Data.TXT" gives "txt".
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}

		return ext;
	}

	/*
	 * Gets the last component of a file name, without the extension.
	 */
	public static String getBaseName(File f) {
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// Example: "a.b.c" gives "a.b"; a name with no usable dot is returned whole.
		if (i > 0 && i < s.length() - 1) {
			s = s.substring(0, i);
		}

		return s;
	}

	/*
	 * JFileChooser does not append a suffix when saving.
	 */
	public static File getFile(JFileChooser c, String defaultFileName, String defaultExtension)
			throws java.io.IOException {
		c.setSelectedFile(new File(defaultFileName));
		File f = null;
		do {
			switch (c.showSaveDialog(null)) {
			case JFileChooser.APPROVE_OPTION:
				f = c.getSelectedFile();
				// Example: "report" with default extension "csv" becomes "report.csv".
				if (null == getExtension(f)) {
					String fname = f.getPath() + "." + defaultExtension;
					f = new File(fname);
				}
				if (f.exists()) {
					String msg = String.format("File '%s' exists. Overwrite it?", f.getName());
					// Cancel abandons the save and returns null. No clears f, so the loop shows
					// the dialog again, while Yes or closing the dialog keeps the file.
					switch (JOptionPane.showConfirmDialog(null, msg)) {
					case JOptionPane.CANCEL_OPTION:
						return null;
					case JOptionPane.NO_OPTION:
						f = null;
						break;
					}
				}
				break; // anything but "no"
			default:
				return null;
			}
		} while (f == null);
		if (!f.exists())
			f.createNewFile();
		if (!(f.isFile() && f.canWrite()))
			throw new IOException("Cannot write to file " + f.getAbsolutePath());
		return f;
	}
}
