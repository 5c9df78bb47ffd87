/*
 * Drives the QtInsite sign-in window against the emptied localhost database that TestBase
 * prepares. Buttons are pressed by firing their selection listeners, and the private text fields
 * are filled by reflection. The tests cover creating the first admin account, the buttons a level
 * enables, the busy guard on logout, storing the database host and saving the window position;
 * closeWindow disposes each test's window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The sign-in screen, as QtInsite builds it on the database. */
public class QtInsiteTest extends TestBase {
	QtInsite window;

	@AfterEach
	void closeWindow() {
		// window stays null when a test fails before open, and the disposed check skips the shell
		// that closingStoresTheWindowPosition already closed.
		if (window != null && !window.shl_qtinsite.isDisposed()) window.shl_qtinsite.dispose();
	}

	QtInsite open() {
		window = new QtInsite();
		window.createContents();
		window.shl_qtinsite.open();
		return window;
	}

	void type(String name, String password) throws Exception {
		// The two text fields are set through reflection, unlike the buttons, which the tests read
		// directly.
		for (String[] f : new String[][] {{"login_TextUserName", name}, {"login_TextPassword", password}}) {
			Field field = QtInsite.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			((Text) field.get(window)).setText(f[1]);
		}
	}

	static void click(Button b) {
		// Runs the Selection listeners at once on this thread with an empty event, so no real
		// click is needed.
		b.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void firstStartCreatesThePrimaryAdminAccount() throws Exception {
		open();
		assertTrue(window.login_ButtonCreatePrimary.getVisible());
		assertFalse(window.login_ButtonLogin.getVisible());
		// With an empty password the primary-account check is still expected to give 2.
		type("boss", "");
		click(window.login_ButtonCreatePrimary);
		assertEquals(2, UserSettings.checkPrimaryAccount());
		type("boss", "Secret");
		click(window.login_ButtonCreatePrimary);
		assertTrue(window.login_ButtonLogin.getVisible());
		assertEquals(0, UserSettings.loadUserAppSettings("boss", "Secret"));
		assertTrue(UserSettings.permissions.allow_admin);
		// The password match is case-sensitive: "secret" gives 2 where "Secret" gave 0.
		assertEquals(2, UserSettings.loadUserAppSettings("boss", "secret"));
	}

	@Test
	void loginEnablesTheLevelsButtonsAndLogoutReturns() throws Exception {
		new AnySql("localhost").execute("insert into users (name,password,level) values ('op','pw','Operator')");
		open();
		type("op", "pw");
		click(window.login_ButtonLogin);
		assertTrue(window.login_ButtonLogout.getVisible());
		// Of these six buttons, the Operator level is expected to enable configuration, run and
		// reports.
		assertTrue(QtInsite.btnSystemConfigure.getEnabled());
		assertFalse(QtInsite.btnSequences.getEnabled());
		assertTrue(QtInsite.btnRun.getEnabled());
		assertTrue(QtInsite.btnReports.getEnabled());
		assertFalse(QtInsite.btnTools.getEnabled());
		assertFalse(QtInsite.btnAdmin.getEnabled());
		QtInsite.setBusy(true);		// a run is going on: its view stays
		click(window.login_ButtonLogout);
		assertTrue(window.login_ButtonLogout.getVisible());
		QtInsite.setBusy(false);
		// Once idle, logout goes through: the login button returns and Run is off again.
		click(window.login_ButtonLogout);
		assertTrue(window.login_ButtonLogin.getVisible());
		assertFalse(QtInsite.btnRun.getEnabled());
		// a level that grants nothing keeps System Configuration off after a run ends
		new AnySql("localhost").execute("insert into users (name,password,level) values ('guest','pw','Guest')");
		type("guest", "pw");
		click(window.login_ButtonLogin);
		QtInsite.setBusy(true);
		QtInsite.setBusy(false);
		assertFalse(QtInsite.btnSystemConfigure.getEnabled());
	}

	@Test
	void databaseServerIsStoredAndAnUnreachableOneFails() {
		new AnySql("localhost").execute("insert into users (name,password,level) values ('a','pw','Admin')");
		open();
		// A host with no database makes the primary-account check give 1.
		UserSettings.sql_hostname = "127.0.0.2";
		assertEquals(1, UserSettings.checkPrimaryAccount());
		// Set before the click, because the click does not return until the Database Server dialog
		// closes; after 300 ms the timer types localhost into the dialog's child 1 and presses
		// child 2.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if (s.getText().equals("Database Server")) {
					((Text) s.getChildren()[1]).setText("localhost");
					click((Button) s.getChildren()[2]);
				}
		});
		click(window.login_ButtonSetDatabaseServer);
		assertTrue(window.login_ButtonLogin.getVisible());
		// Re-initialising and reloading shows that localhost was written to storage, not only kept
		// in memory.
		UserSettings.init();
		UserSettings.loadHostname();
		assertEquals("localhost", UserSettings.sql_hostname);
	}

	@Test
	void closingStoresTheWindowPosition() {
		open();
		window.shl_qtinsite.setLocation(123, 45);
		// Lets the move events be handled before the close records the position.
		pump(100);
		window.shl_qtinsite.close();
		// Fresh settings, read back through loadOsUserSettings, must hold the saved coordinates.
		UserSettings.init();
		UserSettings.loadOsUserSettings();
		assertEquals(123, UserSettings.app_x_position);
		assertEquals(45, UserSettings.app_y_position);
	}
}
