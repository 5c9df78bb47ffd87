import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Utils {
	/** Position of name in names, or -1. */
	public static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name)) return i;
		return -1;
	}

	/** A tester field as a float; an empty or unreadable field gives 0. */
	public static float parseFloat(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A check box spanning both columns of a two-column settings editor. */
	static Button checkBox(Composite parent, String text, boolean selected) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(text);
		b.setSelection(selected);
		b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		return b;
	}

	/** A label and a text field in a two-column settings editor. */
	static Text labelledText(Composite parent, String label, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text t = new Text(parent, SWT.BORDER);
		t.setText(value);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return t;
	}

	/** A grey group with a blue title, as the screens show them. */
	static Group group(Composite parent, String title, int x, int y, int width, int height) {
		Group g = new Group(parent, SWT.NONE);
		g.setBackground(SWTResourceManager.getColor(192, 192, 192));
		g.setForeground(SWTResourceManager.getColor(0, 121, 193));
		g.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		g.setBackgroundMode(SWT.INHERIT_DEFAULT);
		g.setText(title);
		g.setBounds(x, y, width, height);
		return g;
	}

	/**
	 * Places the children of every group below parent where their bounds put them on Windows:
	 * measured from the group's outer corner, where GTK measures them from below its title.
	 * Later children draw above earlier ones, so a control that GTK draws taller than its bounds
	 * (a combo is at least 34 pixels high) does not cover the one placed below it.
	 */
	static void placeGroupChildren(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Group g) {
				Rectangle trim = g.computeTrim(0, 0, 0, 0);
				for (Control child : g.getChildren()) {
					Point p = child.getLocation();
					child.setLocation(p.x + trim.x, p.y + trim.y);
					child.moveAbove(null);
				}
			}
			if (c instanceof Composite k) placeGroupChildren(k);
		}
	}

	/** Tells the user something in a message box with an OK button. */
	static void message(Shell shell, int icon, String title, String text) {
		MessageBox box = new MessageBox(shell, icon | SWT.OK);
		box.setText(title);
		box.setMessage(text);
		box.open();
	}

	static boolean alive(Composite editor) {
		return editor != null && !editor.isDisposed();
	}
}
