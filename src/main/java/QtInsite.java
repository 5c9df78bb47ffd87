/*
 * Builds and runs the application's single main window with SWT: a login area, six view buttons
 * across the top and a content area below them that holds at most one view composite at a time.
 * main loads settings, registration data and native libraries, then open builds the widgets and
 * runs the event loop until the shell is disposed. Login, logout, primary-account creation and
 * database-server changes all switch the same login widgets on and off and enable the six static
 * view buttons according to UserSettings.permissions. A static busy flag, set through setBusy,
 * blocks view switching, logout and closing the window while it is true.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class QtInsite {

	protected Shell shl_qtinsite;
	Label login_LabelUserName;
	Label login_LabelPassword;
	private Text login_TextUserName;
	private Text login_TextPassword;
	private Label lblEyeball;
	Button login_ButtonLogin;
	Button login_ButtonLogout;
	Button login_ButtonCreatePrimary;
	Label login_LabelCreatePrimaryAccount;
	Button login_ButtonSetDatabaseServer;
	/**
	 * The view buttons are static so the static setBusy can reach them without an instance;
	 * createContents must have assigned them before setBusy is called.
	 */
	static Button btnSystemConfigure;
	static Button btnSequences;
	static Button btnRun;
	static Button btnReports;
	static Button btnTools;
	static Button btnAdmin;
	/**
	 * Checked by the close listener, the logout button and every view button; while true, none of
	 * them changes the window.
	 */
	static boolean busy_working_flag=false;
	/**
	 * The highlighted view button and the composite it opened; both are null when no view is
	 * shown, and they are always set and cleared together.
	 */
	Button active_button;
	Composite active_view;


	/**
	 * Disables all six view buttons when setting is true; when false, it re-enables only those the
	 * logged-in user's permissions allow, with the same rules logUserIn uses, so a button without
	 * permission stays disabled.
	 */
	public static void setBusy(boolean setting)
	{
		Display display=Display.getCurrent();
		// Display.getCurrent returns null off the UI thread, so a worker thread falls back to the
		// default display.
		if (display==null) display=Display.getDefault();

		// The flag is written before the widgets change, so handlers see the busy state even while
		// the syncExec is still pending.
		busy_working_flag=setting;
		if (setting==true)
		{
			// syncExec runs the widget changes on the UI thread and waits for them, which lets
			// worker threads call this method.
			display.syncExec(new Runnable() {
				public void run() {
					btnSystemConfigure.setEnabled(false);
					btnSequences.setEnabled(false);
					btnRun.setEnabled(false);
					btnReports.setEnabled(false);
					btnTools.setEnabled(false);
					btnAdmin.setEnabled(false);
				}
			});
		}
		else
		{
			display.syncExec(new Runnable() {
				public void run() {
					if (UserSettings.permissions.create_edit_configuration
							|| UserSettings.permissions.select_configuration)
						btnSystemConfigure.setEnabled(true);
					if (UserSettings.permissions.create_edit_sequences) btnSequences.setEnabled(true);
					if (UserSettings.permissions.run_test) btnRun.setEnabled(true);
					if (UserSettings.permissions.view_reports) btnReports.setEnabled(true);
					if (UserSettings.permissions.send_file_to_tester
							|| UserSettings.permissions.save_sequence_in_tester
							|| UserSettings.permissions.run_the_command_response_tool) btnTools.setEnabled(true);
					if (UserSettings.permissions.allow_admin) btnAdmin.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Places a new view in the content area: y 195 sits just under the separator at y 189, and x
	 * 20 to 1020 lines up with the logo's left edge and the Admin button's right edge (870 + 150).
	 */
	private void fixView(Composite c)
	{
		c.setBackground(SWTResourceManager.getColor(255, 255, 255));
		c.setBounds(20, 195, 1000, 500);
		// layout(true, true) recomputes all descendants, since the view's size changed after it
		// built its children.
		c.layout(true, true);
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The default locale is printed before it is forced to US further down.
		System.out.println(Locale.getDefault());

		System.out.println("Working Directory = " + System.getProperty("user.dir"));

		// The user-settings steps run first; the window position that createContents reads comes
		// from UserSettings.
		UserSettings.init();
		UserSettings.loadHostname();
		UserSettings.loadOsUserSettings();

		Locale.setDefault(Locale.US);
		Registration.init();
		BusySpinner.init();
		// Registration, the busy spinner and the native libraries are all set up before any widget
		// exists.
		InterfaceFactory.loadDlls();   

		try {
			QtInsite window = new QtInsite();
			window.open();
		} catch (Exception e) {
			System.out.println("Main exception");
			e.printStackTrace();
			// Builds a text block of the exception plus one tab-indented line per stack frame, the
			// same content printStackTrace writes to the console.
			StackTraceElement[] s = e.getStackTrace();
			String es = "Main exception\n"+e.toString()+"\n";
			for (StackTraceElement i : s)
			{
				es = es + "\t";
				es = es + i.toString();
				es = es + "\n";
			}
			try {
				String filename = "c:/temp/qtilog.txt";
				// The second argument opens the log in append mode, so each failure is added after
				// earlier ones; an IOException while writing is ignored.
				FileWriter fw = new FileWriter(filename,true);
				fw.write(es);
				fw.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shl_qtinsite.open();
		shl_qtinsite.layout();
		// Standard SWT event loop: it dispatches events until the shell is disposed, sleeping
		// whenever the queue is empty, so open returns only after the window closes.
		while (!shl_qtinsite.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void logUserIn()
	{
		String name = login_TextUserName.getText();
		String pw = login_TextPassword.getText();
		// If either field is empty the method does nothing and shows no message.
		if (!name.isEmpty() && !pw.isEmpty())
		{
			// A result of 0 logs the user in, 1 shows a database error, and any other value shows
			// Access Denied.
			int s = UserSettings.loadUserAppSettings(name,pw);
			if (s == 0) {
				int rs = Registration.status();
				// Only one registration dialog can appear per login: status 2 gives the warning,
				// status 3 the error, each only while its show flag is still true.
				if (rs == 2 && UserSettings.show_registration_warning) {
					MessageBox rwd = new MessageBox(shl_qtinsite,SWT.ICON_WARNING | SWT.YES | SWT.NO);
					rwd.setText("Information");
					rwd.setMessage("Using a temporary operating key.\n\nClick on Yes to continue seeing this message.");
					int r = rwd.open();
					// Answering No clears the flag, so the dialog is not shown on later logins
					// while the settings keep that value.
					if (r==SWT.NO) {
						UserSettings.show_registration_warning = false;
					}
				} else if (rs == 3 && UserSettings.show_registration_error) {
					MessageBox red = new MessageBox(shl_qtinsite,SWT.ICON_ERROR | SWT.YES | SWT.NO);
					red.setText("Error");
					red.setMessage("Registration has expired.\n\nClick on Yes to continue seeing this message.");
					int r = red.open();
					if (r==SWT.NO) {
						UserSettings.show_registration_error = false;
					}
				}
				// Clears the credentials and hides every login control so that only Logout remains
				// in the login area.
				login_TextUserName.setText("");
				login_TextPassword.setText("");
				login_LabelUserName.setVisible(false);
				login_LabelPassword.setVisible(false);
				login_TextUserName.setVisible(false);
				login_TextPassword.setVisible(false);
				lblEyeball.setVisible(false);
				// Restores the masking bullet, since the eyeball label may have switched the
				// password field to plain text.
				login_TextPassword.setEchoChar('\u25CF');
				login_ButtonLogin.setVisible(false);
				login_ButtonSetDatabaseServer.setVisible(false);
				login_ButtonLogout.setVisible(true);
				// Only enables buttons; it never disables them, because startup and logout leave
				// all six disabled.
				if (UserSettings.permissions.create_edit_configuration
						|| UserSettings.permissions.select_configuration)
					btnSystemConfigure.setEnabled(true);
				if (UserSettings.permissions.create_edit_sequences) btnSequences.setEnabled(true);
				if (UserSettings.permissions.run_test) btnRun.setEnabled(true);
				if (UserSettings.permissions.view_reports) btnReports.setEnabled(true);

				if (UserSettings.permissions.send_file_to_tester
						|| UserSettings.permissions.save_sequence_in_tester
						|| UserSettings.permissions.run_the_command_response_tool) btnTools.setEnabled(true);
				if (UserSettings.permissions.allow_admin) btnAdmin.setEnabled(true);
			}
			else if (s == 1) {
				MessageBox ed = new MessageBox(shl_qtinsite,SWT.ICON_ERROR | SWT.OK);
				ed.setText("Error");
				ed.setMessage("Cannot open database (error 1)");
				ed.open();
			} else {
				MessageBox ed = new MessageBox(shl_qtinsite,SWT.ICON_ERROR | SWT.OK);
				ed.setText("Error");
				ed.setMessage("Access Denied");
				ed.open();
			}

		}
	}

	private void createPrimaryAccount()
	{
		String name = login_TextUserName.getText();
		String pw = login_TextPassword.getText();
		// If either validator rejects the input, this method does nothing further.
		if (AdminEditUser.validateUserNameChoice(name) &&
				AdminEditUser.validatePasswordChoice(pw)) {
			AnySql sql = new AnySql(UserSettings.sql_hostname);

			// Name and password are passed as bound parameters for the two placeholders; the level
			// is fixed to Admin and the default configuration and sequence are empty.
			int r = sql.execute("insert into users (name,password,level,default_config,default_sequence) values (?,?,'Admin','','')",
					name, pw);

			// Any non-zero result from execute counts as a failure.
			if (r != 0) {
				MessageBox ed = new MessageBox(shl_qtinsite,SWT.ICON_ERROR | SWT.OK);
				ed.setText("Error");
				ed.setMessage("Cannot create primary user.");
				ed.open();
			}
			else {
				// The Login button shares the Create Account button's bounds, so this swaps one
				// for the other; the fields keep their text, so Login can be clicked straight
				// away.
				login_ButtonLogin.setVisible(true);
				login_ButtonCreatePrimary.setVisible(false);
				login_LabelCreatePrimaryAccount.setVisible(false);
			}
		}
	}

	/**
	 * Resets the window after the database server changes: all view buttons are disabled and the
	 * primary-account check is repeated on the new server.
	 */
	private void dbRefactor() {
		btnSystemConfigure.setEnabled(false);
		btnSequences.setEnabled(false);
		btnRun.setEnabled(false);
		btnReports.setEnabled(false);
		btnTools.setEnabled(false);
		btnAdmin.setEnabled(false);

		// Unlike the startup check, each branch sets the visibility of every login control,
		// because the window may be in any of the three earlier states.
		int pas = UserSettings.checkPrimaryAccount();
		if (pas==1) {
			MessageBox ed = new MessageBox(shl_qtinsite,SWT.ICON_ERROR | SWT.OK);
			ed.setText("Error");
			ed.setMessage("Cannot open database (error 2)");
			ed.open();
			// The database cannot be opened, so all login controls are hidden and only the Set
			// Database Server button stays as a way to choose another server.
			login_ButtonLogin.setVisible(false);
			login_ButtonCreatePrimary.setVisible(false);
			login_LabelCreatePrimaryAccount.setVisible(false);
			login_LabelUserName.setVisible(false);
			login_LabelPassword.setVisible(false);
			login_TextUserName.setVisible(false);
			login_TextPassword.setVisible(false);
			lblEyeball.setVisible(false);
		} else if (pas==2) {
			// Result 2 shows the primary-account form: label, fields and Create Account, with
			// Login hidden.
			login_ButtonLogin.setVisible(false);
			login_ButtonCreatePrimary.setVisible(true);
			login_LabelCreatePrimaryAccount.setVisible(true);
			login_LabelUserName.setVisible(true);
			login_LabelPassword.setVisible(true);
			login_TextUserName.setVisible(true);
			login_TextPassword.setVisible(true);
			login_TextPassword.setEchoChar('\u25CF');
			lblEyeball.setVisible(true);
		} else {
			// Any other result shows the normal login form.
			login_ButtonLogin.setVisible(true);
			login_ButtonCreatePrimary.setVisible(false);
			login_LabelCreatePrimaryAccount.setVisible(false);
			login_LabelUserName.setVisible(true);
			login_LabelPassword.setVisible(true);
			login_TextUserName.setVisible(true);
			login_TextPassword.setVisible(true);
			lblEyeball.setVisible(true);
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// The style has no SWT.RESIZE, so the user cannot resize the window; this fits the fixed
		// pixel bounds used for every widget.
		shl_qtinsite = new Shell(SWT.CLOSE | SWT.MIN | SWT.TITLE);
		shl_qtinsite.setMinimumSize(new Point(200, 39));
		shl_qtinsite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		// INHERIT_FORCE makes every child draw on the shell's white background.
		shl_qtinsite.setBackgroundMode(SWT.INHERIT_FORCE);
		shl_qtinsite.setSize(1058, 737);
		// The window reopens where it was last closed, because the close listener stores its
		// location.
		shl_qtinsite.setLocation(UserSettings.app_x_position,UserSettings.app_y_position);
		shl_qtinsite.setText("Acme QT Insite");
		shl_qtinsite.setImage(SWTResourceManager.getImage("VitrekQtInsite.ico"));
		shl_qtinsite.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// While busy, doit = false cancels the close; otherwise the position and the
				// settings are saved before the shell closes.
				if (busy_working_flag==true) {
					event.doit = false;
				} else {
					UserSettings.app_x_position = shl_qtinsite.getLocation().x;
					UserSettings.app_y_position = shl_qtinsite.getLocation().y;
					UserSettings.saveUserAppSettings();
					UserSettings.saveOsUserSettings();
				}
			}
		});
		// disable the ESC key
		shl_qtinsite.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				// Setting doit to false cancels the traversal, so Escape does nothing in this
				// window.
				if (event.character == SWT.ESC) { 
					System.out.println("escape key");
					event.doit = false;
				}
			}
		});

		Label vitrek_logo = new Label(shl_qtinsite, SWT.NONE);
		vitrek_logo.setImage(SWTResourceManager.getImage("images/vitrek_logo.png"));
		vitrek_logo.setBounds(20, 20, 280, 84);

		Label lbl_product_image = new Label(shl_qtinsite, SWT.NONE);
		lbl_product_image.setImage(SWTResourceManager.getImage("images/main_banner_instruments.png"));
		lbl_product_image.setBounds(780, 20, 240, 84);

		Label application_title = new Label(shl_qtinsite, SWT.NONE);
		application_title.setAlignment(SWT.CENTER);
		application_title.setForeground(SWTResourceManager.getColor(0, 121, 193));
		application_title.setBackground(SWTResourceManager.getColor(255, 255, 255));
		application_title.setFont(SWTResourceManager.getFont("Segoe UI", 26, SWT.NORMAL));
		application_title.setDragDetect(false);
		application_title.setBounds(387, 0, 267, 45);
		application_title.setText("QT Insite");

		Label app_version = new Label(shl_qtinsite, SWT.NONE);
		app_version.setBackground(SWTResourceManager.getColor(255, 255, 255));
		app_version.setBounds(20, 0, 55, 21);
		app_version.setText("v"+Version.QtInsiteVersion);

		login_LabelUserName = new Label(shl_qtinsite, SWT.NONE);
		login_LabelUserName.setBounds(334, 331, 75, 29);
		login_LabelUserName.setText("User Name:");

		login_LabelPassword = new Label(shl_qtinsite, SWT.NONE);
		login_LabelPassword.setBounds(334, 390, 75, 15);
		login_LabelPassword.setText("Password");

		login_TextUserName = new Text(shl_qtinsite, SWT.BORDER);
		login_TextUserName.setBounds(426, 331, 178, 21);

		login_TextPassword = new Text(shl_qtinsite, SWT.PASSWORD | SWT.BORDER);
		login_TextPassword.setBounds(426, 390, 178, 21);

		lblEyeball = new Label(shl_qtinsite, SWT.NONE);
		lblEyeball.setImage(SWTResourceManager.getImage("images/eyeball32x20.png"));
		lblEyeball.setBounds(639, 390, 32, 20);
		// Pressing the eyeball sets the echo character to 0, which shows the password as plain
		// text; it stays visible until logUserIn or dbRefactor restores the bullet.
		lblEyeball.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				login_TextPassword.setEchoChar((char)0);
			}
		});

		login_ButtonLogin = new Button(shl_qtinsite, SWT.NONE);
		login_ButtonLogin.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		login_ButtonLogin.setBounds(426, 443, 178, 35);
		login_ButtonLogin.setText("Login");
		login_ButtonLogin.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				logUserIn();
			}
		});

		login_ButtonCreatePrimary = new Button(shl_qtinsite, SWT.NONE);
		login_ButtonCreatePrimary.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		// Same bounds as the Login button; the two are never meant to be visible together.
		login_ButtonCreatePrimary.setBounds(426, 443, 178, 35);
		login_ButtonCreatePrimary.setText("Create Account");
		login_ButtonCreatePrimary.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				createPrimaryAccount();
			}
		});

		login_ButtonSetDatabaseServer = new Button(shl_qtinsite, SWT.WRAP);
		login_ButtonSetDatabaseServer.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		login_ButtonSetDatabaseServer.setBounds(10, 644, 102, 45);
		login_ButtonSetDatabaseServer.setText("Set Database\r\nServer");
		// With database type 1 this button starts hidden; the logout handler shows it again only
		// for type 2.
		if (AnySql.dbType()==1) 
			login_ButtonSetDatabaseServer.setVisible(false);
		login_ButtonSetDatabaseServer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				LoginPreferences dialog = new LoginPreferences(shl_qtinsite, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
				// Only when the dialog returns SWT.OK is the new hostname stored, saved and
				// checked by dbRefactor; Cancel just closes the dialog.
				if (dialog.open()==SWT.OK) {
					UserSettings.sql_hostname=dialog.getHostname();
					UserSettings.saveHostname();
					dialog.close();
					dbRefactor();
				} else {
					dialog.close();
				}
			}
		});

		login_ButtonLogout = new Button(shl_qtinsite, SWT.NONE);
		login_ButtonLogout.setBounds(483, 54, 75, 29);
		login_ButtonLogout.setText("Logout");
		login_ButtonLogout.setVisible(false);
		login_ButtonLogout.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) return;		// as the view buttons: the running view stays
				if (active_button!=null) {
					active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
					active_button = null;
				}
				// Disposing the current view and clearing the highlight leaves the content area
				// empty before the login form comes back.
				if (active_view!=null) {
					active_view.dispose();
					active_view = null;
				}
				// Settings are saved here as well as on close, so the outgoing user's settings are
				// written before someone else logs in.
				UserSettings.saveUserAppSettings();
				btnSystemConfigure.setEnabled(false);
				btnSequences.setEnabled(false);
				btnRun.setEnabled(false);
				btnReports.setEnabled(false);
				btnTools.setEnabled(false);
				btnAdmin.setEnabled(false);
				login_ButtonLogout.setVisible(false);
				login_LabelUserName.setVisible(true);
				login_LabelPassword.setVisible(true);
				login_TextUserName.setVisible(true);
				login_TextPassword.setVisible(true);
				lblEyeball.setVisible(true);
				login_ButtonLogin.setVisible(true);
				if (AnySql.dbType()==2) 
					login_ButtonSetDatabaseServer.setVisible(true);
				// Focus goes to the user-name field so the next user can type at once.
				login_TextUserName.setFocus();
			}
		});

		btnSystemConfigure = new Button(shl_qtinsite, SWT.WRAP);
		btnSystemConfigure.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		btnSystemConfigure.setText("System\nConfiguration");
		btnSystemConfigure.setAlignment(SWT.RIGHT);
		btnSystemConfigure.setImage(SWTResourceManager.getImage("images/button_configuration.png"));
		btnSystemConfigure.setBounds(20, 110, 150, 73);
		// Switching views follows one order: reset the old button's color to black, dispose the
		// old view, then highlight this button blue and build a new view. Clicking the active
		// button again also rebuilds its view from scratch.
		btnSystemConfigure.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) {
					e.doit = false;
				} else {
					if (active_button!=null) {
						active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
						active_button = null;
					}
					if (active_view!=null) {
						active_view.dispose();
						active_view = null;
					}
					active_button = btnSystemConfigure;
					btnSystemConfigure.setForeground(SWTResourceManager.getColor(0, 121, 193));
					active_view = new MainConfigurationView(shl_qtinsite, SWT.NONE); 
					fixView(active_view);
				}
			}
		});
		// All six view buttons start disabled; only logUserIn or setBusy(false) enables them.
		btnSystemConfigure.setEnabled(false);

		btnSequences = new Button(shl_qtinsite, SWT.NONE);
		btnSequences.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		btnSequences.setEnabled(false);
		btnSequences.setText("Sequences");
		btnSequences.setImage(SWTResourceManager.getImage("images/button_sequences.png"));
		btnSequences.setBounds(190, 110, 150, 73);
		btnSequences.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) {
					e.doit = false;
				} else {
					if (active_button!=null) {
						active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
						active_button = null;
					}
					if (active_view!=null) {
						active_view.dispose();
						active_view = null;
					}
					active_button = btnSequences;
					btnSequences.setForeground(SWTResourceManager.getColor(0, 121, 193));
					// Each view is created with the shell as parent and then sized by fixView;
					// without fixView it would have no bounds.
					active_view = new MainSequencesView(shl_qtinsite, SWT.NONE); 
					fixView(active_view);
				}
			}
		});

		btnRun = new Button(shl_qtinsite, SWT.NONE);
		btnRun.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		btnRun.setEnabled(false);
		btnRun.setText("Run");
		btnRun.setImage(SWTResourceManager.getImage("images/button_run.png"));
		btnRun.setBounds(360, 110, 150, 73);
		btnRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) {
					e.doit = false;
				} else {
					if (active_button!=null) {
						active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
						active_button = null;
					}
					if (active_view!=null) {
						active_view.dispose();
						active_view = null;
					}
					active_button = btnRun;
					btnRun.setForeground(SWTResourceManager.getColor(0, 121, 193));
					// The run view is discarded like the others when another button is chosen,
					// unless the busy flag blocks the switch.
					active_view = new MainRunView(shl_qtinsite, SWT.NONE); 
					fixView(active_view);
				}
			}
		});

		btnReports = new Button(shl_qtinsite, SWT.NONE);
		btnReports.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		btnReports.setEnabled(false);
		btnReports.setText("Reports");
		btnReports.setImage(SWTResourceManager.getImage("images/button_reports.png"));
		btnReports.setBounds(530, 110, 150, 73);
		btnReports.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) {
					e.doit = false;
				} else {
					if (active_button!=null) {
						active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
						active_button = null;
					}
					if (active_view!=null) {
						active_view.dispose();
						active_view = null;
					}
					active_button = btnReports;
					btnReports.setForeground(SWTResourceManager.getColor(0, 121, 193));
					active_view = new MainReportsView(shl_qtinsite, SWT.NONE); 
					fixView(active_view);
				}
			}
		});

		btnTools = new Button(shl_qtinsite, SWT.NONE);
		btnTools.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		btnTools.setEnabled(false);
		btnTools.setText("Tools");
		btnTools.setImage(SWTResourceManager.getImage("images/button_tools.png"));
		btnTools.setBounds(700, 110, 150, 73);
		btnTools.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) {
					e.doit = false;
				} else {
					if (active_button!=null) {
						active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
						active_button = null;
					}
					if (active_view!=null) {
						active_view.dispose();
						active_view = null;
					}
					active_button = btnTools;
					btnTools.setForeground(SWTResourceManager.getColor(0, 121, 193));
					active_view = new MainToolsView(shl_qtinsite, SWT.NONE); 
					fixView(active_view);
				}
			}
		});

		btnAdmin = new Button(shl_qtinsite, SWT.NONE);
		btnAdmin.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		btnAdmin.setEnabled(false);
		btnAdmin.setText("Admin");
		btnAdmin.setImage(SWTResourceManager.getImage("images/button_admin.png"));
		btnAdmin.setBounds(870, 110, 150, 73);
		btnAdmin.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (busy_working_flag==true) {
					e.doit = false;
				} else {
					if (active_button!=null) {
						active_button.setForeground(SWTResourceManager.getColor(0, 0, 0));
						active_button = null;
					}
					if (active_view!=null) {
						active_view.dispose();
						active_view = null;
					}
					active_button = btnAdmin;
					btnAdmin.setForeground(SWTResourceManager.getColor(0, 121, 193));
					active_view = new MainAdminView(shl_qtinsite, SWT.NONE); 
					fixView(active_view);
				}
			}
		});

		Label button_underline = new Label(shl_qtinsite, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The separator at y 189 divides the buttons (y 110 to 183) from the content area that
		// starts at y 195.
		button_underline.setBounds(10, 189, 1023, 2);

		login_LabelCreatePrimaryAccount = new Label(shl_qtinsite, SWT.NONE);
		login_LabelCreatePrimaryAccount.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		login_LabelCreatePrimaryAccount.setBounds(266, 209, 510, 94);
		login_LabelCreatePrimaryAccount.setText("You must create the primary user account. This account will\r\nhave full administration privileges and cannot be changed.\r\nPasswords are case sensitive. Remember these credentials.");



		// The startup check builds on the default visibility: every widget is visible when created
		// except Logout.
		int pas = UserSettings.checkPrimaryAccount();
		// On a database error every login control is hidden; the Set Database Server button stays
		// visible unless database type 1 already hid it.
		if (pas==1) {
			MessageBox ed = new MessageBox(shl_qtinsite,SWT.ICON_ERROR | SWT.OK);
			ed.setText("Error");
			ed.setMessage("Cannot open database (error 3)");
			ed.open();
			login_ButtonLogin.setVisible(false);
			login_ButtonCreatePrimary.setVisible(false);
			login_LabelCreatePrimaryAccount.setVisible(false);
			login_LabelUserName.setVisible(false);
			login_LabelPassword.setVisible(false);
			login_TextUserName.setVisible(false);
			login_TextPassword.setVisible(false);
			lblEyeball.setVisible(false);
		} else if (pas==2) {
			// Result 2 only needs Login hidden, since the primary-account label and button are
			// already visible.
			login_ButtonLogin.setVisible(false);
		} else {
			login_ButtonCreatePrimary.setVisible(false);
			login_LabelCreatePrimaryAccount.setVisible(false);
			// Only this branch adds the Enter-key handler to the password field.
			login_TextPassword.addListener(SWT.KeyUp, new Listener() {
				public void handleEvent(Event e) {  
					e.doit = false;
					// stateMask is added to keyCode, so k equals SWT.CR (13) only for a plain
					// Enter; Shift+Enter, for example, gives SWT.SHIFT + 13 and does not log in.
					int k = e.stateMask + e.keyCode;
					if (k==SWT.CR) { // enter key pressed
						logUserIn();
					}
				}
			});
		}
	}
}
