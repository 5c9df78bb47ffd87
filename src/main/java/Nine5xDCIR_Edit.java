/*
 * A four-column editor for a DCIR step, built by reflection. Each helper looks up a named field on
 * the step or on its arc settings object, creates a widget that shows the field's current value,
 * and records a Bind. fetch() later goes through the binds in creation order and writes each
 * widget's value back into the same field on the same object. editor() stores the new editor in
 * step.edit_widgets, and the static fetch() reads back only when Utils.alive accepts that stored
 * widget. Combo positions are converted to stored values through each Bind's values array.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The DCIR step editor of both series. Their step classes share the settings fields' names, so
 * the editor reads and writes them by name.
 */
public class Nine5xDCIR_Edit extends Composite {
	/** A widget and the field it shows: the object holding it, the field, and for a combo each item's value. */
	private record Bind(Control control, Object owner, Field field, Object[] values) {}

	/**
	 * Binds are kept in creation order, which is also the order fetch() writes the fields.
	 */
	private final ArrayList<Bind> binds = new ArrayList<>();
	Text txtName, txtVoltage, txtRamp, txtDwell, txtDelay, txtBreakdown, txtLow, txtHigh, txtMinLoad, txtArcLimit, txtArcPeriod;
	Combo cmbRampUnits, cmbEndOn, cmbDischarge, cmbCheck, cmbGrounding;
	Button btnUserTerminated, btnNoHigh, btnMinLoad, btnArc, btnContinue;

	public static Composite editor(Composite parent, TesterSettings tester, TestStep step) {
		// The editor is kept on the step so that the static fetch can find it; a later call
		// replaces it.
		step.edit_widgets = new Nine5xDCIR_Edit(parent, step);
		return step.edit_widgets;
	}

	public static void fetch(TestStep step) {
		if (Utils.alive(step.edit_widgets)) ((Nine5xDCIR_Edit) step.edit_widgets).fetch();
	}

	Nine5xDCIR_Edit(Composite parent, TestStep step) {
		super(parent, SWT.NONE);
		setBackground(SWTResourceManager.getColor(192, 192, 192));
		setForeground(SWTResourceManager.getColor(0, 0, 0));
		// INHERIT_DEFAULT makes children that have no background of their own show this grey.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		// A labelled widget takes two cells, so each row holds two settings. A check box takes one
		// cell, and a text field with a null label fills the cell next to it.
		GridLayout layout = new GridLayout(4, false);
		layout.verticalSpacing = 3;
		setLayout(layout);
		// The arc settings object is read once, and its fields are bound with it as the owner, so
		// edits are written into that object itself.
		Object arc = get(step, field(step, "arc_settings"));
		txtName = text("Name:", step, "name");
		txtVoltage = text("Test voltage (V):", step, "test_voltage");
		txtRamp = text("Ramp:", step, "ramp_setting");
		// Item i stands for values[i], so "s" stores 1 and "V/s" stores 2. If the current value is
		// in neither position, indexOf returns -1, nothing is selected, and fetch() leaves the
		// field unchanged.
		cmbRampUnits = combo("Ramp units:", step, "ramp_units", new String[] {"s", "V/s"}, 1, 2);
		txtDwell = text("Dwell (s):", step, "dwell_time");
		txtDelay = text("Pre-check delay (s):", step, "pre_check_delay");
		cmbEndOn = combo("End on:", step, "end_on", new String[] {"Pass", "Fail", "Time", "Steady"}, 0, 1, 2, 3);
		cmbDischarge = combo("Discharge:", step, "discharge_ramp_type", new String[] {"None", "Fast", "Ramp"}, 0, 1, 2);
		txtBreakdown = text("Breakdown limit (A):", step, "breakdown_limit");
		cmbCheck = combo("Check:", step, "leakage_check", new String[] {"Ohms", "Amps"}, hipot_check_t.check_DC_Z, hipot_check_t.check_DC_A);
		txtLow = text("Low limit:", step, "minimum_leakage_limit");
		txtHigh = text("High limit:", step, "maximum_leakage_limit");
		btnMinLoad = check("Use minimum load (A):", step, "use_min_load");
		txtMinLoad = text(null, step, "minimum_load");
		// The item order differs from the value order here: Isolated stores 2 and Grounded stores
		// 1.
		cmbGrounding = combo("Grounding:", step, "grounding", new String[] {"Isolated", "Grounded"}, 2, 1);
		btnArc = check("Arc detection (mA):", arc, "enabled");
		txtArcLimit = text(null, arc, "arc_detection_limit");
		txtArcPeriod = text("Arc period (us):", arc, "arc_detection_period");
		btnUserTerminated = check("User terminated", step, "user_terminated");
		btnNoHigh = check("No high limit", step, "no_maximum_limit");
		btnContinue = check("Continue on failure", step, "continue_on_failure");
		// The font is set after all children exist, so every label, text field, combo and check
		// box gets it.
		Font font = SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL);
		for (Control c : getChildren()) c.setFont(font);
	}

	@Override
	protected void checkSubclass() {
	}

	/** Reads every widget back into its field; an unreadable number keeps the old value. */
	void fetch() {
		for (Bind b : binds) {
			Object v;
			if (b.control instanceof Button btn) v = btn.getSelection();
			else if (b.control instanceof Combo cmb) {
				// A combo with no selection is skipped, so its field keeps its old value.
				if (cmb.getSelectionIndex() < 0) continue;
				v = b.values[cmb.getSelectionIndex()];
			} else {
				String s = ((Text) b.control).getText();
				try {
					// Only int and double fields are parsed; text for any other field type is
					// stored as typed. For example, "12.5" in an int field throws
					// NumberFormatException, and the old value is kept.
					v = b.field.getType() == int.class ? Integer.valueOf(s.trim())
							: b.field.getType() == double.class ? Double.valueOf(s.trim()) : s;
				} catch (NumberFormatException e) {
					continue;
				}
			}
			try {
				// For arc settings, owner is the arc object rather than the step.
				b.field.set(b.owner, v);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A label (none when null) and a text field showing the field's value. */
	private Text text(String label, Object owner, String name) {
		if (label != null) new Label(this, SWT.NONE).setText(label);
		Field f = field(owner, name);
		Text t = new Text(this, SWT.BORDER);
		// A number is shown in its Java string form, so a double of 1500 appears as "1500.0".
		t.setText(String.valueOf(get(owner, f)));
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		binds.add(new Bind(t, owner, f, null));
		return t;
	}

	/** A label and a read-only combo; item i stands for values[i]. */
	private Combo combo(String label, Object owner, String name, String[] items, Object... values) {
		new Label(this, SWT.NONE).setText(label);
		Field f = field(owner, name);
		Combo c = new Combo(this, SWT.READ_ONLY);
		c.setItems(items);
		// indexOf compares the boxed field value with each values entry using equals.
		c.select(Arrays.asList(values).indexOf(get(owner, f)));
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		binds.add(new Bind(c, owner, f, values));
		return c;
	}

	/** A check box in one cell. */
	private Button check(String label, Object owner, String name) {
		Field f = field(owner, name);
		Button b = new Button(this, SWT.CHECK);
		b.setText(label);
		// The cast requires the named field to hold a boolean.
		b.setSelection((Boolean) get(owner, f));
		b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		binds.add(new Bind(b, owner, f, null));
		return b;
	}

	/** The field of that name in the owner's class or a superclass (name and continue_on_failure are TestStep's). */
	private static Field field(Object owner, String name) {
		// The search starts at the owner's own class, so a field in a subclass hides a field of
		// the same name further up.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		throw new IllegalArgumentException(name);
	}

	private static Object get(Object owner, Field f) {
		try {
			return f.get(owner);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
