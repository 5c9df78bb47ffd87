import java.util.ArrayList;

import com.google.gson.Gson;

/**
 * The test system: the tester's series and link, and the switches. Stored by name in the
 * database as JSON.
 */
public class SystemConfiguration {
	transient String loaded_name = "";		// "" until saved or loaded
	String series = "95x";
	InterfaceFactory.physical_interface_t pc_interface = InterfaceFactory.physical_interface_t.physical_ethernet;
	String[] interface_settings = {""};
	boolean use_switches = false;
	int num_switches = 0;
	switch_control_t switch_control = switch_control_t.switch_control_tester;
	SwitchSettings[] switches = {new SwitchSettings()};		// never empty

	public static String[] getNames() {
		ArrayList<String[]> rows = new AnySql(UserSettings.sql_hostname).queryRows("select name from configurations order by name");
		return rows.stream().map(r -> r[0]).toArray(String[]::new);
	}

	/** The stored configuration, or a new default one (no loaded_name) when there is none of that name. */
	public static SystemConfiguration load(String name) {
		ArrayList<String[]> rows = new AnySql(UserSettings.sql_hostname)
				.queryRows("select settings from configurations where name=?", name);
		if (rows.isEmpty()) return new SystemConfiguration();
		SystemConfiguration c = new Gson().fromJson(rows.get(0)[0], SystemConfiguration.class);
		c.loaded_name = name;
		return c;
	}

	/** Stores the changes under the loaded name; 0 when stored. */
	public int save() {
		return new AnySql(UserSettings.sql_hostname).execute("update configurations set settings=? where name=?",
				toString(), loaded_name);
	}

	/** Stores a copy under a new name, which becomes the loaded name; 0 when stored. */
	public int saveAs(String name) {
		int r = new AnySql(UserSettings.sql_hostname).execute("insert into configurations (name,settings) values (?,?)",
				name, toString());
		if (r == 0) loaded_name = name;
		return r;
	}

	public void delete() {
		new AnySql(UserSettings.sql_hostname).execute("delete from configurations where name=?", loaded_name);
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
