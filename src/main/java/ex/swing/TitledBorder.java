/*
 * A titled Swing border usable under the ex.swing package name.
 */
package ex.swing;

public class TitledBorder extends javax.swing.border.TitledBorder {
	private static final long serialVersionUID = -1L;
	
	public TitledBorder(String title) {
		super(title);
	}
}
