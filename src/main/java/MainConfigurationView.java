/*
 * Edits SystemConfiguration objects: a table lists the stored names, selecting one loads it into
 * config, and show() copies it into the widgets. Widgets are read back into config only by fetch()
 * or fetchSwitch(), which run before saving and before the switch spinners change what is shown,
 * so unsaved edits otherwise live only in the widgets. Two IoFields groups edit the tester link
 * and one switch's link at a time, the one at shown_switch. Buttons are enabled by the user's
 * permissions, and Select stores the chosen name in UserSettings.configuration_name.
 */
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/** System Configuration screen: the stored configurations on the left, the one being edited on the right. */
public class MainConfigurationView extends Composite {
	SystemConfiguration config;
	/**
	 * Names in table order, so a table index picks its name here.
	 */
	String[] names;
	int shown_switch;		// index of the switch whose link the switch fields show
	Table table;
	Button btnNew, btnSave, btnSaveAs, btnDelete, btnSelect;
	Label lblSelected;
	Combo comboSeries;
	IoFields testerIo, switchIo;
	Button btnUseSwitches, btnComputer, btnTester;
	Spinner spinnerCount, spinnerSwitch;
	Text textModel;
	Composite switchPanel;

	/** Radio buttons for the four links, each with its settings fields on the same row. */
	class IoFields {
		Composite c;
		Button[] radios = new Button[4];	// in the order of physical_interface_t
		Combo port, baud, usb;
		Text address;
		Spinner gpibController, gpibAddress;

		IoFields(Composite parent, int x, int y) {
			c = new Composite(parent, SWT.NONE);
			c.setBackgroundMode(SWT.INHERIT_FORCE);
			c.setBounds(x, y, 440, 120);
			String[] labels = {"RS232", "Ethernet", "USB", "GPIB"};
			for (int i = 0; i < 4; i++) {
				radios[i] = new Button(c, SWT.RADIO);
				radios[i].setText(labels[i]);
				radios[i].setBounds(0, i * 30 + 3, 85, 22);
				radios[i].addListener(SWT.Selection, e -> update());
			}
			// GPIB can be picked only when the native library was loaded.
			radios[3].setEnabled(InterfaceFactory.haveGpib());
			// DROP_DOWN lets a port that is not in the detected list be typed in.
			port = new Combo(c, SWT.DROP_DOWN);
			port.setItems(InterfaceFactory.getRs232PortList());
			port.setBounds(90, 0, 130, 28);
			baud = new Combo(c, SWT.READ_ONLY);
			baud.setItems("9600", "19200", "57600", "115200");
			baud.setBounds(230, 0, 100, 28);
			address = new Text(c, SWT.BORDER);
			address.setBounds(90, 31, 150, 26);
			usb = new Combo(c, SWT.DROP_DOWN);
			usb.setItems(InterfaceFactory.getUsbDeviceList());
			usb.setBounds(90, 60, 240, 28);
			label(c, "Controller", 90, 95, 70);
			gpibController = new Spinner(c, SWT.BORDER);
			// Arguments are selection, minimum, maximum, digits, increment and page increment:
			// controllers 0 to 7 here, addresses 1 to 32 below.
			gpibController.setValues(0, 0, 7, 0, 1, 1);
			gpibController.setBounds(160, 90, 100, 28);
			label(c, "Address", 270, 95, 60);
			gpibAddress = new Spinner(c, SWT.BORDER);
			gpibAddress.setValues(1, 1, 32, 0, 1, 1);
			gpibAddress.setBounds(330, 90, 100, 28);
		}

		void show(InterfaceFactory.physical_interface_t type, String[] s) {
			for (int i = 0; i < 4; i++) radios[i].setSelection(i == type.ordinal());
			// Every field is reset to its default first, so values from a link shown earlier do
			// not linger in the fields of other types.
			port.setText(port.getItemCount() > 0 ? port.getItem(0) : "");
			baud.setText("115200");
			address.setText("");
			usb.setText(usb.getItemCount() > 0 ? usb.getItem(0) : "");
			gpibController.setSelection(0);
			gpibAddress.setSelection(1);
			switch (type) {
			// at falls back to the default when the settings array is null, too short or holds an
			// empty string; for RS232 the default port is the first one detected.
			case physical_rs232: port.setText(at(s, 0, port.getText())); baud.setText(at(s, 1, "115200")); break;
			case physical_ethernet: address.setText(at(s, 0, "")); break;
			case physical_usb: usb.setText(at(s, 0, usb.getText())); break;
			case physical_gpib:
				gpibController.setSelection(Integer.parseInt(at(s, 0, "0")));
				gpibAddress.setSelection(Integer.parseInt(at(s, 1, "1")));
				break;
			}
			update();
		}

		/** Only the chosen link's fields can be edited. */
		void update() {
			port.setEnabled(radios[0].getSelection());
			baud.setEnabled(radios[0].getSelection());
			address.setEnabled(radios[1].getSelection());
			usb.setEnabled(radios[2].getSelection());
			gpibController.setEnabled(radios[3].getSelection());
			gpibAddress.setEnabled(radios[3].getSelection());
		}

		InterfaceFactory.physical_interface_t type() {
			for (int i = 0; i < 4; i++)
				if (radios[i].getSelection()) return InterfaceFactory.physical_interface_t.values()[i];
			// With no radio selected, Ethernet is reported.
			return InterfaceFactory.physical_interface_t.physical_ethernet;
		}

		String[] settings() {
			switch (type()) {
			case physical_rs232: return new String[] {port.getText(), baud.getText()};
			case physical_usb: return new String[] {usb.getText()};
			case physical_gpib: return new String[] {"" + gpibController.getSelection(), "" + gpibAddress.getSelection()};
			default: return new String[] {address.getText().trim()};
			}
		}
	}

	/**
	 * Example: at({"COM1"}, 1, "115200") gives "115200", since index 1 is past the end.
	 */
	static String at(String[] s, int i, String def) {
		return s != null && i < s.length && !s[i].isEmpty() ? s[i] : def;
	}

	public MainConfigurationView(Composite parent, int style) {
		super(parent, style);
		// Without create/edit permission, the list's edit buttons and the whole editing group are
		// disabled.
		boolean edit = UserSettings.permissions.create_edit_configuration;

		Group groupList = Utils.group(this, "Configurations", 10, 0, 300, 463);
		table = new Table(groupList, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setBounds(10, 35, 280, 320);
		table.addListener(SWT.Selection, e -> {
			if (table.getSelectionIndex() < 0) return;
			// Loading replaces config and show() overwrites the fields, so unsaved edits are
			// dropped.
			config = SystemConfiguration.load(names[table.getSelectionIndex()]);
			show();
		});
		btnNew = button(groupList, "New", 10, 365, edit);
		btnNew.addListener(SWT.Selection, e -> {
			config = new SystemConfiguration();
			table.deselectAll();
			show();
		});
		btnSave = button(groupList, "Save", 80, 365, edit);
		btnSave.addListener(SWT.Selection, e -> {
			fetch();
			// A configuration never saved has an empty loaded_name and goes through Save As to get
			// one.
			if (config.loaded_name.isEmpty()) saveAs();
			else if (config.save() != 0) Utils.message(getShell(), SWT.ICON_ERROR, "Error", "Cannot save.");
		});
		btnSaveAs = button(groupList, "Save As", 150, 365, edit);
		btnSaveAs.addListener(SWT.Selection, e -> {
			fetch();
			saveAs();
		});
		btnDelete = button(groupList, "Delete", 220, 365, edit);
		btnDelete.addListener(SWT.Selection, e -> {
			if (config.loaded_name.isEmpty()) return;
			config.delete();
			if (config.loaded_name.equals(UserSettings.configuration_name)) UserSettings.configuration_name = "";
			reloadList("");
			// After a delete, the first stored configuration is shown, or a new one when none
			// remain.
			config = names.length > 0 ? SystemConfiguration.load(names[0]) : new SystemConfiguration();
			table.setSelection(names.length > 0 ? 0 : -1);
			show();
			showSelected();
		});
		btnSelect = button(groupList, "Select", 10, 405, UserSettings.permissions.select_configuration);
		btnSelect.addListener(SWT.Selection, e -> {
			// Select needs a chosen row; it changes only which name is selected, not the
			// configuration being edited.
			if (table.getSelectionIndex() < 0) return;
			UserSettings.configuration_name = names[table.getSelectionIndex()];
			showSelected();
		});
		lblSelected = new Label(groupList, SWT.NONE);
		lblSelected.setBounds(80, 410, 210, 20);

		Group groupEdit = Utils.group(this, "System Configuration", 320, 0, 670, 463);
		groupEdit.setEnabled(edit);
		label(groupEdit, "Series", 20, 40, 125);
		comboSeries = new Combo(groupEdit, SWT.READ_ONLY);
		comboSeries.setItems("95x", "V10x");
		comboSeries.setBounds(150, 35, 100, 28);
		label(groupEdit, "Tester interface", 20, 75, 125);
		testerIo = new IoFields(groupEdit, 150, 70);

		btnUseSwitches = new Button(groupEdit, SWT.CHECK);
		btnUseSwitches.setText("Use switches");
		btnUseSwitches.setBounds(20, 200, 150, 22);
		btnUseSwitches.addListener(SWT.Selection, e -> updateSwitchFields());
		label(groupEdit, "Switch count", 20, 235, 125);
		spinnerCount = new Spinner(groupEdit, SWT.BORDER);
		spinnerCount.setValues(1, 1, 16, 0, 1, 1);
		spinnerCount.setBounds(150, 230, 100, 28);
		spinnerCount.addListener(SWT.Selection, e -> {
			// The shown switch's fields are saved first, new slots get default SwitchSettings, and
			// when the shown switch was cut off the last remaining one is shown. Example: showing
			// switch 5 of 5 and lowering the count to 3 sets shown_switch to 2.
			fetchSwitch();
			resizeSwitches(spinnerCount.getSelection());
			// Switch numbers run from 1 to the array length.
			spinnerSwitch.setMaximum(config.switches.length);
			if (shown_switch >= config.switches.length) {
				shown_switch = config.switches.length - 1;
				switchIo.show(config.switches[shown_switch].pc_interface, config.switches[shown_switch].isettings);
			}
		});
		label(groupEdit, "Controlled by", 280, 235, 100);
		btnComputer = new Button(groupEdit, SWT.RADIO);
		btnComputer.setText("Computer");
		btnComputer.setBounds(380, 233, 100, 22);
		btnComputer.addListener(SWT.Selection, e -> updateSwitchFields());
		btnTester = new Button(groupEdit, SWT.RADIO);
		btnTester.setText("Tester");
		btnTester.setBounds(490, 233, 100, 22);
		label(groupEdit, "Switch model", 20, 270, 125);
		textModel = new Text(groupEdit, SWT.BORDER);
		textModel.setBounds(150, 265, 150, 26);

		// Each switch's link, shown only when the computer drives the switches.
		switchPanel = new Composite(groupEdit, SWT.NONE);
		switchPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		switchPanel.setBounds(20, 305, 640, 125);
		label(switchPanel, "Switch #", 0, 5, 60);
		spinnerSwitch = new Spinner(switchPanel, SWT.BORDER);
		spinnerSwitch.setValues(1, 1, 1, 0, 1, 1);
		spinnerSwitch.setBounds(0, 25, 100, 28);
		spinnerSwitch.addListener(SWT.Selection, e -> {
			// The old switch's fields are stored before shown_switch moves, else its edits would
			// be lost.
			fetchSwitch();
			// The spinner counts from 1, the array from 0.
			shown_switch = spinnerSwitch.getSelection() - 1;
			switchIo.show(config.switches[shown_switch].pc_interface, config.switches[shown_switch].isettings);
		});
		switchIo = new IoFields(switchPanel, 130, 0);

		// The configuration shown first: the selected one, else the first stored, else a new one.
		reloadList("");
		String name = UserSettings.configuration_name.isEmpty() ? (names.length > 0 ? names[0] : "") : UserSettings.configuration_name;
		config = name.isEmpty() ? new SystemConfiguration() : SystemConfiguration.load(name);
		// indexOf gives -1 for a new configuration, so no row is selected.
		table.setSelection(Utils.indexOf(names, config.loaded_name));
		show();
		showSelected();
	}

	Button button(Composite parent, String text, int x, int y, boolean enabled) {
		Button b = new Button(parent, SWT.NONE);
		b.setText(text);
		b.setBounds(x, y, 65, 30);
		b.setEnabled(enabled);
		return b;
	}

	void label(Composite parent, String text, int x, int y, int w) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(text);
		l.setBounds(x, y, w, 20);
	}

	void showSelected() {
		lblSelected.setText("Selected: " + (UserSettings.configuration_name.isEmpty() ? "(none)" : UserSettings.configuration_name));
	}

	void reloadList(String select) {
		names = SystemConfiguration.getNames();
		table.removeAll();
		for (String n : names) new TableItem(table, SWT.NONE).setText(n);
		// An index of -1 leaves no row selected.
		table.setSelection(Utils.indexOf(names, select));
	}

	/** Puts the configuration into the fields. */
	void show() {
		comboSeries.setText(config.series);
		testerIo.show(config.pc_interface, config.interface_settings);
		btnUseSwitches.setSelection(config.use_switches);
		// The count spinner shows at least 1, even when switches are off and num_switches is 0.
		spinnerCount.setSelection(Math.max(1, config.num_switches));
		btnComputer.setSelection(config.switch_control == switch_control_t.switch_control_computer);
		btnTester.setSelection(config.switch_control != switch_control_t.switch_control_computer);
		// One model is shown for all switches, taken from the first; fetch writes it back to every
		// switch.
		textModel.setText(config.switches[0].model);
		shown_switch = 0;
		spinnerSwitch.setMaximum(config.switches.length);
		spinnerSwitch.setSelection(1);
		switchIo.show(config.switches[0].pc_interface, config.switches[0].isettings);
		updateSwitchFields();
	}

	void updateSwitchFields() {
		boolean use = btnUseSwitches.getSelection();
		spinnerCount.setEnabled(use);
		btnComputer.setEnabled(use);
		btnTester.setEnabled(use);
		textModel.setEnabled(use);
		switchPanel.setVisible(use && btnComputer.getSelection());
	}

	void fetchSwitch() {
		config.switches[shown_switch].pc_interface = switchIo.type();
		config.switches[shown_switch].isettings = switchIo.settings();
	}

	void resizeSwitches(int n) {
		int old = config.switches.length;
		// copyOf truncates, or pads with null; the padded slots get new SwitchSettings so none
		// stays null.
		config.switches = Arrays.copyOf(config.switches, n);
		for (int i = old; i < n; i++) config.switches[i] = new SwitchSettings();
	}

	/** Reads the fields into the configuration; unused switches are stored as none, tester-controlled. */
	void fetch() {
		config.series = comboSeries.getText();
		config.pc_interface = testerIo.type();
		config.interface_settings = testerIo.settings();
		// Stores the shown switch before the array is resized below.
		fetchSwitch();
		config.use_switches = btnUseSwitches.getSelection();
		config.num_switches = config.use_switches ? spinnerCount.getSelection() : 0;
		config.switch_control = config.use_switches && btnComputer.getSelection()
				? switch_control_t.switch_control_computer : switch_control_t.switch_control_tester;
		// Example: with switches off, num_switches is 0 yet the array keeps one entry, so show()
		// can still read switches[0].
		resizeSwitches(Math.max(1, config.num_switches));
		for (SwitchSettings s : config.switches) s.model = textModel.getText().trim();
	}

	/** Asks for a new name and stores the configuration under it. */
	void saveAs() {
		ConfigurationPromptName dialog = new ConfigurationPromptName(getShell());
		if (dialog.open() == SWT.OK) {
			String name = dialog.getName();
			// getName() is already trimmed, so blank input counts as empty; names are checked
			// against the list loaded last.
			if (name.isEmpty()) Utils.message(getShell(), SWT.ICON_WARNING, "Information", "Cannot have a configuration without a name.");
			else if (Utils.indexOf(names, name) != -1) Utils.message(getShell(), SWT.ICON_WARNING, "Information", "The configuration name already exists.");
			else if (config.saveAs(name) != 0) Utils.message(getShell(), SWT.ICON_ERROR, "Error", "Cannot save.");
			else reloadList(name);
		}
		// Disposes the prompt's shell, which open() only hid.
		dialog.close();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
