import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Adds a user (no name given) or edits one (name shown, not editable): password, level, default
 * configuration and sequence. The password is required either way; on edit its field starts with
 * the current one, so leaving it keeps it. open() returns SWT.OK once the row is written, or
 * SWT.CANCEL; close() removes the dialog.
 */
public class AdminEditUser extends Dialog {
	Shell shell;
	Text name;
	Text password;
	Combo level;
	Combo config;
	Combo sequence;
	Button ok;
	String user;	// the edited user, or null for a new one
	int result = SWT.CANCEL;

	public AdminEditUser(Shell parent, String user) {
		super(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		this.user = user;
	}

	/** A user name must not be empty. */
	public static boolean validateUserNameChoice(String name) {
		return !name.trim().isEmpty();
	}

	/** A password must not be empty. */
	public static boolean validatePasswordChoice(String password) {
		return !password.isEmpty();
	}

	public int open() {
		String[] row = {"", "Operator", "", ""};	// password, level, default configuration and sequence
		if (user != null) {
			ArrayList<String[]> rows = new AnySql(UserSettings.sql_hostname).queryRows(
					"select password,level,default_config,default_sequence from users where name=?", user);
			if (!rows.isEmpty()) row = rows.get(0);
		}
		shell = new Shell(getParent(), getStyle());
		shell.setText(user == null ? "Add User" : "Edit User");
		shell.setLayout(new GridLayout(2, false));
		name = Utils.labelledText(shell, "Name:", user == null ? "" : user);
		name.setEditable(user == null);
		new Label(shell, SWT.NONE).setText("Password:");
		password = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		password.setText(row[0]);
		password.setLayoutData(new GridData(220, SWT.DEFAULT));
		level = combo("Level:", UserSettings.LEVELS, row[1]);
		config = combo("Default configuration:", withBlank(SystemConfiguration.getNames()), row[2]);
		sequence = combo("Default sequence:", withBlank(TestSequence.getNames("95x"), TestSequence.getNames("V10x")), row[3]);
		ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		ok.addListener(SWT.Selection, e -> {
			if (save()) {
				result = SWT.OK;
				shell.setVisible(false);
			}
		});
		cancel.addListener(SWT.Selection, e -> shell.setVisible(false));
		shell.setDefaultButton(ok);
		ConfigurationPromptName.waitHidden(shell);
		return result;
	}

	public void close() {
		if (shell != null && !shell.isDisposed()) shell.dispose();
	}

	private Combo combo(String label, String[] items, String value) {
		new Label(shell, SWT.NONE).setText(label);
		Combo c = new Combo(shell, SWT.READ_ONLY);
		c.setItems(items);
		c.select(Math.max(0, Utils.indexOf(items, value)));
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return c;
	}

	private static String[] withBlank(String[]... names) {
		return Stream.concat(Stream.of(""), Arrays.stream(names).flatMap(Arrays::stream)).toArray(String[]::new);
	}

	/** Writes the row when the choices are valid; otherwise says why and returns false. */
	private boolean save() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		String n = name.getText().trim(), pw = password.getText();
		String refusal = !validateUserNameChoice(n) ? "A user needs a name."
				: !validatePasswordChoice(pw) ? "A user needs a password."
				: user == null && !sql.queryRows("select name from users where name=?", n).isEmpty()
						? "The user name already exists." : null;
		if (refusal != null) return tell(SWT.ICON_WARNING, "Information", refusal);
		int r = user == null
				? sql.execute("insert into users (name,password,level,default_config,default_sequence) values (?,?,?,?,?)",
						n, pw, level.getText(), config.getText(), sequence.getText())
				: sql.execute("update users set password=?,level=?,default_config=?,default_sequence=? where name=?",
						pw, level.getText(), config.getText(), sequence.getText(), user);
		return r == 0 || tell(SWT.ICON_ERROR, "Error", "Cannot save the user.");
	}

	private boolean tell(int icon, String title, String message) {
		Utils.message(shell, icon, title, message);
		return false;
	}
}
