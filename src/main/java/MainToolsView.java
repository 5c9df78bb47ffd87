/*
 * Builds an SWT panel with three instrument tools: sending a chosen file, saving the selected test
 * sequence in the instrument, and a live command/response console. The file and sequence tools
 * connect through the saved system configuration. Each send runs on a new worker thread that opens
 * its own Interface and reports progress back through display.asyncExec, and every queued update
 * checks isDisposed first. The console uses the interface picked with the radio buttons instead,
 * and Connect stores that open link in comm_io. For byte-stream links a reader thread appends
 * incoming text until Disconnect or disposal sets com_worker_state to 2 and joins the thread
 * before the link is closed.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A Composite whose fields are mostly widgets created once in the constructor and then shown,
 * hidden or enabled by the listeners.
 */
public class MainToolsView extends Composite {
	Display display;
	private Spinner spinner_sequence_number;
	private Text save_sequence_test_name;
	/**
	 * Set once in the constructor from the RS232 port list. It decides whether RS232 or Ethernet
	 * starts selected, and whether RS232 is re-enabled after Disconnect.
	 */
	private Boolean have_serial_ports;
	/**
	 * Written only by the constructor defaults and the radio-button listeners, and read by Connect
	 * and Disconnect to pick the arguments and the controls to show again.
	 */
	private InterfaceFactory.physical_interface_t interface_type;
	private Button btnRS232;
	private Button btnEthernet;
	private Button btnUsb;
	private Button btnGpib;
	private Combo combo_com_ports;
	private Combo combo_baud_rate;
	private Text ip_address;
	private Combo combo_usb_devices;
	private Label usb_status_label;
	private Label lblGpibController;
	private Label lblGpibAddress;
	private Spinner spinnerGpibController;
	private Spinner spinnerGpibAddress;
	private Button btnConnect;
	private Button btnSendCommand;
	private Button btnSaveResponseText;
	private Label label_interface_error;
	private Text command_text;
	private Text response_text;
	SystemConfiguration system_configuration;
	/**
	 * Filled only when the configured series is not empty; otherwise it keeps its default.
	 */
	private String[] sequence_names;
	String loaded_name = "";		// none loaded
	/**
	 * Replaced whenever a sequence is loaded: at start-up, on a combo selection, or when Send
	 * finds typed text that differs from loaded_name. Worker threads read it while they run.
	 */
	TestSequence sequence;
	/**
	 * The console's open link: non-null only between a successful Connect and Disconnect or
	 * disposal, which is what the dispose listener tests.
	 */
	Interface comm_io;
	/**
	 * Reader thread for byte-stream links; created on each Connect and joined on Disconnect or
	 * disposal.
	 */
	Thread com_worker;
	/**
	 * Handshake with the reader thread: 1 keeps it reading, 2 asks it to stop, and it writes 3 as
	 * it exits. It is volatile so the reader sees the UI thread's write of 2 without extra
	 * locking.
	 */
	volatile int com_worker_state = 0;
	private Label lblIconSaveOk;
	private Label lblIconSaveError;
	private Label lblSaveErrorText;
	private ProgressBar progressBarSendFile;
	private ProgressBar progressBarSendSequence;
	/**
	 * Holds the most recently started file or sequence worker; each send replaces it with a new
	 * thread.
	 */
	Thread comm_worker;

	/**
	 * Shows progress in quarters: 25 once the file is read, 50 when the instrument answers the
	 * first identity query, 75 after the raw write, and 100 after the second reply. A failure
	 * stops the bar at the stage reached, in the error state, or paused if the file could not be
	 * read.
	 */
	private void handleSendFile(String path) {
		progressBarSendFile.setVisible(true);
		progressBarSendFile.setState(SWT.NORMAL);;
		
		byte[] f_data = null;
		try {
			// Reads the whole file into memory; any exception, such as a missing file, leaves
			// f_data null and is handled by the check below.
			f_data = Files.readAllBytes(Paths.get(path));
		}
		catch (Exception e) {
			
		}
		
		// No worker is started for an unreadable file; the paused bar at 25 is the only feedback.
		if (f_data == null) {
			progressBarSendFile.setSelection(25);
			progressBarSendFile.setState(SWT.PAUSED);
			return;
		}
		else {
			progressBarSendFile.setSelection(25);
		}

		// A final copy, because the anonymous thread below can only capture effectively final
		// locals.
		final byte [] to_write = f_data;
		comm_worker = new Thread() {
			// The connection is built from the saved system configuration, not from the
			// Command/Response Tool's interface controls, and is the thread's own, so the tool's
			// link in the view's comm_io is left alone.
			Interface comm_io = InterfaceFactory.getIo(system_configuration.pc_interface);

			public void run() {
				
			// open returns 0 on success; every other value takes the outer else branch.
			if (comm_io.open(system_configuration.interface_settings) == 0) {
				comm_io.sendCommand("*idn?");	
				// A short wait confirms an instrument answers before the file is written. A null
				// reply means no answer within the timeout.
				String resp = comm_io.getResponse(100);
				if (resp != null) {
					// Worker threads must not touch SWT widgets directly, so each progress change
					// is queued to the UI thread.
					display.asyncExec(new Runnable() {
						public void run() {
						if (isDisposed()) return;		// the view was left while the worker ran
						progressBarSendFile.setSelection(50);
						}
					});
				
					// The file bytes go out unchanged as one block, with no command framing.
					comm_io.write(to_write, to_write.length);
				
					display.asyncExec(new Runnable() {
						public void run() {
						if (isDisposed()) return;
						progressBarSendFile.setSelection(75);
						}
					});				
					
					comm_io.sendCommand("*idn?");
					// The wait here is 100 times the first one, so the instrument has time to take
					// in the file before answering. A reply fills the bar normally; none fills it
					// in the error state.
					resp = comm_io.getResponse(10000);
					
					if (resp != null) {
						display.asyncExec(new Runnable() {
							public void run() {
							if (isDisposed()) return;
							progressBarSendFile.setSelection(100);
							}
						});						
					}
					else {
						display.asyncExec(new Runnable() {
							public void run() {
							if (isDisposed()) return;
							progressBarSendFile.setState(SWT.ERROR);
							progressBarSendFile.setSelection(100);
							}
						});							
					}
					
					// The worker's link is closed on every path, including when open failed.
					comm_io.close();
					comm_io = null;
				}
				else {
					comm_io.close();
					comm_io = null;
					
					display.asyncExec(new Runnable() {
						public void run() {
						if (isDisposed()) return;
						progressBarSendFile.setSelection(50);
						// The instrument gave no identity reply, so nothing was written and the
						// bar stops at 50 in error.
						progressBarSendFile.setState(SWT.ERROR);
						}
					});					
				}
			}
			else {
				comm_io.close();
				comm_io = null;
				
				display.asyncExec(new Runnable() {
					public void run() {
					if (isDisposed()) return;
					// Opening the saved interface failed, so the bar stays at the file-read stage
					// of 25, in error.
					progressBarSendFile.setSelection(25);
					progressBarSendFile.setState(SWT.ERROR);
					}
				});						
			}						
			}
		};
		comm_worker.start();
	}
	
	/**
	 * Clears any earlier result, then runs four checks in order: configuration loaded, switch
	 * control compatible, sequence present, at least one step. Each failed check shows its message
	 * with the error icon and returns before any thread starts. On success a worker configures the
	 * tester and switches, clears the stored sequence, sends every step, and saves the result
	 * under the chosen name and store number.
	 */
	private void handleSendSequence() {
		lblIconSaveOk.setVisible(false);
		lblIconSaveError.setVisible(false);
		lblSaveErrorText.setVisible(false);
		progressBarSendSequence.setVisible(false);
		
		if (system_configuration.loaded_name.isEmpty()) {
			lblSaveErrorText.setText("The system has not been configured");
			lblSaveErrorText.setVisible(true);
			lblIconSaveError.setVisible(true);

			return;
		}
		
		if (system_configuration.use_switches) {
			// Only the switch_control_computer mode is rejected, and only when switches are in
			// use; every other mode passes.
			if (system_configuration.switch_control == switch_control_t.switch_control_computer) {
				lblSaveErrorText.setText("The switch interface is incompatible");
				lblSaveErrorText.setVisible(true);
				lblIconSaveError.setVisible(true);

				return;
			}
		}
			
		if (sequence == null) {
			lblSaveErrorText.setText("No sequence is available");
			lblSaveErrorText.setVisible(true);
			lblIconSaveError.setVisible(true);
			return;
		}
			
		if (sequence.num_steps == 0) {
			lblSaveErrorText.setText("The sequence has no steps");
			lblSaveErrorText.setVisible(true);
			lblIconSaveError.setVisible(true);
			return;
		}
			
		progressBarSendSequence.setVisible(true);
		progressBarSendSequence.setState(SWT.NORMAL);;
		// One slot is reserved before the steps and one for the save. For 3 steps the maximum is
		// 5: the bar shows 1 at start, 1, 2 and 3 as each step begins, then 5 after the save.
		progressBarSendSequence.setMaximum(sequence.num_steps + 2);
		progressBarSendSequence.setSelection(1);
		
		// The name and store number are read here on the UI thread, because SWT widgets cannot be
		// read from the worker thread.
		final String tn = save_sequence_test_name.getText();
		final String sn = spinner_sequence_number.getText();
		comm_worker = new Thread() {
			// The thread's own link, so the Command/Response Tool's link is left alone.
			Interface comm_io = InterfaceFactory.getIo(system_configuration.pc_interface);

			public void run() {
				if (comm_io.open(system_configuration.interface_settings) == 0) {
					comm_io.sendCommand("*idn?");	// query the instrument identity
					String idn = comm_io.getResponse(100);
					if (idn != null) {
						// Configuration commands come before the clear and the steps. Each command
						// string is also printed to standard output as a trace.
						String cmd = sequence.tester_settings.configurationCommands();
						System.out.println(cmd);
						comm_io.sendCommand(cmd);	// configure the tester
						String swcmd = sequence.tester.configureSwitches(system_configuration);				
						// An empty switch command means there is nothing to configure, so nothing
						// is sent.
						if (swcmd.isEmpty() == false) {
							System.out.println(swcmd);
							comm_io.sendCommand(swcmd);		// configure the switches
						}						
						
						cmd = sequence.tester.clearSequence();
						System.out.println(cmd);
						comm_io.sendCommand(cmd);		// clear the sequence on the instrument

						int step_err = 0;
						int step_num;
						// Stops at the first step that returns a non-zero error. step_num then
						// still holds that step's index for the message below.
						for (step_num = 0; step_num < sequence.num_steps; step_num++) {
							// A final copy per step for the queued update. Step index 0 shows 1 on
							// the bar.
							final int p = step_num + 1;
							display.asyncExec(new Runnable() {
								public void run() {
								if (isDisposed()) return;		// the view was left while the worker ran
								progressBarSendSequence.setSelection(p);
								}
							});
							
							// Each step is sent over the worker's own link; sendStep returns 0 for
							// success.
							step_err = sequence.sendStep(comm_io, step_num);
							if (step_err != 0) break;
						}
						
						if (step_err == 0) {
							// The save command is sent only when every step succeeded. It uses the
							// test name and store number read before the thread started.
							cmd = sequence.tester.saveSequence(tn, sn);
							System.out.println(cmd);
							comm_io.sendCommand(cmd);		// save the sequence
							
							final int pf = sequence.num_steps + 2;
							display.asyncExec(new Runnable() {
								public void run() {
								if (isDisposed()) return;
								progressBarSendSequence.setSelection(pf);
								lblIconSaveOk.setVisible(true);
								}
							});								
						}
						else {
							// Reports the step as 1-based: a failure at step_num 2 reads "Error on
							// step #3", followed by the tester's text for the error code.
							final String err = "Error on step #" + (step_num + 1) + ":" + sequence.tester.strerror(step_err);
							display.asyncExec(new Runnable() {
								public void run() {
								if (isDisposed()) return;
								progressBarSendSequence.setState(SWT.ERROR);
								lblSaveErrorText.setText(err);
								lblSaveErrorText.setVisible(true);
								lblIconSaveError.setVisible(true);
								}
							});								
						}
						
						comm_io.close();
						comm_io = null;
					}
					else {
						comm_io.close();
						comm_io = null;
						display.asyncExec(new Runnable() {
							public void run() {
								if (isDisposed()) return;
								// The failure paths reset the maximum to 100, so 33 shows a bar a
								// third full in error, whatever the step count.
								progressBarSendSequence.setMaximum(100);
								progressBarSendSequence.setSelection(33);
								progressBarSendSequence.setState(SWT.ERROR);
								lblSaveErrorText.setText("No instrument");
								lblSaveErrorText.setVisible(true);
								lblIconSaveError.setVisible(true);
							}
						});								
					}
				}
				else {
					comm_io.close();
					comm_io = null;
					
					display.asyncExec(new Runnable() {
						public void run() {
							if (isDisposed()) return;
							progressBarSendSequence.setMaximum(100);
							progressBarSendSequence.setSelection(33);
							progressBarSendSequence.setState(SWT.ERROR);
							lblSaveErrorText.setText("Cannot connect");
							lblSaveErrorText.setVisible(true);
							lblIconSaveError.setVisible(true);
						}
					});						
				}
			}
		};

		comm_worker.start();
	}
	
	/**
	 * Create the composite.
	 */
	public MainToolsView(Composite parent, int style) {
		super(parent, style);
		display = parent.getDisplay();

		// handle the RS232 ports
		String [] sports = InterfaceFactory.getRs232PortList();
		// A null list and an empty list are both treated as having no serial ports.
		if (sports != null && sports.length > 0) {
			have_serial_ports = true;
		}
		else {
			have_serial_ports = false;
		}
		
		Group grpSendFileToTester = new Group(this, SWT.NONE);
		grpSendFileToTester.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpSendFileToTester.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpSendFileToTester.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpSendFileToTester.setText("Send File to the Instrument");
		grpSendFileToTester.setBounds(10, 0, 388, 162);
		
		Button btnBrowseAndSend = new Button(grpSendFileToTester, SWT.NONE);
		btnBrowseAndSend.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		btnBrowseAndSend.setBounds(121, 92, 143, 31);
		btnBrowseAndSend.setText("Browse and Send");
		btnBrowseAndSend.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				progressBarSendFile.setVisible(false);
				
				FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
		        dialog.setFilterExtensions(new String[] {"*.txt", "*.*"});
		        String file_path = dialog.open();
		        
		        if (file_path != null) {
		        	handleSendFile(file_path);
		        }
			}
		});

		Label lblSendFileHints = new Label(grpSendFileToTester, SWT.NONE);
		lblSendFileHints.setBounds(10, 37, 368, 55);
		lblSendFileHints.setText("Send a file to the instrument. The contents must comply with the\r\ncommand interface documentation or be a firmware update image.\r\nThe present system settings configure the communications channel.");
		
		progressBarSendFile = new ProgressBar(grpSendFileToTester, SWT.NONE);
		progressBarSendFile.setBounds(10, 129, 368, 19);
		progressBarSendFile.setVisible(false);

		// Disabling the group also disables every control inside it, so a user without the
		// permission cannot send files.
		if (UserSettings.permissions.send_file_to_tester == false) {
			grpSendFileToTester.setEnabled(false);
		}

		// Configuration choice: the name in the user settings if set, else the first saved
		// configuration, else a new blank SystemConfiguration.
		if (UserSettings.configuration_name.isEmpty() == false) {
			system_configuration = SystemConfiguration.load(UserSettings.configuration_name);
		}
		else {
			String [] config_names = SystemConfiguration.getNames();
			if (config_names.length > 0) {
				system_configuration = SystemConfiguration.load(config_names[0]);
			}
			else {
				system_configuration = new SystemConfiguration();
			}
		}

		if (system_configuration.series.isEmpty() == false) {
			// Only sequences of the configured series are offered in the combo.
			sequence_names = TestSequence.getNames(system_configuration.series);
		}

		Group grpSaveSequenceInTester = new Group(this, SWT.NONE);
		grpSaveSequenceInTester.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpSaveSequenceInTester.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpSaveSequenceInTester.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpSaveSequenceInTester.setText("Save Sequence in the Instrument");
		grpSaveSequenceInTester.setBounds(10, 168, 388, 295);
		
		Label lblSaveSequenceHints = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblSaveSequenceHints.setBounds(10, 33, 368, 54);
		lblSaveSequenceHints.setText("The active test sequence is sent to the tester and saved in the selected\r\nslot. The test can have an optional name. The present system settings\r\nconfigure the communications channel and switch matrix.");
		
		Label lblStore = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblStore.setBounds(20, 131, 49, 22);
		lblStore.setText("Store #:");
		
		spinner_sequence_number = new Spinner(grpSaveSequenceInTester, SWT.BORDER);
		spinner_sequence_number.setMinimum(1);
		spinner_sequence_number.setBounds(71, 128, 49, 22);
		
		Label lblName = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblName.setBounds(126, 128, 42, 22);
		lblName.setText("Name:");
		
		save_sequence_test_name = new Text(grpSaveSequenceInTester, SWT.BORDER);
		save_sequence_test_name.setBounds(168, 128, 198, 22);
		
		Label lblChooseSequence = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblChooseSequence.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblChooseSequence.setBounds(49, 94, 75, 22);
		lblChooseSequence.setText("Sequence:");
				
		// The combo is editable, so a name can be typed without raising a selection event; the
		// Send listener handles that case.
		Combo comboSequenceChoice = new Combo(grpSaveSequenceInTester, SWT.NONE);
		comboSequenceChoice.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		comboSequenceChoice.setBounds(148, 93, 190, 28);
		comboSequenceChoice.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// A selection loads the sequence at once and records its name, so a later Send
				// finds no difference and sends it as loaded.
				loaded_name = comboSequenceChoice.getText();
				sequence = TestSequence.load(comboSequenceChoice.getText());
			}
		});
		comboSequenceChoice.setItems(sequence_names);
		
		// Initial sequence: the user's saved test name if set, else the first listed name. With
		// neither, sequence stays null and Send reports "No sequence is available".
		if (UserSettings.test_name.isEmpty() == false) {
			comboSequenceChoice.setText(UserSettings.test_name);
			loaded_name = UserSettings.test_name;
			sequence = TestSequence.load(UserSettings.test_name);
		}
		else {
			if (sequence_names.length > 0) {
				comboSequenceChoice.setText(sequence_names[0]);
				loaded_name = sequence_names[0];
				sequence = TestSequence.load(loaded_name);
			}
		}
		
		Button btnSendSequence = new Button(grpSaveSequenceInTester, SWT.NONE);
		btnSendSequence.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		btnSendSequence.setBounds(148, 156, 91, 31);
		btnSendSequence.setText("Send");
		btnSendSequence.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Different text from loaded_name means the user typed a name. It is checked
				// against the configured series before loading.
				String choice = comboSequenceChoice.getText();
				if (loaded_name.equals(choice) == false) {
					System.out.println("typed different");
					if (TestSequence.valid(choice, system_configuration.series) == true) {
						// loaded_name is not updated here, so a later Send with the same typed
						// text validates and loads it again.
						sequence = TestSequence.load(choice);
						handleSendSequence();
					}
					else {
						lblSaveErrorText.setText("The typed sequence does not exist");
						lblSaveErrorText.setVisible(true);
						lblIconSaveError.setVisible(true);
					}
				}
				else {
					handleSendSequence();
				}
			}
		});
		
		progressBarSendSequence = new ProgressBar(grpSaveSequenceInTester, SWT.NONE);
		progressBarSendSequence.setBounds(10, 197, 368, 19);
		progressBarSendSequence.setMinimum(0);
		progressBarSendSequence.setVisible(false);
		
		// The OK and error icons share the same bounds; handleSendSequence hides both before each
		// attempt, so only one is shown.
		lblIconSaveOk = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblIconSaveOk.setBounds(10, 235, 50, 50);
		lblIconSaveOk.setImage(SWTResourceManager.getImage("images/ok_pass.png"));
		lblIconSaveOk.setVisible(false);
		
		lblIconSaveError = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblIconSaveError.setBounds(10, 235, 50, 50);
		lblIconSaveError.setImage(SWTResourceManager.getImage("images/error_fail.png"));
		lblIconSaveError.setVisible(false);
		
		// Red text shown beside the error icon, set to a specific message before each time it is
		// made visible.
		lblSaveErrorText = new Label(grpSaveSequenceInTester, SWT.NONE);
		lblSaveErrorText.setBounds(71, 246, 307, 22);
		lblSaveErrorText.setForeground(SWTResourceManager.getColor(255, 0, 0));
		lblSaveErrorText.setText("Some Error");
		lblSaveErrorText.setVisible(false);
		
		if (UserSettings.permissions.save_sequence_in_tester == false) {
			grpSaveSequenceInTester.setEnabled(false);
		}
		
		// command/response tool!
		Group grpCommandresponseTool = new Group(this, SWT.NONE);
		grpCommandresponseTool.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpCommandresponseTool.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpCommandresponseTool.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpCommandresponseTool.setText("Command/Response Tool");
		grpCommandresponseTool.setBounds(415, 0, 575, 463);
		
		btnRS232 = new Button(grpCommandresponseTool, SWT.RADIO);
		btnRS232.setBounds(21, 36, 90, 16);
		btnRS232.setText("RS232");
		// SWT sends selection events to the radio button being deselected as well, so each
		// listener acts only when its own button becomes selected. It then shows the settings
		// controls for that interface and hides the others.
		btnRS232.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				if (source.getSelection()) {
					label_interface_error.setVisible(false);
					interface_type = InterfaceFactory.physical_interface_t.physical_rs232;
					combo_com_ports.setVisible(true);
					combo_baud_rate.setVisible(true);
					ip_address.setVisible(false);
					combo_usb_devices.setVisible(false);
					lblGpibController.setVisible(false);
					lblGpibAddress.setVisible(false);
					spinnerGpibController.setVisible(false);
					spinnerGpibAddress.setVisible(false);
					usb_status_label.setVisible(false);
				}
				
			}
		});
		// RS232 is the default when ports exist; otherwise its button is disabled and Ethernet
		// becomes the default below.
		if (have_serial_ports) {
			interface_type = InterfaceFactory.physical_interface_t.physical_rs232;
			btnRS232.setSelection(true);
		}
		else {
			btnRS232.setEnabled(false);
		}
		
		btnEthernet = new Button(grpCommandresponseTool, SWT.RADIO);
		btnEthernet.setBounds(21, 58, 90, 16);
		btnEthernet.setText("Ethernet");
		btnEthernet.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				if (source.getSelection()) {
					label_interface_error.setVisible(false);
					interface_type = InterfaceFactory.physical_interface_t.physical_ethernet;
					combo_com_ports.setVisible(false);
					combo_baud_rate.setVisible(false);
					ip_address.setVisible(true);
					combo_usb_devices.setVisible(false);
					lblGpibController.setVisible(false);
					lblGpibAddress.setVisible(false);
					spinnerGpibController.setVisible(false);
					spinnerGpibAddress.setVisible(false);
					usb_status_label.setVisible(false);
				}
			}
		});
		if (have_serial_ports == false) {
			interface_type = InterfaceFactory.physical_interface_t.physical_ethernet;
			btnEthernet.setSelection(true);
		}
		
		btnUsb = new Button(grpCommandresponseTool, SWT.RADIO);
		btnUsb.setBounds(21, 80, 90, 16);
		btnUsb.setText("USB");
		btnUsb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				if (source.getSelection()) {
					label_interface_error.setVisible(false);
					interface_type = InterfaceFactory.physical_interface_t.physical_usb;
					usb_status_label.setVisible(true);
					combo_com_ports.setVisible(false);
					combo_baud_rate.setVisible(false);
					ip_address.setVisible(false);
					lblGpibController.setVisible(false);
					lblGpibAddress.setVisible(false);
					spinnerGpibController.setVisible(false);
					spinnerGpibAddress.setVisible(false);
					// The USB device list is fetched each time USB is chosen. With no devices the
					// status label reads "None found" instead of showing the combo.
					String [] dlist = InterfaceFactory.getUsbDeviceList();
					
					if (dlist != null && dlist.length > 0) {
						combo_usb_devices.setItems(dlist);
						combo_usb_devices.setText(dlist[0]);;
						combo_usb_devices.setVisible(true);
					}
					else {
						usb_status_label.setText("None found");
						usb_status_label.setVisible(true);
					}
				}
			}
		});
		
		btnGpib = new Button(grpCommandresponseTool, SWT.RADIO);
		btnGpib.setBounds(21, 102, 90, 16);
		btnGpib.setText("GPIB");
		btnGpib.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				if (source.getSelection()) {
					label_interface_error.setVisible(false);
					interface_type = InterfaceFactory.physical_interface_t.physical_gpib;
					combo_com_ports.setVisible(false);
					combo_baud_rate.setVisible(false);
					ip_address.setVisible(false);
					combo_usb_devices.setVisible(false);
					lblGpibController.setVisible(true);
					lblGpibAddress.setVisible(true);
					spinnerGpibController.setVisible(true);
					spinnerGpibAddress.setVisible(true);
					usb_status_label.setVisible(false);
				}
			}
		});
		// Without GPIB support the button stays disabled; Disconnect applies the same test again.
		if (InterfaceFactory.haveGpib() == false) {
			btnGpib.setEnabled(false);
		}
		
		// Read-only, so only a port that was found can be chosen.
		combo_com_ports = new Combo(grpCommandresponseTool, SWT.NONE | SWT.READ_ONLY);
		combo_com_ports.setBounds(117, 36, 91, 23);
		if (have_serial_ports) {
			combo_com_ports.setItems(sports);
			combo_com_ports.setText(sports[0]);
		}
		
		combo_baud_rate = new Combo(grpCommandresponseTool, SWT.NONE);
		// The baud combo is editable, so any typed rate is passed on as text, not only the listed
		// ones.
		combo_baud_rate.setItems(new String[] {"9600", "19200", "57600", "115200"});
		combo_baud_rate.setBounds(220, 34, 91, 23);
		combo_baud_rate.setText("115200");
		
		ip_address = new Text(grpCommandresponseTool, SWT.BORDER);
		ip_address.setVisible(false);
		ip_address.setBounds(117, 58, 91, 21);
		ip_address.setText("192.168.1.100");
		
		combo_usb_devices = new Combo(grpCommandresponseTool, SWT.NONE);
		combo_usb_devices.setVisible(false);
		combo_usb_devices.setBounds(117, 80, 91, 23);
		
		usb_status_label = new Label(grpCommandresponseTool, SWT.NONE);
		usb_status_label.setVisible(false);
		usb_status_label.setBounds(117, 81, 70, 15);
		usb_status_label.setText("Scanning");
		
		lblGpibController = new Label(grpCommandresponseTool, SWT.NONE);
		lblGpibController.setVisible(false);
		lblGpibController.setBounds(117, 102, 59, 15);
		lblGpibController.setText("Controller");
		
		spinnerGpibController = new Spinner(grpCommandresponseTool, SWT.BORDER);
		spinnerGpibController.setVisible(false);
		// The spinners bound the GPIB values: controller 0 to 7, address 1 to 32.
		spinnerGpibController.setMaximum(7);
		spinnerGpibController.setMinimum(0);
		spinnerGpibController.setBounds(180, 100, 47, 22);
		
		lblGpibAddress = new Label(grpCommandresponseTool, SWT.NONE);
		lblGpibAddress.setVisible(false);
		lblGpibAddress.setBounds(238, 102, 47, 15);
		lblGpibAddress.setText("Address");
		
		spinnerGpibAddress = new Spinner(grpCommandresponseTool, SWT.BORDER);
		spinnerGpibAddress.setVisible(false);
		spinnerGpibAddress.setMaximum(32);
		spinnerGpibAddress.setMinimum(1);
		spinnerGpibAddress.setBounds(291, 100, 47, 22);
		
		label_interface_error = new Label(grpCommandresponseTool, SWT.NONE);
		label_interface_error.setForeground(SWTResourceManager.getColor(255, 0, 0));
		label_interface_error.setBounds(102, 130, 261, 16);
		label_interface_error.setText("Some Error");
		label_interface_error.setVisible(false);	
		
		btnConnect = new Button(grpCommandresponseTool, SWT.NONE);
		btnConnect.setFont(SWTResourceManager.getFont("Segoe UI", 18, SWT.NORMAL));
		btnConnect.setBounds(367, 36, 144, 82);
		btnConnect.setText("Connect");
		btnConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The button text is the connection state: "Connect" means disconnected, and it is
				// changed to "Disconnect" only after a successful open.
				if (btnConnect.getText().equals("Connect")) {
					label_interface_error.setVisible(false);
					response_text.setText("");	// clear the response box

					// Two slots: RS232 passes port and baud, GPIB passes controller and address.
					// Ethernet and USB fill only the first, leaving the second null.
					String [] comm_args = new String[2];					
					
					switch (interface_type) {
					case physical_rs232:
						comm_args[0] = combo_com_ports.getText();
						comm_args[1] = combo_baud_rate.getText();
						break;
					case physical_ethernet:
						comm_args[0] = ip_address.getText();
						break;
					case physical_gpib:
						comm_args[0] = spinnerGpibController.getText();
						comm_args[1] = spinnerGpibAddress.getText();
						break;
					case physical_usb:
						comm_args[0] = combo_usb_devices.getText();
						break;
					default:
						break;
					}
					
					// A new Interface is made on every Connect, so the interface type chosen now
					// decides its kind.
					comm_io = InterfaceFactory.getIo(interface_type);
					if (comm_io.open(comm_args) == 0) {
						// While connected, the interface choice is locked and its settings hidden,
						// so the link in use cannot drift from the controls.
						btnRS232.setEnabled(false);
						btnEthernet.setEnabled(false);
						btnUsb.setEnabled(false);
						btnGpib.setEnabled(false);
						combo_com_ports.setVisible(false);
						combo_baud_rate.setVisible(false);
						ip_address.setVisible(false);
						combo_usb_devices.setVisible(false);
						lblGpibController.setVisible(false);
						lblGpibAddress.setVisible(false);
						spinnerGpibController.setVisible(false);
						spinnerGpibAddress.setVisible(false);
						usb_status_label.setVisible(false);
						btnConnect.setText("Disconnect");
						command_text.setEnabled(true);
						response_text.setEnabled(true);
						btnSendCommand.setEnabled(true);
						btnSaveResponseText.setEnabled(true);
						
						// Byte-stream links get a background reader that appends whatever arrives.
						// Other links answer only through getResponse after a query.
						if (comm_io.isByteStream()) {
							com_worker_state = 1;
							com_worker = new Thread() {
								public void run() {
									// Each read fills up to 1024 bytes. Only the bytes actually
									// returned are decoded as UTF-8 and appended on the UI thread.
									byte[] rbuf = new byte[1024];

									while (com_worker_state == 1) {
										int num = comm_io.read(rbuf, rbuf.length);
										if (num > 0) {
											final String s = new String(rbuf, 0, num, StandardCharsets.UTF_8);
											display.asyncExec(new Runnable() {
												public void run() {
												if (isDisposed()) return;		// the view was left while the worker ran
												String p = response_text.getText();
												response_text.setText(p + s);
												}
											});
										}
									}
									
									// Marks the reader as finished after the loop sees a value
									// other than 1.
									com_worker_state = 3;
								}
							};
							
							com_worker.start();
						}
					}
					else {
						comm_io = null;		// nothing for Disconnect or the dispose listener to close
						label_interface_error.setText("Cannot open");
						label_interface_error.setVisible(true);
					}
				}
				else {
					// Setting 2 and joining makes the reader leave its loop before close runs, so
					// read is not called on a closed link. The join blocks the UI thread until the
					// current read returns.
					if (comm_io.isByteStream()) {
						com_worker_state = 2;
						
						try {
							com_worker.join();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					
					comm_io.close();
					comm_io = null;
					label_interface_error.setVisible(false);
					btnConnect.setText("Connect");
					command_text.setEnabled(false);
					btnSendCommand.setEnabled(false);
					btnSaveResponseText.setEnabled(false);
					
					// RS232 and GPIB are re-enabled only when available; Ethernet and USB are
					// always re-enabled.
					btnRS232.setEnabled(have_serial_ports);
					btnEthernet.setEnabled(true);
					btnUsb.setEnabled(true);
					btnGpib.setEnabled(InterfaceFactory.haveGpib());
					
					// Shows again the settings controls of the interface that is still selected.
					// USB's status label stays hidden.
					switch (interface_type) {
					case physical_rs232:
						combo_com_ports.setVisible(true);
						combo_baud_rate.setVisible(true);
						break;
					case physical_ethernet:
						ip_address.setVisible(true);
						break;
					case physical_gpib:
						lblGpibController.setVisible(true);
						lblGpibAddress.setVisible(true);
						spinnerGpibController.setVisible(true);
						spinnerGpibAddress.setVisible(true);
						break;
					case physical_usb:
						combo_usb_devices.setVisible(true);
						break;
					default:
						break;
					}
				}
			}
		});
		
		Label label = new Label(grpCommandresponseTool, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setBounds(10, 145, 555, 9);
		
		command_text = new Text(grpCommandresponseTool, SWT.BORDER);
		command_text.setBackground(SWTResourceManager.getColor(240, 240, 240));
		command_text.setBounds(21, 161, 463, 21);
		// Sends the line on Enter. k adds the modifier mask to the key code, so plain Enter (mask
		// 0) equals '\r', but Shift+Enter adds the Shift mask and does not match.
		command_text.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event e) {

				e.doit = false; // Disable default action
				
				int k = e.stateMask + e.keyCode;
				if (k == '\r') {
					String data = command_text.getText();
					if (!data.isEmpty()) {
						// comm_io is set whenever this runs, because the text box is enabled only
						// while connected.
						int r = comm_io.sendCommand(data);
						if (r != 0) {
							MessageBox ed = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
							ed.setText("Error");
							ed.setMessage("Cannot write.");
							ed.open();
						}
						else {
							// On links that are not byte streams, a reply is read only for
							// commands containing '?', and each reply is appended on its own line.
							// Byte-stream replies arrive through the reader thread instead.
							if ((comm_io.isByteStream() == false) && (data.indexOf('?') != -1)) {
								String resp = comm_io.getResponse(100);
								if (resp != null) {
									String p = response_text.getText();
									response_text.setText(p + resp + "\r\n");
								}
							}
						}
					}
				}
			}
		});
		command_text.setEnabled(false);
		
		btnSendCommand = new Button(grpCommandresponseTool, SWT.NONE);
		btnSendCommand.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		btnSendCommand.setEnabled(false);
		btnSendCommand.setBounds(490, 159, 75, 25);
		btnSendCommand.setText("Send");
		// Does the same as pressing Enter in the command box: the write error box, or a reply read
		// for queries on links that are not byte streams.
		btnSendCommand.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String data = command_text.getText();
				if (!data.isEmpty()) {
					int r = comm_io.sendCommand(data);
					if (r != 0) {
						MessageBox ed = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
						ed.setText("Error");
						ed.setMessage("Cannot write.");
						ed.open();
					}
					else {
						if ((comm_io.isByteStream() == false) && (data.indexOf('?') != -1)) {
							String resp = comm_io.getResponse(100);
							if (resp != null) {
								String p = response_text.getText();
								response_text.setText(p + resp + "\r\n");
							}
						}
					}
				}				
			}
		});
		
		// Read-only, so its text changes only through the appends made by the reader thread and
		// the query handlers.
		response_text = new Text(grpCommandresponseTool, SWT.READ_ONLY | SWT.V_SCROLL);
		response_text.setBackground(SWTResourceManager.getColor(240, 240, 240));
		response_text.setBounds(21, 195, 463, 223);
		response_text.setEnabled(false);
		
		btnSaveResponseText = new Button(grpCommandresponseTool, SWT.WRAP);
		btnSaveResponseText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		        dialog.setFilterExtensions(new String[] {"*.txt", "*.*"});
		        dialog.setFileName("response.txt");
		        dialog.setOverwrite(true);
		        String save_path = dialog.open();
				
		        if (save_path != null) {
		        	// Passing false replaces any existing file; try-with-resources closes the
		        	// writer even when the write fails.
		        	try (FileWriter writer = new FileWriter(save_path, false)) {
						writer.write(response_text.getText());
					} catch (IOException ex) {
						ex.printStackTrace();
						// A failed save is reported both as a stack trace and in a message box.
						Utils.message(parent.getShell(), SWT.ICON_ERROR, "Error", "Cannot save.");
					}
		        }
			}
		});
		btnSaveResponseText.setEnabled(false);
		btnSaveResponseText.setBounds(490, 257, 75, 93);
		btnSaveResponseText.setText("Save\nResponse\nText");

		if (UserSettings.permissions.run_the_command_response_tool == false) {
			grpCommandresponseTool.setEnabled(false);
		}

		// Covers leaving the view while connected: stops the reader in the same order as
		// Disconnect, then closes the link. With no link open there is nothing to do.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				System.out.println("tools disposing");
				if (comm_io != null) {
					if (comm_io.isByteStream()) {
						com_worker_state = 2;
						
						try {
							com_worker.join();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}						
					}
					comm_io.close();
					comm_io = null;
				}
			}
		});
		// Called last, so every group and its children already exist.
		Utils.placeGroupChildren(this);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
