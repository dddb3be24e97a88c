package ex;

import bench.Bench;
import ex.dmm.calibration.CalibrationPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Drives the program's window: started once with the bench, found and clicked like a user would.
 */
public class Gui {
	private static CalibrationPanel panel = null;
	
	public static synchronized CalibrationPanel start() throws Exception {
		if (null == panel) {
			Bench.start();
			Sfp.main(new String[] {"localhost"});
			panel = find(CalibrationPanel.class, p -> true);
		}
		return panel;
	}
	
	/** Waits up to 30 s for a showing component of type that passes test. */
	public static <T> T find(Class<T> type, Predicate<T> test) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				T found = window.isShowing() ? find(window, type, test) : null;
				if (null != found) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Not shown: " + type.getSimpleName());
	}
	
	private static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
			return type.cast(c);
		}
		for (Component child : (c instanceof Container) ? ((Container)c).getComponents() : new Component[0]) {
			T found = find(child, type, test);
			if (null != found) {
				return found;
			}
		}
		return null;
	}
	
	/** Clicks the enabled button showing text, such as a dialog's "Yes" or "OK". */
	public static void click(String text) throws Exception {
		AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
		SwingUtilities.invokeLater(button::doClick);
	}
	
	/** Waits for a label, such as the status line, that contains text. */
	public static void waitForLabel(String text) throws Exception {
		find(JLabel.class, l -> (null != l.getText()) && l.getText().contains(text));
	}
	
	public static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}
}
