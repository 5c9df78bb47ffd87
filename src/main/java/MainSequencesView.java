/*
 * Edits test sequences for the loaded system configuration. A left panel lists the stored sequence
 * names with buttons to create, save, delete, print, import and export them, and a four-tab folder
 * (Steps, Instrument, DUT, Reporting) edits the loaded sequence. The constructor loads the
 * configuration first, because sequence names and new sequences depend on its series and switch
 * settings; it then builds the widgets and calls loadSequence to fill the step table and the
 * editors. Edits stay inside the editor widgets until they are fetched into the sequence, either
 * by fetchActiveTabWidgets or when the working step changes. Every save, print, export and tab
 * change therefore fetches first. The fields sequence, working_step, working_index, step_editor
 * and active_tab are shared by all listeners and must be kept in step with one another.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class MainSequencesView extends Composite
{
	Display display;

	String config_name;
	SystemConfiguration system_configuration;

	/**
	 * Parallel to the rows of tableSequenceList, so a selected row index indexes this array
	 * directly. It is refreshed after Save As and Delete so the two stay aligned.
	 */
	private String[] sequence_names;

	Table tableSequenceList;
	Label lblBusyWorking;

	/**
	 * The sequence being edited. It is never null once the constructor's loadSequence call
	 * returns, and every listener relies on that.
	 */
	TestSequence sequence;

	Composite stepsTab;
	Composite instrumentTab;
	Composite dutTab;
	Composite reportingTab;

	private Table tableSteps;
	Composite groupStepSettings;

	/**
	 * The step whose editor is currently shown. It is null only when the sequence has no steps.
	 * Whenever it is non-null, step_editor is its live editor, which is why editors are disposed
	 * only under that condition.
	 */
	TestStep working_step;
	/**
	 * Index of working_step both in the sequence and in tableSteps. Rows are labelled one higher,
	 * so index 2 shows as "#3".
	 */
	int working_index;
	Composite step_editor;
	Composite tester_settings_editor;
	Composite dut_settings_editor;
	Composite report_settings_editor;

	Combo comboStepTypes;

	/**
	 * Tab whose widgets hold the latest edits (0 Steps, 1 Instrument, 2 DUT, 3 Reporting).
	 * fetchActiveTabWidgets reads from this tab, not from the folder's current selection.
	 */
	int active_tab;

	// loadConfiguration()
	//
	// called at startup, it gets the system configuration from persisted storage.
	//
	// please note, it does not load a sequence, it just makes sure we have a valid configuration.

	private void loadConfiguration()
	{
		// Preference order for the configuration: the name saved in UserSettings, then the first
		// stored name, then a blank default.
		if (!UserSettings.configuration_name.isEmpty())
		{
			config_name = UserSettings.configuration_name;
			system_configuration = SystemConfiguration.load(config_name);
		}
		else
		{
			String[] config_names = SystemConfiguration.getNames();
			if (config_names.length > 0)
			{
				config_name = config_names[0];
				system_configuration = SystemConfiguration.load(config_name);
			}
			else
			{
				config_name = "";
				system_configuration = new SystemConfiguration();
			}
		}

		// A blank name gets a fresh configuration and the display name "<default>"; a non-blank
		// name is loaded by name here.
		if (config_name.isEmpty())
		{
			system_configuration = new SystemConfiguration();
			config_name = "<default>";
		}
		else system_configuration = SystemConfiguration.load(config_name);

		// With switches disabled, the count is forced to 0 and the first switch model is blanked.
		// New sequences built from switches[0] and num_switches then carry no switch.
		if (!system_configuration.use_switches)
		{
			system_configuration.num_switches = 0;
			system_configuration.switches[0].model = "";
		}
	}

	// loadSequence()
	//
	// this method does the following:
	//   (1) cleans out any existing step editor, tableSteps, and settings editors.
	//   (2) clears working_step & working_index.
	//   (3) loads the named sequence, or creates a new one if the name is empty or not valid.
	//   (4) loads tableSteps with the list of steps.
	//   (5) resets comboStepTypes with the available step types.
	//   (6) creates the tester, dut, and reporting settings editors.
	//
	// the working_step is the currently live step shown in the step editor. after loading it
	// points to the first step (or null if there are none) and working_index is 0.

	private void loadSequence(String name)
	{
		// step_editor exists only while working_step is non-null, so the guard is on working_step
		// rather than on the editor.
		if (working_step != null) step_editor.dispose();
		working_step = null;
		working_index = 0;
		step_editor = null;
		tableSteps.removeAll();

		if (tester_settings_editor != null) tester_settings_editor.dispose();
		if (dut_settings_editor != null) dut_settings_editor.dispose();
		if (report_settings_editor != null) report_settings_editor.dispose();

		tester_settings_editor = null;
		dut_settings_editor = null;
		report_settings_editor = null;

		if (name.isEmpty())
		{
			sequence = new TestSequence(
					system_configuration.series,
					system_configuration.switches[0].model,
					system_configuration.num_switches);
		}
		else
		{
			// A name that is not valid for the configuration's series falls back to a new, unnamed
			// sequence. UserSettings.test_name is updated only when a load succeeds, so the last
			// good name is remembered.
			if (TestSequence.valid(name, system_configuration.series))
			{
				sequence = TestSequence.load(name, system_configuration);
				UserSettings.test_name = name;
			}
			else
			{
				sequence = new TestSequence(
						system_configuration.series,
						system_configuration.switches[0].model,
						system_configuration.num_switches);
			}
		}

		int sid = 0;
		TestStep step;
		// getStep returns null past the last step, which ends the loop. Rows are numbered from
		// one, so step 0 shows "#1".
		while ((step = sequence.getStep(sid)) != null)
		{
			TableItem n_item = new TableItem(tableSteps, SWT.NONE);
			n_item.setText(new String[] {"#" + (sid + 1), step.getName()});
			sid++;
		}

		// The combo's items are replaced before its text is set to the first step's type, so the
		// type appears among the new items.
		comboStepTypes.setItems(sequence.getStepTypes());
		working_step = sequence.getStep(0);
		if (working_step != null)
		{
			tableSteps.setSelection(0);
			comboStepTypes.setText(working_step.getType());
			step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
			step_editor.setBounds(4, 10, 550, 326);
		}
		else comboStepTypes.setText("");
		// The three settings editors are built whether or not the sequence has steps, so the other
		// tabs are never empty.
		tester_settings_editor = sequence.tester_settings.editor(instrumentTab);
		tester_settings_editor.setBounds(4, 10, 550, 326);
		// The DUT editor is built with the sequence's saved name, which is why Save As and entering
		// the DUT tab rebuild it.
		dut_settings_editor = sequence.dut_settings.editor(dutTab, sequence.loaded_name);
		dut_settings_editor.setBounds(4, 5, 745, 430);
		report_settings_editor = sequence.report_settings.editor(reportingTab);
		report_settings_editor.setBounds(4, 5, 745, 430);
	}

	// fetchActiveTabWidgets ()
	//
	// this method is called before the sequence is saved, printed, exported, or the tab changes.
	//
	// on the steps tab:
	// (1) calls fetch() on the working_step
	// (2) caches the working_step for later writing.
	// (3) resets the tableSteps text to match the step (in case of name change).
	// on the other tabs it fetches the settings into the tester, dut, or reporting settings.

	private void fetchActiveTabWidgets()
	{
		// The tab listener calls this after the folder's selection has already moved. Switching on
		// active_tab makes it read the tab being left.
		switch (active_tab)
		{
		case 0:
			if (working_step != null)
			{
				working_step.fetch();
				// Caching the step and rewriting its row keeps the table label in step with a step
				// name edited in the step editor.
				sequence.cacheStep(working_step);
				TableItem item = tableSteps.getItem(working_index);
				item.setText(new String[] {"#" + (working_index + 1), working_step.getName()});
				System.out.println("tab-step:" + working_step.toString());
				System.out.println("add:" + working_step.addStep(sequence.tester_settings, sequence.tester));
			}
			break;
		case 1:
			sequence.tester_settings.fetch();
			System.out.println("Instrument:" + sequence.tester_settings.toString());
			break;
		case 2:
			sequence.dut_settings.fetch();
			System.out.println("DUT:" + sequence.dut_settings.toString());
			break;
		case 3:
			sequence.report_settings.fetch();
			System.out.println("RPT:" + sequence.report_settings.toString());
			break;
		default:
			break;
		}
	}

	// saveAs()
	//
	// a method that allows us to save a sequence as a new name.

	private String
	saveAs(TestSequence to_save, Shell shell)
	{
		// Returns the new name only when it is non-empty, not already in sequence_names, and
		// to_save.saveAs reports 0. In every other case, including cancel, it returns null after
		// any message is shown.
		String the_name = null;
		ConfigurationPromptName dialog = new ConfigurationPromptName(shell);
		if (dialog.open() == SWT.OK)
		{
			String name = dialog.getName();
			if (!"".equals(name))
			{
				// The duplicate check uses the cached sequence_names; -1 means the name is not in
				// the list.
				int index = Utils.indexOf(sequence_names, name);
				if (index == -1)
				{
					int result = to_save.saveAs(name);
					if (result == 0)
					{
						the_name = name;
						UserSettings.test_name = name;
						// The list is reread from storage and rebuilt, then the row matching
						// to_save.loaded_name is selected so the table shows what was saved.
						sequence_names = TestSequence.getNames(system_configuration.series);
						tableSequenceList.removeAll();
						for (String sequenceName : sequence_names)
						{
							TableItem n_item = new TableItem(tableSequenceList, SWT.NONE);
							n_item.setText(sequenceName);
						}
						index = Utils.indexOf(sequence_names, to_save.loaded_name);
						tableSequenceList.setSelection(index);
					}
					else
					{
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						messageBox.setText("Error");
						messageBox.setMessage("Cannot save.");
						messageBox.open();
					}
				}
				else
				{
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					messageBox.setText("Information");
					messageBox.setMessage("The sequence name already exists.");
					messageBox.open();
				}
			}
			else
			{
				MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				messageBox.setText("Information");
				messageBox.setMessage("Cannot have a sequence without a name.");
				messageBox.open();
			}
		}
		// The dialog is closed on every outcome, including cancel and errors.
		dialog.close();
		return the_name;
	}

	@Override
	protected void checkSubclass()
	{
		// Disable the check that prevents subclassing of SWT components
	}

	public MainSequencesView(Composite parent, int style)
	{
		super(parent, style);
		display = parent.getDisplay();

		// Must run before TestSequence.getNames, which needs system_configuration.series.
		loadConfiguration();

		working_step = null;
		working_index = 0;

		sequence_names = TestSequence.getNames(system_configuration.series);

		Group groupLabelConfiguration = new Group(this, SWT.NONE);
		groupLabelConfiguration.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupLabelConfiguration.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupLabelConfiguration.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupLabelConfiguration.setText("Configuration");
		groupLabelConfiguration.setBounds(0, 0, 233, 64);

		Label lblConfiguration = new Label(groupLabelConfiguration, SWT.NONE);
		lblConfiguration.setFont(SWTResourceManager.getFont("Arial", 11, SWT.ITALIC));
		lblConfiguration.setBounds(10, 28, 157, 23);
		lblConfiguration.setText(config_name + " (" + system_configuration.series + ")");

		Group groupSequenceList = new Group(this, SWT.NONE);
		groupSequenceList.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupSequenceList.setText("Sequences");
		groupSequenceList.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupSequenceList.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupSequenceList.setBounds(0, 70, 233, 380);

		tableSequenceList = new Table(groupSequenceList, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.NO_SCROLL);
		tableSequenceList.setBounds(5, 30, 160, 241);
		tableSequenceList.setLinesVisible(true);

		TableColumn tblclmnNewColumn = new TableColumn(tableSequenceList, SWT.NONE);
		tblclmnNewColumn.setWidth(160);
		tableSequenceList.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {

			// A sequence is reloaded only when the clicked name differs from the loaded one.
			// Clicking the current row therefore keeps unsaved edits, while choosing another row
			// discards them.
			int si = tableSequenceList.getSelectionIndex();
			if (si != -1)
			{
				if (!sequence.loaded_name.equals(sequence_names[si]))
				{
					loadSequence(sequence_names[si]);
				}
			}
		}});

		// Rows are added in array order, so row i always names sequence_names[i].
		for (String c: sequence_names)
		{
			TableItem n_item = new TableItem(tableSequenceList, SWT.NONE);
			n_item.setText(c);
		}

		Button btnNew = new Button(groupSequenceList, SWT.NONE);
		btnNew.setText("New");
		btnNew.setBounds(170, 30, 60, 25);
		btnNew.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// Builds an empty sequence from the configuration. The list is deselected because the
			// new sequence has no stored name yet.
			loadSequence("");
			tableSequenceList.deselectAll();
		}});

		Button btnSave = new Button(groupSequenceList, SWT.NONE);
		btnSave.setText("Save");
		btnSave.setBounds(170, 61, 60, 25);
		btnSave.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// Fetching first moves the open editor's values into the sequence before writing. An
			// unnamed sequence goes through the name prompt instead of save().
			fetchActiveTabWidgets();
			if (sequence.loaded_name.isEmpty())
			{
				saveAs(sequence, parent.getShell());
			}
			else
			{
				sequence.save();
			}
		}});

		Button btnSaveAs = new Button(groupSequenceList, SWT.NONE);
		btnSaveAs.setBounds(170, 91, 60, 25);
		btnSaveAs.setText("Save As");
		btnSaveAs.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// The DUT editor is rebuilt here only while its tab is showing, because entering that
			// tab rebuilds it anyway.
			fetchActiveTabWidgets();
			String newName = saveAs(sequence, parent.getShell());
			if (newName != null)
			{
				if (active_tab == 2)
				{
					if (dut_settings_editor != null) dut_settings_editor.dispose();
					dut_settings_editor = sequence.dut_settings.editor(dutTab, sequence.loaded_name);
					dut_settings_editor.setBounds(4, 5, 745, 430);
				}
			}
		}});

		Button btnDelete = new Button(groupSequenceList, SWT.NONE);
		btnDelete.setBounds(170, 122, 60, 25);
		btnDelete.setText("Delete");
		btnDelete.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// Deletes the loaded sequence, then reloads the first remaining name, or a blank
			// sequence if none remain. Unsaved edits are dropped without a fetch.
			sequence.delete();
			sequence_names = TestSequence.getNames(system_configuration.series);
			tableSequenceList.removeAll();
			for (String sequenceName : sequence_names)
			{
				TableItem n_item = new TableItem(tableSequenceList, SWT.NONE);
				n_item.setText(sequenceName);
			}
			if (sequence_names.length > 0)
			{
				tableSequenceList.setSelection(0);
				loadSequence(sequence_names[0]);
			}
			else
			{
				loadSequence("");
			}
		}});

		Button btnPrint = new Button(groupSequenceList, SWT.NONE);
		btnPrint.setBounds(170, 153, 60, 25);
		btnPrint.setText("Print");
		btnPrint.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// Print and Export fetch first so the output includes edits still held in the editor
			// widgets.
			fetchActiveTabWidgets();
			sequence.print(parent);
		}});

		Button btnImport = new Button(groupSequenceList, SWT.NONE);
		btnImport.setText("Import");
		btnImport.setBounds(170, 184, 60, 25);
		btnImport.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// An imported sequence is saved under a new name first, then reloaded by that name
			// through loadSequence. If the import or the save fails or is cancelled, the current
			// sequence is left as it was.
			TestSequence seq = TestSequence.Import(parent,
					system_configuration.switches[0].model,
					system_configuration.num_switches,
					system_configuration.switch_control);
			if (seq != null)
			{
				String savedName = saveAs(seq, parent.getShell());
				if (savedName != null)
				{
					loadSequence(savedName);
				}
			}
		}});

		Button btnExport = new Button(groupSequenceList, SWT.NONE);
		btnExport.setText("Export");
		btnExport.setBounds(170, 215, 60, 25);
		btnExport.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			fetchActiveTabWidgets();
			sequence.export(parent);
		}});

		lblBusyWorking = new Label(groupSequenceList, SWT.NONE);
		lblBusyWorking.setBounds(76, 290, 70, 70);
		lblBusyWorking.setVisible(false);

		// Starts on the Steps tab, matching the folder's initial selection.
		active_tab = 0;
		TabFolder tabFolder = new TabFolder(this, SWT.NONE);
		tabFolder.setForeground(SWTResourceManager.getColor(0, 121, 193));
		tabFolder.setBackground(SWTResourceManager.getColor(192, 192, 192));
		tabFolder.setBounds(239, 0, 755, 450);
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent event)
			{
				// Selection events with a zero stateMask are ignored: nothing is fetched and
				// active_tab is unchanged.
				if (event.stateMask != 0)
				{
					// Fetching before active_tab is updated makes it save the tab being left.
					fetchActiveTabWidgets();
					switch (tabFolder.getSelectionIndex())
					{
					case 0:
						// The step editor is rebuilt because it is built from tester_settings,
						// which may have just been fetched from the Instrument tab.
						if (working_step != null)
						{
							step_editor.dispose();
							step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
							step_editor.setBounds(4, 10, 550, 326);
						}
						active_tab = 0;
						break;
					case 1:
						active_tab = 1;
						break;
					case 2:
						// The DUT editor is rebuilt on entry so it shows a name given since it was built.
						dut_settings_editor.dispose();
						dut_settings_editor = sequence.dut_settings.editor(dutTab, sequence.loaded_name);
						dut_settings_editor.setBounds(4, 5, 745, 430);
						active_tab = 2;
						break;
					case 3:
						active_tab = 3;
						break;
					default:
						break;
					}
				}
			}
		});

		TabItem tbtmSteps = new TabItem(tabFolder, SWT.NONE);
		tbtmSteps.setText("Steps");

		stepsTab = new Composite(tabFolder, SWT.NONE);
		stepsTab.setForeground(SWTResourceManager.getColor(0, 121, 193));
		stepsTab.setBackground(SWTResourceManager.getColor(192, 192, 192));
		tbtmSteps.setControl(stepsTab);
		// GTK sizes the first page only once the view has its bounds.
		addListener(SWT.Resize, e -> stepsTab.setBounds(tabFolder.getClientArea()));

		Group groupStepList = new Group(stepsTab, SWT.NONE);
		groupStepList.setBounds(10, 0, 162, 402);
		groupStepList.setText("Steps");
		groupStepList.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupStepList.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupStepList.setBackground(SWTResourceManager.getColor(192, 192, 192));

		tableSteps = new Table(groupStepList, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.NO_SCROLL);
		tableSteps.setBounds(10, 25, 142, 367);
		tableSteps.setForeground(SWTResourceManager.getColor(0, 0, 0));
		tableSteps.setLinesVisible(true);

		TableColumn tblColStepNum = new TableColumn(tableSteps, SWT.NONE);
		tblColStepNum.setWidth(38);
		tblColStepNum.setText("#");

		TableColumn tblColStepInfo = new TableColumn(tableSteps, SWT.NONE);
		tblColStepInfo.setWidth(100);
		tblColStepInfo.setText("Steps");

		tableSteps.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e)
		{
			// Before switching, the outgoing step is fetched, cached and relabelled, and its
			// editor is disposed. The incoming step then becomes working_step at the selected
			// index, with a new editor.
			int si = tableSteps.getSelectionIndex();
			if (si != -1)
			{
				if (working_step != null)
				{
					working_step.fetch();
					sequence.cacheStep(working_step);
					TableItem item = tableSteps.getItem(working_index);
					item.setText(new String[] {"#" + (working_index + 1), working_step.getName()});
					System.out.println("sel-step-fetch:" + working_step.toString());
					step_editor.dispose();
				}
				working_step = sequence.getStep(si);
				working_index = si;
				System.out.println("step[" + si + "]" + working_step.toString());
				comboStepTypes.setText(working_step.getType());
				step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
				step_editor.setBounds(4, 10, 550, 326);
			}
		}});

		groupStepSettings = new Composite(stepsTab, SWT.NONE);
		groupStepSettings.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupStepSettings.setBounds(178, 62, 560, 340);

		Group group = new Group(stepsTab, SWT.NONE);
		group.setBounds(178, 5, 560, 52);

		comboStepTypes = new Combo(group, SWT.NONE);
		comboStepTypes.setBounds(21, 19, 91, 23);
		comboStepTypes.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent event)
		{
			// Unlike the tab folder, the combo acts on choices made without keyboard modifiers
			// (GTK sets the mouse button's bit).
			if ((event.stateMask & SWT.MODIFIER_MASK) == 0)
			{
				// An empty combo text does nothing, so clearing the combo never creates or
				// replaces a step.
				String name = comboStepTypes.getText();
				if (!name.isEmpty())
				{
					// With a current step, the chosen type replaces it in place at working_index,
					// so its settings are not carried over. With no steps, the new step becomes
					// the first step and row "#1".
					if (working_step != null)
					{
						working_step.fetch();
						sequence.cacheStep(working_step);
						step_editor.dispose();
						working_step = sequence.newStep(name);
						sequence.replaceStep(working_index, working_step);
						TableItem item = tableSteps.getItem(working_index);
						item.setText(new String[] {"#" + (working_index + 1), name});
					}
					else
					{
						working_step = sequence.newStep(name);
						working_index = sequence.addStep(working_step);
						TableItem tableItem = new TableItem(tableSteps, SWT.NONE);
						tableItem.setText(new String[] {"#1", name});
					}
					System.out.println("combo:" + working_step.toString());
					step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
					step_editor.setBounds(4, 10, 550, 326);
				}
			}
		}});

		Button btnNewStep = new Button(group, SWT.NONE);
		btnNewStep.setBounds(148, 19, 75, 25);
		btnNewStep.setText("New");
		btnNewStep.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// In an empty sequence, the first step type in the combo starts step one. Otherwise
			// the current step is saved and a copy of it is appended; addStep returns its index,
			// which becomes the new row and selection.
			if (working_step == null)
			{
				working_step = sequence.newStep(comboStepTypes.getItems()[0]);
				working_index = sequence.addStep(working_step);
				comboStepTypes.setText(comboStepTypes.getItems()[0]);
				TableItem tableItem = new TableItem(tableSteps, SWT.NONE);
				tableItem.setText(new String[] {"#1", comboStepTypes.getItems()[0]});
			}
			else
			{
				working_step.fetch();
				sequence.cacheStep(working_step);
				step_editor.dispose();
				TableItem item = tableSteps.getItem(working_index);
				item.setText(new String[] {"#" + (working_index + 1), working_step.getName()});
				// Example: with three steps and working_index 1, the copy of step 1 is appended,
				// and if addStep returns 3 the new row reads "#4".
				working_step = sequence.copyStep(working_step);
				working_index = sequence.addStep(working_step);
				item = new TableItem(tableSteps, SWT.NONE);
				item.setText(new String[] {"#" + (working_index + 1), working_step.getName()});
			}
			tableSteps.setSelection(working_index);
			System.out.println("new-step:" + working_step.toString());
			step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
			step_editor.setBounds(4, 10, 550, 326);
		}});

		Button btnDeleteStep = new Button(group, SWT.NONE);
		btnDeleteStep.setBounds(257, 17, 75, 25);
		btnDeleteStep.setText("Delete");
		btnDeleteStep.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// Nothing happens unless a row is selected. The step removed is working_step, which
			// the table selection normally matches.
			int si = tableSteps.getSelectionIndex();
			if (si != -1)
			{
				if (working_step != null)
				{
					step_editor.dispose();
					step_editor = null;
				}
				sequence.deleteStep(working_step);
				working_step = null;
				// The table is rebuilt from the sequence so the row numbers close the gap left by
				// the deleted step.
				tableSteps.removeAll();
				int sid = 0;
				TestStep step;
				while ((step = sequence.getStep(sid)) != null)
				{
					TableItem n_item = new TableItem(tableSteps, SWT.NONE);
					n_item.setText(new String[] {"#" + (sid + 1), step.getName()});
					sid++;
				}
				if (sequence.num_steps > 0)
				{
					// Keeps the index in range. Example: deleting index 2 of three steps leaves
					// num_steps 2, so the index becomes 1. Deleting index 0 keeps index 0, which
					// now shows the former second step.
					if (working_index >= (sequence.num_steps - 1))
					{
						working_index = sequence.num_steps - 1;
					}
					working_step = sequence.getStep(working_index);
					if (working_step != null)
					{
						tableSteps.setSelection(working_index);
						System.out.println("selected-step:" + working_step.toString());
						step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
						comboStepTypes.setText(working_step.getType());
						step_editor.setBounds(4, 10, 550, 326);
					}
				}
				else
				{
					// With no steps left, working_step stays null and the index resets so the next
					// added step starts at 0.
					comboStepTypes.setText("");
					working_index = 0;
				}
			}
		}});

		Button btnInsertStep = new Button(group, SWT.NONE);
		btnInsertStep.setBounds(356, 17, 75, 25);
		btnInsertStep.setText("Insert");
		btnInsertStep.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			// In an empty sequence this adds the first step, as New does. Otherwise a copy of the
			// current step goes right after it. Example: with working_index 1, the copy is
			// inserted at 2 and later steps shift down one.
			if (working_step == null)
			{
				working_step = sequence.newStep(comboStepTypes.getItems()[0]);
				working_index = sequence.addStep(working_step);
				comboStepTypes.setText(comboStepTypes.getItems()[0]);
			}
			else
			{
				working_step.fetch();
				sequence.cacheStep(working_step);
				step_editor.dispose();
				working_step = sequence.copyStep(working_step);
				working_index += 1;
				sequence.insertStep(working_index, working_step);
			}
			// The whole table is rebuilt because insertion changes the numbering of every
			// following row.
			tableSteps.removeAll();
			int sid = 0;
			TestStep step;
			while ((step = sequence.getStep(sid)) != null)
			{
				TableItem n_item = new TableItem(tableSteps, SWT.NONE);
				n_item.setText(new String[] {"#" + (sid + 1), step.getName()});
				sid++;
			}
			tableSteps.setSelection(working_index);
			System.out.println("insert-step:" + working_step.toString());
			step_editor = working_step.editor(groupStepSettings, sequence.tester_settings);
			step_editor.setBounds(4, 10, 550, 326);
		}});

		TabItem tbtmInstrument = new TabItem(tabFolder, SWT.NONE);
		tbtmInstrument.setText("Instrument");

		instrumentTab = new Composite(tabFolder, SWT.NONE);
		tbtmInstrument.setControl(instrumentTab);

		TabItem tbtmDut = new TabItem(tabFolder, SWT.NONE);
		tbtmDut.setText("DUT");

		dutTab = new Composite(tabFolder, SWT.NONE);
		tbtmDut.setControl(dutTab);

		TabItem tbtmReporting = new TabItem(tabFolder, SWT.NONE);
		tbtmReporting.setText("Reporting");

		reportingTab = new Composite(tabFolder, SWT.NONE);
		tbtmReporting.setControl(reportingTab);

		// Startup loads the last used sequence name, else the first stored name, else a blank
		// sequence.
		if (!UserSettings.test_name.isEmpty())
		{
			loadSequence(UserSettings.test_name);
		}
		else if (sequence_names.length > 0)
		{
			loadSequence(sequence_names[0]);
		}
		else
		{
			loadSequence("");
		}

		// An unnamed sequence has no row, so a row is selected only when a name was loaded.
		if (!sequence.loaded_name.isEmpty())
		{
			int index = Utils.indexOf(sequence_names, sequence.loaded_name);
			tableSequenceList.setSelection(index);
		}

		this.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) {
				System.out.println("sequence disposed");
				// Stops the busy spinner when the view is disposed.
				BusySpinner.stop(true);
			}});
		Utils.placeGroupChildren(this);
	}
}
