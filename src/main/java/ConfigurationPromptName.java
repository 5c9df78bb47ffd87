/*
 * Shows a modal dialog with one labelled text field and OK and Cancel buttons, and blocks in
 * open() until either button hides the shell. Both buttons share one listener that records which
 * was pressed and stores the trimmed text, so getName() holds the entry after open() returns, on
 * Cancel as well as OK. waitHidden runs the SWT event loop and AdminEditUser uses it too. The
 * shell outlives the hide, so close() must be called to dispose it.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Asks for a name. open() returns SWT.OK or SWT.CANCEL; close() removes the dialog. */
public class ConfigurationPromptName extends Dialog {
	Shell shell;
	Text text;
	String prompt;
	String value;
	/**
	 * Stays SWT.CANCEL when the shell is disposed some other way than by a button, because only
	 * the button listener sets it.
	 */
	int result = SWT.CANCEL;

	public ConfigurationPromptName(Shell parent) {
		this(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL, "Name", "");
	}

	ConfigurationPromptName(Shell parent, int style, String prompt, String value) {
		super(parent, style);
		this.prompt = prompt;
		this.value = value;
	}

	public int open() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(prompt);
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(prompt + ":");
		text = new Text(shell, SWT.BORDER);
		text.setText(value);
		text.setLayoutData(new GridData(220, SWT.DEFAULT));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		SelectionAdapter done = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = e.widget == ok ? SWT.OK : SWT.CANCEL;
				value = text.getText().trim();
				shell.setVisible(false);
			}
		};
		ok.addSelectionListener(done);
		cancel.addSelectionListener(done);
		shell.setDefaultButton(ok);
		waitHidden(shell);
		return result;
	}

	/** Shows the dialog's shell and runs the event loop until a button hides it. */
	static void waitHidden(Shell shell) {
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed() && shell.isVisible())
			if (!display.readAndDispatch()) display.sleep();
	}

	public String getName() {
		return value;
	}

	public void close() {
		if (shell != null && !shell.isDisposed()) shell.dispose();
	}
}
