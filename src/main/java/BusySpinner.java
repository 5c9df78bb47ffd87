import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/** A turning arc on a label while work goes on. start and stop may be called from any thread. */
public class BusySpinner {
	static Display display;
	static Label label;
	static int angle;
	static Image image;
	static final Runnable TURN = BusySpinner::turn;

	public static void init() {
		label = null;
	}

	public static void start(Display d, Label l) {
		d.asyncExec(() -> {
			display = d;
			label = l;
			d.timerExec(-1, TURN);
			turn();
		});
	}

	private static void turn() {
		if (label == null || label.isDisposed()) return;
		int size = Math.min(label.getBounds().width, label.getBounds().height);
		Image next = new Image(display, Math.max(size, 1), Math.max(size, 1));
		GC gc = new GC(next);
		gc.setBackground(label.getBackground());
		gc.fillRectangle(0, 0, size, size);
		gc.setBackground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
		gc.fillArc(4, 4, size - 8, size - 8, angle, 90);
		gc.dispose();
		label.setImage(next);
		label.setVisible(true);
		if (image != null) image.dispose();
		image = next;
		angle = (angle + 30) % 360;
		display.timerExec(100, TURN);
	}

	/** Hides the spinner; now is true when called on the UI thread. */
	public static void stop(boolean now) {
		Runnable hide = () -> {
			if (label != null && !label.isDisposed()) label.setVisible(false);
			label = null;
		};
		if (now) hide.run();
		else if (display != null) display.asyncExec(hide);
	}
}
