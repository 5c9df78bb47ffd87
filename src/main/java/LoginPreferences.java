import org.eclipse.swt.widgets.Shell;

/** Asks for the database server's host name. */
public class LoginPreferences extends ConfigurationPromptName {
	public LoginPreferences(Shell parent, int style) {
		super(parent, style, "Database Server", UserSettings.sql_hostname);
	}

	public String getHostname() {
		return getName();
	}
}
