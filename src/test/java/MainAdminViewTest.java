/*
 * Drives the admin screen by firing SWT Selection events straight at its widgets, then checks both
 * the user table and the stored accounts. openView signs in as the primary account and builds the
 * view. answer must be called before the Add or Edit click: the click opens the dialog, and the
 * timer callback fills it in and presses OK. granted reads each declared field of
 * UserSettings.Permissions as a boolean. Its result therefore reflects whichever account
 * loadUserAppSettings loaded last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

public class MainAdminViewTest extends TestBase {
	MainAdminView view;

	/** The screen as the Admin button shows it, signed in as the primary account. */
	void openView() {
		signIn("admin", "Admin");
		view = new MainAdminView(shell, SWT.NONE);
		view.setBounds(20, 195, 1000, 500);
		shell.open();
	}

	static void click(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	void choose(int row) {
		view.tableUsers.select(row);
		view.tableUsers.notifyListeners(SWT.Selection, new Event());
	}

	/** Answers the add/edit dialog once it is open (name null: leave it), then selects OK. */
	void answer(String name, String password, String level) {
		// The dialog is read from view.dialog inside the timer callback, 300 ms after answer is
		// called, rather than at call time, when no dialog exists yet.
		display.timerExec(300, () -> {
			AdminEditUser d = view.dialog;
			if (name != null) d.name.setText(name);
			d.password.setText(password);
			d.level.setText(level);
			click(d.ok);
		});
	}

	static Set<String> granted() throws IllegalAccessException {
		Set<String> s = new HashSet<>();
		// Each field is read from the shared UserSettings.permissions object, and the names of
		// those set to true are collected.
		for (Field f : UserSettings.Permissions.class.getDeclaredFields())
			if (f.getBoolean(UserSettings.permissions)) s.add(f.getName());
		return s;
	}

	@Test
	void addsAnOperator() throws Exception {
		// A blank name and an empty password must both be refused before any screen is built.
		assertFalse(AdminEditUser.validateUserNameChoice(" ") || AdminEditUser.validatePasswordChoice(""));
		openView();
		answer("op1", "pw1", "Operator");
		click(view.btnAdd);
		// Row 0 holds the signed-in primary account, so the new user lands in row 1.
		assertEquals("op1", view.tableUsers.getItem(1).getText(0));
		assertEquals(0, UserSettings.loadUserAppSettings("op1", "pw1"));
		assertEquals(Set.of("select_configuration", "select_sequence", "run_test", "view_reports"), granted());
	}

	@Test
	void editsAndDeletesUsersButNotThePrimaryAccount() throws Exception {
		openView();
		// The row is written straight into the database, so the view is disposed and rebuilt below
		// to list it.
		new AnySql(UserSettings.sql_hostname).execute("insert into users (name,password,level) values (?,?,?)",
				"op1", "pw1", "Operator");
		view.dispose();
		view = new MainAdminView(shell, SWT.NONE);
		choose(0);
		// Row 0 is the primary account, so both Edit and Delete must stay disabled while it is
		// chosen.
		assertFalse(view.btnEdit.getEnabled() || view.btnDelete.getEnabled());
		choose(1);
		// A null name leaves op1 as it is; only the password and level change.
		answer(null, "pw2", "Engineer");
		click(view.btnEdit);
		assertEquals("Engineer", view.tableUsers.getItem(1).getText(1));
		// The old password now gives 2 and the new one 0, which shows the edit reached the stored
		// row.
		assertEquals(2, UserSettings.loadUserAppSettings("op1", "pw1"));
		assertEquals(0, UserSettings.loadUserAppSettings("op1", "pw2"));
		Set<String> g = granted();
		// Engineer holds every permission field except allow_admin; with ten fields, for example,
		// nine must be set.
		assertEquals(UserSettings.Permissions.class.getDeclaredFields().length - 1, g.size());
		assertFalse(g.contains("allow_admin"));
		choose(1);
		click(view.btnDelete);
		assertEquals(1, view.tableUsers.getItemCount());
		// Once the account is deleted, signing in with its last password gives 2, the same result
		// as a wrong password above.
		assertEquals(2, UserSettings.loadUserAppSettings("op1", "pw2"));
	}

	@Test
	void setsAndClearsTheDefaultBanner() {
		ImageLoader loader = new ImageLoader();
		// A 40 by 10 image with 24 bits per pixel and direct red, green and blue masks, saved
		// below as PNG bytes.
		loader.data = new ImageData[] {new ImageData(40, 10, 24, new PaletteData(0xff0000, 0xff00, 0xff))};
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		loader.save(png, SWT.IMAGE_PNG);
		openView();
		assertEquals("None", view.lblBanner.getText());
		view.setBanner(png.toByteArray());
		// The stored bytes must equal exactly what was handed to setBanner.
		assertArrayEquals(png.toByteArray(), ImageTools.fetch("select image from default_banner"));
		assertNotNull(view.lblBanner.getImage());
		// Clear empties both the database row and the label's image.
		click(view.btnClear);
		assertNull(ImageTools.fetch("select image from default_banner"));
		assertNull(view.lblBanner.getImage());
	}
}
