/*
 * Exercises the configuration screen: creating, saving, copying, deleting and selecting stored
 * system configurations, the switch panel, and which buttons each role may use. choose imitates a
 * radio click by first setting the selection across the sibling radios, because a Selection event
 * alone changes no selection. clickAndName arms a timer before the click, because a Save of an
 * unnamed configuration and every Save As open a Name prompt. The callback fills the prompt's text
 * field, child 1, and presses its button, child 2.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.Test;

public class MainConfigurationViewTest extends TestBase {
	MainConfigurationView view;

	MainConfigurationView open() {
		view = new MainConfigurationView(shell, SWT.NONE);
		view.setBounds(20, 195, 1000, 500);
		shell.open();
		pump(100);
		return view;
	}

	static void click(Widget b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Selects one radio of its group, as a click does. */
	static void choose(Button radio) {
		for (Control c : radio.getParent().getChildren())
			if (c instanceof Button b && (b.getStyle() & SWT.RADIO) != 0) b.setSelection(b == radio);
		click(radio);
	}

	/** Clicks the button and answers the name prompt with the name. */
	void clickAndName(Button b, String name) {
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if (s.getText().equals("Name")) {
					Control[] c = s.getChildren();
					((Text) c[1]).setText(name);
					click((Button) c[2]);
				}
		});
		click(b);
		pump(100);
	}

	@Test
	void createsAndSelectsLine1() {
		signIn("eng", "Engineer");
		open();
		// New starts an unnamed configuration, which is why the Save below asks for a name.
		click(view.btnNew);
		view.comboSeries.setText("V10x");
		// radios[1] is the choice stored as physical_ethernet, as the loaded pc_interface shows.
		choose(view.testerIo.radios[1]);
		view.testerIo.address.setText("127.0.0.1");
		clickAndName(view.btnSave, "Line 1");
		click(view.btnSelect);
		SystemConfiguration c = SystemConfiguration.load("Line 1");
		assertEquals("V10x", c.series);
		assertEquals(InterfaceFactory.physical_interface_t.physical_ethernet, c.pc_interface);
		assertEquals("127.0.0.1", c.interface_settings[0]);
		// Switches were never turned on, so use_switches stays false.
		assertFalse(c.use_switches);
		assertEquals("Line 1", UserSettings.configuration_name);
		assertEquals("Selected: Line 1", view.lblSelected.getText());
	}

	@Test
	void savesCopiesAndDeletes() {
		signIn("eng", "Engineer");
		// A is stored before the view opens, so the view loads it, and the plain Save below
		// overwrites it without a name prompt.
		new SystemConfiguration().saveAs("A");
		open();
		view.testerIo.address.setText("10.0.0.7");
		click(view.btnSave);
		assertEquals("10.0.0.7", SystemConfiguration.load("A").interface_settings[0]);
		clickAndName(view.btnSaveAs, "B");
		// Save As stored a copy under B, and A keeps the address saved just before.
		assertArrayEquals(new String[] {"A", "B"}, SystemConfiguration.getNames());
		assertEquals("10.0.0.7", SystemConfiguration.load("B").interface_settings[0]);
		// The table selection moves to the new copy, so Delete removes B.
		assertEquals(1, view.table.getSelectionIndex());
		click(view.btnDelete);
		assertArrayEquals(new String[] {"A"}, SystemConfiguration.getNames());
		// After B is deleted, the view has A loaded again.
		assertEquals("A", view.config.loaded_name);
	}

	@Test
	void storesComputerControlledSwitch() {
		signIn("eng", "Engineer");
		open();
		// setSelection fires no event, so the click follows to let the view react; the spinner is
		// handled the same way.
		view.btnUseSwitches.setSelection(true);
		click(view.btnUseSwitches);
		view.spinnerCount.setSelection(1);
		click(view.spinnerCount);
		// Choosing computer control makes the switch settings panel visible.
		choose(view.btnComputer);
		assertTrue(view.switchPanel.getVisible());
		view.textModel.setText("SW1");
		choose(view.switchIo.radios[1]);
		view.switchIo.address.setText("127.0.0.2");
		clickAndName(view.btnSave, "S");
		SystemConfiguration c = SystemConfiguration.load("S");
		assertTrue(c.use_switches);
		assertEquals(1, c.num_switches);
		assertEquals(switch_control_t.switch_control_computer, c.switch_control);
		assertEquals(1, c.switches.length);
		assertEquals("SW1", c.switches[0].model);
		assertEquals(InterfaceFactory.physical_interface_t.physical_ethernet, c.switches[0].pc_interface);
		assertEquals("127.0.0.2", c.switches[0].isettings[0]);
		// Under computer control configureSwitches gives an empty string. After switching to
		// tester control below, it gives a swcfg command naming SW1.
		assertEquals("", Tester.makeTester(c.series).configureSwitches(c));
		choose(view.btnTester);
		click(view.btnSave);
		c = SystemConfiguration.load("S");
		assertEquals("swcfg,SW1,1", Tester.makeTester(c.series).configureSwitches(c));
	}

	@Test
	void operatorMaySelectOnly() {
		// An operator sees every editing button disabled; only Select stays enabled.
		signIn("op", "Operator");
		open();
		assertFalse(view.btnNew.getEnabled());
		assertFalse(view.btnSave.getEnabled());
		assertFalse(view.btnSaveAs.getEnabled());
		assertFalse(view.btnDelete.getEnabled());
		assertTrue(view.btnSelect.getEnabled());
	}
}
