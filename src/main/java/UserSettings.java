import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The signed-in user, what that user may do, and the settings kept for the user: the default
 * configuration and sequence in the database, the host name, window position and message flags
 * in the OS user's preferences.
 */
public class UserSettings {
	/** What a user level allows. */
	public static class Permissions {
		boolean create_edit_configuration;
		boolean select_configuration;
		boolean create_edit_sequences;
		boolean select_sequence;
		boolean run_test;
		boolean view_reports;
		boolean send_file_to_tester;
		boolean save_sequence_in_tester;
		boolean run_the_command_response_tool;
		boolean allow_admin;

		/** Admin: everything; Engineer: all but admin; Operator: choose, run and view reports. */
		static Permissions forLevel(String level) {
			Permissions p = new Permissions();
			boolean engineer = level.equals("Admin") || level.equals("Engineer");
			boolean operator = engineer || level.equals("Operator");
			p.allow_admin = level.equals("Admin");
			p.create_edit_configuration = p.create_edit_sequences = engineer;
			p.send_file_to_tester = p.save_sequence_in_tester = p.run_the_command_response_tool = engineer;
			p.select_configuration = p.select_sequence = p.run_test = p.view_reports = operator;
			return p;
		}
	}

	static final String[] LEVELS = {"Admin", "Engineer", "Operator"};

	static Permissions permissions;
	static String sql_hostname;
	static String user_name;
	static String configuration_name;
	static String test_name;
	static int app_x_position;
	static int app_y_position;
	static boolean show_registration_warning;
	static boolean show_registration_error;

	static Preferences prefs() {
		return Preferences.userRoot().node("qtinsite");
	}

	public static void init() {
		permissions = new Permissions();
		sql_hostname = "localhost";
		user_name = "";
		configuration_name = "";
		test_name = "";
		app_x_position = 0;
		app_y_position = 0;
		show_registration_warning = true;
		show_registration_error = true;
	}

	public static void loadHostname() {
		sql_hostname = prefs().get("sql_hostname", "localhost");
	}

	public static void saveHostname() {
		prefs().put("sql_hostname", sql_hostname);
		flush();
	}

	public static void loadOsUserSettings() {
		Preferences p = prefs();
		app_x_position = p.getInt("app_x_position", app_x_position);
		app_y_position = p.getInt("app_y_position", app_y_position);
		show_registration_warning = p.getBoolean("show_registration_warning", show_registration_warning);
		show_registration_error = p.getBoolean("show_registration_error", show_registration_error);
	}

	public static void saveOsUserSettings() {
		Preferences p = prefs();
		p.putInt("app_x_position", app_x_position);
		p.putInt("app_y_position", app_y_position);
		p.putBoolean("show_registration_warning", show_registration_warning);
		p.putBoolean("show_registration_error", show_registration_error);
		flush();
	}

	private static void flush() {
		try {
			prefs().flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/** 0 when signed in, 1 when the database cannot be opened, 2 for a wrong name or password. */
	public static int loadUserAppSettings(String name, String password) {
		AnySql sql = new AnySql(sql_hostname);
		if (sql.open() != 0) return 1;
		ArrayList<String[]> rows = sql.queryRows(
				"select level,default_config,default_sequence,password from users where name=?", name);
		sql.close();
		if (rows.isEmpty() || !rows.get(0)[3].equals(password)) return 2;	// passwords are case sensitive
		user_name = name;
		permissions = Permissions.forLevel(rows.get(0)[0]);
		configuration_name = rows.get(0)[1];
		test_name = rows.get(0)[2];
		return 0;
	}

	/** Keeps the chosen configuration and sequence as the signed-in user's defaults. */
	public static void saveUserAppSettings() {
		if (user_name.isEmpty()) return;
		new AnySql(sql_hostname).execute("update users set default_config=?, default_sequence=? where name=?",
				configuration_name, test_name, user_name);
	}

	/** 0 when users exist, 1 when the database cannot be opened, 2 when there is no user yet. */
	public static int checkPrimaryAccount() {
		AnySql sql = new AnySql(sql_hostname);
		if (sql.open() != 0) return 1;
		ArrayList<String[]> rows = sql.queryRows("select count(*) from users");
		sql.close();
		if (rows.isEmpty()) return 1;
		return rows.get(0)[0].equals("0") ? 2 : 0;
	}
}
