/*
 * Drives a hardware tester from an SWT panel: it connects to the tester and optional switches,
 * programs the chosen test sequence into the tester, runs it step by step while charting live
 * measurements, and then fetches, saves and reports the results. The constructor builds every
 * widget on the UI thread. If a configuration and a sequence are loaded, launchTestControl starts
 * one worker thread. That thread opens and checks the connections and then loops in
 * manageTestStart, waiting for a start request. The UI and the worker share volatile flags
 * (signal_start, signal_continue, signal_abort, sequence_loading and its acknowledgement,
 * sequence_worker_state), and the worker changes widgets only through display.asyncExec or
 * syncExec. A run goes runTestSequence, sendTestSequence, executeTestSequence,
 * fetchSequenceResults, resultsSaveAndGenerateOutputs, and leaves results in place so the step
 * table can show each step's metrics through displayStepResults.
 */
import java.util.Random;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ILegend;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;
import org.eclipse.swtchart.LineStyle;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Widgets are placed with absolute setBounds coordinates. Fields holding widgets are set once in
 * the constructor. The remaining state is shared between the UI thread and the single worker
 * thread, and the volatile fields carry the signals between them.
 */
public class MainRunView extends Composite {
	Display display;

	/**
	 * Green for a passed step or sequence and red for a failed one, applied to lblStepResult and
	 * lblSequenceResult.
	 */
	Color passColor = SWTResourceManager.getColor(51,  170, 51);
	Color failColor = SWTResourceManager.getColor(255, 51, 51);

	SystemConfiguration system_configuration;
	Label lblConfiguration;
	Label lblTesterIdn;
	/**
	 * validateTester fills these from fields 1, 2 and 3 of the comma-split identification reply;
	 * field 0 is not stored.
	 */
	String tester_model, tester_sn, tester_firmware;		// tester's *idn?, updated during validateTester()
	Combo comboSequenceList;
	/**
	 * Holds the sequence names for the configured series; the constructor assigns it only when
	 * that series string is non-empty.
	 */
	private String[] sequence_names;
	TestSequence sequence;						// loaded sequence object
	Button btnCheckFastRestart;
	/**
	 * The start click copies this from the Fast Restart checkbox; sendTestSequence reads it to
	 * decide whether reprogramming the tester can be skipped.
	 */
	boolean fast_restart;
	private Table tableStepList;
	/**
	 * Result of validateSwitchConfiguration, set by loadSequence; the start click checks it only
	 * for sequences that contain a switch step.
	 */
	private boolean sequence_switching_valid;

	Random rgen;								// random number generator used to store a product key

	/**
	 * Name written to the tester after each successful programming, "R" plus six digits.
	 * loadSequence resets it to empty, so the next run always reprograms; with fast restart, a
	 * matching "name?" reply skips reprogramming.
	 */
	String sequence_key;
	private Text textDutModel;
	private Text textDutSerialNumber;
	private Text textNotes;
	String dut_model;							// captured at the start run
	/**
	 * Like dut_model, these are read from the text fields on the UI thread at the start of each
	 * run and passed into the new SequenceResults.
	 */
	String dut_serial_number;
	String user_notes;

	Button btnRunUntilFail;
	/**
	 * Copied from the checkbox at run start; while it is true, runTestSequence repeats the run for
	 * as long as each pass succeeds.
	 */
	boolean run_until_fail;

	Label lblConnecting;

	Label lblStartButton;
	Label lblStopButton;
	Label lblConectionError;
	Label lblKeyError;

	/**
	 * Shown by the worker when the current step reports needsContinue; a click hides it and sets
	 * signal_continue for the worker's poll loop.
	 */
	private Button btnContinue;

	Label lblBusyWorking;

	ProgressBar progressBarSequence;
	ProgressBar progressBarStep;
	Label lblSequenceProgress;
	Label lblProgramActivity;
	Label lblStepProgress;

	Label lblSequenceResult;
	Label lblStepResult;
	Group grpSequenceErrors;
	Label lblSequenceErrors;

	Button btnExportChartData;

	Group groupMetric1;
	Group groupMetric2;
	Group groupMetric3;
	Label lblMetricValue1;
	Label lblMetricValue2;
	Label lblMetricValue3;

	Composite compChart1, compChart2, compChart3;

	/**
	 * Three display slots whose index matches the row index of a step's labels. Each slot bundles
	 * a title group, a value label, a chart composite, the chart, and the live sample buffer used
	 * while a step runs.
	 */
	MetricDisplay[] metricDisplays;

	Label lblInfoText;
	Label lblInfoGraphic;

	Button btnSaveCsv;
	Button btnSavePdf;
	Button btnPrint;

	/**
	 * switch_io is allocated only under computer switch control, with num_switches entries;
	 * closeConnections sets it back to null.
	 */
	Interface tester_io, switch_io[];		// active connection to tester and switches

	/**
	 * Created in launchTestControl, including on each retry after a connection error; the dispose
	 * listener joins it.
	 */
	Thread run_sequence_worker;
	/**
	 * NONE until a worker first starts, BUSY while connecting or executing, IDLE while waiting or
	 * programming, EXIT once dispose asks the worker to finish. setWorkerState keeps EXIT from
	 * being overwritten.
	 */
	volatile worker_state_t sequence_worker_state = worker_state_t.worker_state_NONE;
	/**
	 * Handshake between the two threads. loadSequence sets sequence_loading; the worker answers
	 * with sequence_loading_acknowledged and then waits until sequence_loading is cleared at the
	 * end of loadSequence.
	 */
	volatile boolean sequence_loading, sequence_loading_acknowledged;
	/**
	 * True while executeTestSequence walks the steps; the combo's selection handler will not
	 * reload a sequence while it is set.
	 */
	volatile boolean sequence_running;
	/**
	 * signal_start comes from the start label or Enter in the serial field, signal_continue from
	 * the Continue button, and signal_abort from the stop label or a step monitor error. The
	 * worker clears each one after acting on it.
	 */
	volatile boolean signal_start, signal_continue, signal_abort;
	/**
	 * Results of the latest run. loadSequence sets it to null, after which step-table selections
	 * show nothing.
	 */
	SequenceResults results;

	/**
	 * Index of the step whose results are on display; Export Chart Data exports this step.
	 */
	int working_step_index;

	/**
	 * Outcome of makeConnections and validateTester. The worker shows the connection-error label
	 * for ERROR and NO_RESPONSE, and the key-error label for NO_KEY.
	 */
	public enum connections_status_t { connections_OK, connections_ERROR, connections_NO_RESPONSE, connections_NO_KEY };
	public enum worker_state_t { worker_state_NONE, worker_state_IDLE, worker_state_BUSY, worker_state_EXIT };

	// called from UI thread to display metrics for an already completed step
	private void displayStepResults(int index) {
		// Set only when at least one metric of the step has stored chart samples; it decides
		// whether the export button appears.
		boolean have_charts = false;
		TestStep step = sequence.getStep(index);
		if (step == null) return;

		// Stored so that a later Export Chart Data click exports the step now on display.
		working_step_index = index;

		String[][] labels = step.labels();

		// A status of 0 means the step passed. fetchSequenceResults sets the 0x40000000 bit for
		// steps that were not reached or whose result query got no reply, and those show "Not
		// Run". Any other value is decoded by the tester object, and its first message is shown.
		if (results.step_results[index].status == 0) {
			lblStepResult.setText("Step Passed");
			lblStepResult.setForeground(passColor);
		} else if ((results.step_results[index].status & 0x40000000) != 0) {
			lblStepResult.setText("Not Run");
			lblStepResult.setForeground(failColor);
			labels = null;			// do not display any metrics when skipped
		} else {
			String[] errs = sequence.tester.decodeStatusFlags(results.step_results[index].status);
			lblStepResult.setText(errs[0]);
			lblStepResult.setForeground(failColor);
		}

		// m is declared outside the loop so the loop below hides the unused slots. With two
		// labels, m ends at 2 and slot 2 is hidden; with no labels or no final metrics, m stays 0
		// and all three slots are hidden.
		int m = 0;
		if (null != labels) {
			if (null != results.step_results[index].final_metrics) {
				for (m=0; m<labels.length; m++) {
					metricDisplays[m].group.setText(labels[m][0]);
					// Each labels row holds the group title in [0], the Y-axis title in [1], and
					// in [2] the argument SiTools.toString uses to format the value; [2] is also
					// shown alone as the placeholder when a step starts.
					String vd = SiTools.toString(results.step_results[index].final_metrics[m], labels[m][2]);
					metricDisplays[m].value.setText(vd);
					metricDisplays[m].group.setVisible(true);

					metricDisplays[m].chart.getAxisSet().getYAxis(0).getTitle().setText(labels[m][1]);

					// A metric with no recorded samples keeps its value box but has its chart
					// hidden.
					if (results.step_results[index].chart_data[m].length > 0) {
						have_charts = true;
						// The stored samples are floats, so they are copied into the double array
						// that setYSeries takes.
						double[] chart_data = new double[results.step_results[index].chart_data[m].length];
						for (int i=0; i<chart_data.length; i++)
							chart_data[i] = results.step_results[index].chart_data[m][i];
						
						ISeries<?> isr = metricDisplays[m].chart.getSeriesSet().getSeries("series");
						isr.setYSeries(chart_data);
						metricDisplays[m].chart.getAxisSet().adjustRange();
						metricDisplays[m].chart.redraw();
						metricDisplays[m].comp.setVisible(true);
						metricDisplays[m].chart.setVisible(true);
						// Empties the live buffer so that samples from an earlier step cannot mix
						// with the next live update.
						metricDisplays[m].data = new double[0];
					} else {
						metricDisplays[m].comp.setVisible(false);
						metricDisplays[m].chart.setVisible(false);
					}
				}
			}
		}

		for (; m<3; m++) {
			metricDisplays[m].group.setVisible(false);
			metricDisplays[m].comp.setVisible(false);
			metricDisplays[m].chart.setVisible(false);
		}

		if (have_charts)
			btnExportChartData.setVisible(true);
		else
			btnExportChartData.setVisible(false);
	}

	private int sendTestSequence() {
		// Runs on the worker thread. Returns 0 if the tester already holds this program or every
		// step was sent without error, and -1 on a configuration error or a step error, putting
		// the bar in error state. The bar range is num_steps + 2: with 3 steps the maximum is 5,
		// the bar shows 1 through 3 while steps are sent and 5 on success.
		int status = -1;
		boolean load_it = true;

		// sequence_key is empty after every loadSequence, so a newly loaded sequence is always
		// sent even when fast restart is checked.
		if (fast_restart && !sequence_key.isEmpty()) {
			tester_io.sendCommand("name?");
			String n = tester_io.getResponse(100);
			if (null != n && sequence_key.equals(n)) load_it = false;
		}

		// When the tester already holds the program, the method returns at once and leaves the
		// progress bar untouched.
		if (!load_it) return 0;

		display.asyncExec(new Runnable() {
			public void run() {
				progressBarSequence.setMaximum(sequence.num_steps + 2);
				progressBarSequence.setSelection(1);
			};
		});

		// configure the tester
		String cmd = sequence.tester_settings.configurationCommands();
		System.out.println(cmd);
		tester_io.sendCommand(cmd);
		// The "*err?" reply is read as an integer error code. If no reply arrives, status stays -1
		// and the run stops with a configuration error.
		tester_io.sendCommand("*err?");		// check nothing was wrong with configuration
		String r = tester_io.getResponse(100);

		if (null != r) {
			status = Integer.valueOf(r);
		}

		if (status != 0) {
			// The message is built here so the UI runnable can capture it as an effectively final
			// local.
			String err = "Configuration error: " + sequence.tester.strerror(status);

			display.asyncExec(new Runnable() {
				public void run() {
					progressBarSequence.setState(SWT.ERROR);
					lblProgramActivity.setText(err);
				};
			});
			return -1;
		}

		String swcmd = sequence.tester.configureSwitches(system_configuration);
		// A switch command goes out only when the tester object produced one for this
		// configuration.
		if (!swcmd.isEmpty()) {
			System.out.println(swcmd);
			tester_io.sendCommand(swcmd);
		}

		// program the unit
		cmd = sequence.tester.clearSequence();
		System.out.println(cmd);
		tester_io.sendCommand(cmd);

		int step_err = 0;
		int step_num;
		// step_num outlives the loop, so the error text names the failing step counted from 1; a
		// failure at index 2 reads "Error on step #3".
		for (step_num=0; step_num<sequence.num_steps; step_num++) {
			final int p = step_num + 1;
			display.asyncExec(new Runnable() {
				public void run() {
					progressBarSequence.setSelection(p);
				};
			});
			
			step_err = sequence.sendStep(tester_io, step_num);
			if (step_err != 0)
				break;
		}

		if (step_err == 0) {
			status = 0;

			// The final selection of num_steps + 2 fills the bar; for 3 steps that is 5 of 5.
			final int pf = sequence.num_steps + 2;
			display.asyncExec(new Runnable() {
				public void run() {
					progressBarSequence.setSelection(pf);
				};
			});
		} else {
			status = -1;
			final String err = "Error on step #" + (step_num+1) + ":" + sequence.tester.strerror(step_err);
			display.asyncExec(new Runnable() {
				public void run() {
					progressBarSequence.setState(SWT.ERROR);
					lblProgramActivity.setText(err);
				};
			});
		}

		// store a new key
		if (status == 0) {
			// k ranges from 100000 to 199999, and "R%06d" turns 123456 into "R123456". The key is
			// stored only after a fully successful programming, so the next fast-restart check can
			// match it.
			int k = rgen.nextInt(100000) + 100000;
			sequence_key = String.format("R%06d", k);
			System.out.println("name," + sequence_key);
			tester_io.sendCommand("name," + sequence_key);
		}

		return status;		
	}

	// called from UI
	private void updateRunningMeasurements(int step, String[][] labels, float[] values) {
		// Runs on the UI thread through asyncExec. Returns at once if the step has no labels or
		// the monitor gave no values; otherwise values needs at least labels.length entries.
		String vd;
		if (null == labels) return;
		if (null == values) return;

		for (int m=0; m<labels.length; m++) {
			vd = SiTools.toString(values[m], labels[m][2]);
			metricDisplays[m].value.setText(vd);

			// Each sample goes to two places: the results, for later display and export, and the
			// slot's live buffer, which feeds the chart now.
			results.step_results[step].chart_data[m] = ArrayUtils.add(results.step_results[step].chart_data[m], values[m]);
			metricDisplays[m].data = ArrayUtils.add(metricDisplays[m].data, values[m]);
			// The chart is redrawn only after three samples have arrived; until then it keeps the
			// two-point zero placeholder set when the step began.
			if (metricDisplays[m].data.length > 2) {
				ISeries<?> isr = metricDisplays[m].chart.getSeriesSet().getSeries("series");
				isr.setYSeries(metricDisplays[m].data);
				metricDisplays[m].chart.getAxisSet().adjustRange();
				metricDisplays[m].chart.redraw();
			}
		}
	}

	// execute the sequence on the worker thread
	private int executeTestSequence() {
		// Worker thread. Returns 0 when the steps end without an abort, and -1 after a user abort,
		// a monitor error or when the tester never starts. The abort path clears signal_abort and
		// sends "abort" to the tester.
		int complete = 0;
		// Becomes true only if a "run?" reply is non-zero before the one-second deadline;
		// otherwise the step loop below exits at once and the method returns -1.
		boolean running = false;
		long step_start_time;

		// Each call creates a new results object, so every pass of run-until-fail has its own
		// results; earlier passes survive only through what resultsSaveAndGenerateOutputs saved.
		results = new SequenceResults(sequence, tester_model, tester_sn, tester_firmware, dut_model, dut_serial_number, user_notes, sequence.report_settings.banner);

		sequence_running = true;
		
		tester_io.sendCommand(sequence.tester.runSequence());

		// wait until the tester says the sequence has been scheduled, but allow up to 1 second
		step_start_time = System.currentTimeMillis() + 1000;
		while (true) {
			tester_io.sendCommand("run?");
			String r = tester_io.getResponse(100);
			if (null != r) {
				int rs = Integer.valueOf(r);
				if (rs != 0) {
					running = true;
					break;
				}
			}

			if (step_start_time <= System.currentTimeMillis()) break;
		}
		if (!running) complete = -1;

		try {
			// A short pause between the tester reporting the run started and the first step
			// monitoring.
			Thread.sleep(50);
		} catch (InterruptedException e2) { }

		for (int step_ii=0; step_ii<sequence.num_steps; step_ii++) {

			if (!running)
				break;

			if (signal_abort)
				break;

			// fetchSequenceResults queries only steps whose status is 0, so this marks the step as
			// reached.
			results.step_results[step_ii].status = 0;

			// This timestamp is passed to step.monitor and used for the elapsed times in the
			// console log.
			step_start_time = System.currentTimeMillis();
			TestStep step = sequence.getStep(step_ii);
			if (null == step)
				break;

			final String[][] labels = step.labels();
			final String msg = "#" + (step_ii+1) + " " + step.stepSummary();
			// Counted from 1, so progress - 1 is the table row of the step and progress is the bar
			// position within the range num_steps + 1 set by runTestSequence.
			final int progress = step_ii + 1;

			// asyncExec lets the worker start monitoring without waiting for the UI to redraw the
			// step's layout.
			display.asyncExec(new Runnable() {
				public void run() {
					if (step.needsContinue())
						btnContinue.setVisible(true);
					else
						btnContinue.setVisible(false);

					lblInfoText.setVisible(false);
					lblInfoGraphic.setVisible(false);

					tableStepList.setSelection(progress - 1);

					lblProgramActivity.setText(msg);
					progressBarSequence.setSelection(progress);
					progressBarStep.setSelection(0);

					// update metric display area
					double[] fake_data = { 0.0, 0.0 };		// fill arrays for Y axis

					// Same pattern as displayStepResults: m ends at the label count and the loop
					// below hides the rest of the three slots.
					int m = 0;
					if (null != labels) {
						for (m=0; m<labels.length; m++) {
							metricDisplays[m].group.setText(labels[m][0]);
							metricDisplays[m].value.setText(labels[m][2]);
							metricDisplays[m].group.setVisible(true);

							metricDisplays[m].chart.getAxisSet().getYAxis(0).getTitle().setText(labels[m][1]);
							
							// create an empty (unviewable) series on the chart
							ISeries<?> isr = metricDisplays[m].chart.getSeriesSet().getSeries("series");
							// The two zero points give the axes a range until real samples replace
							// them.
							isr.setYSeries(fake_data);		
							
							metricDisplays[m].chart.getAxisSet().adjustRange();
							metricDisplays[m].chart.redraw();
							
							metricDisplays[m].comp.setVisible(true);
							metricDisplays[m].chart.setVisible(true);
							metricDisplays[m].data = new double[0];
						}
					}
					for (; m<3; m++) {
						metricDisplays[m].group.setVisible(false);
						metricDisplays[m].comp.setVisible(false);
						metricDisplays[m].chart.setVisible(false);
					}

					// A step without metrics shows its information paragraph and image, if any, in
					// place of the metric slots.
					if (null == labels) {
						TestStep.StepInfo info = step.information();
						if (null != info) {
							if (!info.paragraph.isEmpty()) {
								lblInfoText.setText(info.paragraph);
								lblInfoText.setVisible(true);
							}

							if (null != info.image) {
								ImageTools.draw(lblInfoGraphic, info.image);
								lblInfoGraphic.setVisible(true);
							}
						}
					}
				};
			});

			// Each pass checks for an abort, forwards a pending continue, and asks the step to
			// poll the tester. It leaves on an error, on the tester reporting done, or on step
			// progress reaching 100; otherwise it refreshes the UI.
			while (true) {
				if (signal_abort)
					break;

				if (signal_continue) {
					// The flag is cleared before the command is sent, so one button click sends
					// one continue command.
					signal_continue = false;
					tester_io.sendCommand(sequence.tester.continueSequence());
				}
				long ms_t1 = System.currentTimeMillis();
				TestStep.StepStatus s = step.monitor(tester_io, step_start_time);
					
				// A monitor error sets signal_abort, so after the step loop the method sends
				// "abort" and returns -1; running = false also ends the outer loop.
				if (s.status == TestStep.step_status_t.error) {
					System.out.println("error on " + (step_ii+1) + " at " + (System.currentTimeMillis() - step_start_time));
					signal_abort = true;
					running = false;
					break;
				}

				// Done means the tester finished the whole sequence, so the outer loop ends
				// without an abort and any steps after this one are not monitored.
				if (s.status == TestStep.step_status_t.done) {
					System.out.println("done " + (step_ii+1) + " at " + (System.currentTimeMillis() - step_start_time));
					running = false;
					break;
				}

				// Progress of 100 or more moves straight to the next step without a final UI
				// update for this one.
				if (s.progress >= 100) {
					System.out.println("next " + (step_ii+1) + " at " + (System.currentTimeMillis() - step_start_time));
					break;		// proceed to next TestSequence step
				}

				// Copies into finals for the runnable; fs.metrics are the live values appended by
				// updateRunningMeasurements.
				final int step_num = step_ii;
				final int sp = s.progress;
				final TestStep.StepStatus fs = s;
				display.asyncExec(new Runnable() {
					public void run() {
						progressBarStep.setSelection(sp);
						updateRunningMeasurements(step_num, labels, fs.metrics);
					};
				});

				// Paces the loop to at least 50 ms a pass. If a monitor call took 20 ms, the
				// thread sleeps 30 ms; at 50 ms or more it does not sleep.
				long ms_int = System.currentTimeMillis() - ms_t1;
				if (ms_int < 50) {
					try {
						Thread.sleep(50 - ms_int);
					} catch (InterruptedException e1) { }
				}
			}

			// always reset the continue button
			display.asyncExec(new Runnable() {
				public void run() {
					btnContinue.setVisible(false);
					lblInfoText.setVisible(false);
					lblInfoGraphic.setVisible(false);
				};
			});
		}
		// Clearing signal_continue keeps a click made after the last step from carrying into the
		// next run.
		sequence_running = false;
		signal_continue = false;

		// signal_abort is cleared here so the next run starts clean, and complete = -1 stops the
		// run-until-fail loop in runTestSequence.
		if (signal_abort) {
			signal_abort = false;
			tester_io.sendCommand("abort");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) { }
			complete = -1;
		}

		return complete;
	}

	// Worker thread. EXIT, set only by the dispose listener, stays so that manageTestStart ends.
	private void setWorkerState(worker_state_t state) {
		if (sequence_worker_state != worker_state_t.worker_state_EXIT) sequence_worker_state = state;
	}

	// called on worker thread when sequence complete, aborted or error
	private void fetchSequenceResults() {
		// Runs on the worker thread after each pass. The overall "rslt?" reply becomes
		// results.status; with no reply the status gets the Not Run bit. Each step is then queried
		// or marked Not Run, and failed or skipped rows turn red in the table.
		String response = null;

		display.asyncExec(new Runnable() {
			public void run() { lblProgramActivity.setText("Getting results"); };
		});

		tester_io.sendCommand("rslt?");
		response = tester_io.getResponse(100);
		if (null != response)
			results.status = Integer.parseInt(response);
		else
			results.status = 0x40000000;

		// step_num follows the array index; the tester query uses it counted from 1, as in
		// "steprslt?,1" for the first step.
		int step_num = 0;
		for (StepResults rslt : results.step_results) {
			// Only steps that executeTestSequence reached, with status 0, are queried; the else
			// branch marks the rest Not Run.
			if (rslt.status == 0) {
				tester_io.sendCommand("steprslt?," + (step_num + 1));
				response = tester_io.getResponse(300);		// extended timeout

				if (null == response) {
					// retry the query once
					tester_io.sendCommand("steprslt?," + (step_num + 1));
					response = tester_io.getResponse(300);
				}

				if (null != response) {
					TestStep step = sequence.getStep(step_num);
					rslt.steprslt = response;

					// The reply is comma-separated; field 2 is the step's status code. The whole
					// reply is kept in steprslt, and the step object extracts its final metrics
					// from it.
					String[] f = response.split(",");
					rslt.status = Integer.parseInt(f[2]);
					rslt.final_metrics = step.extractFinal(response);

					if (rslt.status != 0) {		// if step fails, indicate in UI
						final int sn = step_num;
						display.asyncExec(new Runnable() {
							public void run() {
								TableItem ti = tableStepList.getItem(sn);
								ti.setForeground(SWTResourceManager.getColor(255, 0, 0));
							};
					  	});
					}

					// Pulse steps get two-point series from 0 to each final value for metrics 0
					// and 1, so displayStepResults always has chart data for them; this needs at
					// least two final metrics.
					if (step.getType().equals("Pulse")) {					// synthesize the chart data for this special step
						rslt.chart_data[0] = new float[]{ 0, rslt.final_metrics[0] };
						rslt.chart_data[1] = new float[]{ 0, rslt.final_metrics[1] };
					}
				} else {
					// No reply even after the retry, so the step is marked Not Run and its
					// final_metrics are left unset.
					rslt.steprslt = "";
					rslt.status = 0x40000000;
				}
			} else {
				rslt.steprslt = "";
				rslt.status = 0x40000000;
				final int sn = step_num;
				display.asyncExec(new Runnable() {
					public void run() {
						TableItem itemToColor = tableStepList.getItem(sn);
						itemToColor.setForeground(SWTResourceManager.getColor(255, 0, 0));
				  	}
				});
			}

			++step_num;
		}
	}

	// called on worker thread at the end of each completed run
	private void resultsSaveAndGenerateOutputs() {
		// The overall status picks between the pass and fail auto-print and auto-save settings.
		boolean ok = results.status == 0;

		BusySpinner.start(display, lblBusyWorking);

		display.asyncExec(new Runnable() {
			public void run() { lblProgramActivity.setText("Saving"); };
		});

		// The run is always saved first; the settings below add printed, CSV and PDF output.
		results.save();

		display.asyncExec(new Runnable() {
			public void run() { lblProgramActivity.setText("Preparing reports"); };
		});

		// Fail settings act only on a failed run and pass settings only on a passed one, so at
		// most one print job is sent per run.
		if (sequence.report_settings.fail_auto_print && !ok) {
			results.printReport(sequence.report_settings.num_print_copies);
		} else if (sequence.report_settings.pass_auto_print && ok) {
			results.printReport(sequence.report_settings.num_print_copies);
		}

		// CSV and PDF output happen only when their destination path is non-empty, whatever the
		// pass and fail settings say.
		if (!sequence.report_settings.CSV_path.isEmpty()) {
			if (sequence.report_settings.fail_auto_save_csv && !ok) {
				results.saveAsCsv(sequence.report_settings.CSV_path);
			} else if (sequence.report_settings.pass_auto_save_csv && ok) {
				results.saveAsCsv(sequence.report_settings.CSV_path);
			}
		}

		if (!sequence.report_settings.PDF_path.isEmpty()) {
			if (sequence.report_settings.fail_auto_save_pdf && !ok) {
				results.saveAsPdf(sequence.report_settings.PDF_path);
			} else if (sequence.report_settings.pass_auto_save_pdf && ok) {
				results.saveAsPdf(sequence.report_settings.PDF_path);
			}
		}

		BusySpinner.stop(false);

		// Focus returns to the model or serial field with its text selected, so the operator can
		// type the next unit's entry over it.
		display.asyncExec(new Runnable() {
			public void run() {
				if (sequence.dut_settings.select_model_after_test) {
					textDutModel.setFocus();
					textDutModel.setSelection(0, 99);
				} else {
					textDutSerialNumber.setFocus();
					textDutSerialNumber.setSelection(0, 99);
				}
			};
		});
	}

	private void closeConnections() {
		// tester_io is closed but stays assigned; each switch interface that was created is
		// closed, and the array is then dropped.
		tester_io.close();

		if (null != switch_io) {
			for (Interface io : switch_io)
				if (null != io)
					io.close();
		}

		switch_io = null;
	}

	// this is called once a dut_model number has been set and the run button has been pressed
	private void runTestSequence() {
		// syncExec makes the worker wait until the field values are copied on the UI thread, since
		// the checks below read them.
		display.syncExec(new Runnable() {
			public void run() {
				dut_model = textDutModel.getText();
				dut_serial_number = textDutSerialNumber.getText();
				user_notes = textNotes.getText();
				run_until_fail = btnRunUntilFail.getSelection();
			}
		});

		// Each validation failure returns before the busy flag or the worker state changes, and
		// before the start button is hidden, so the operator can fix the field and start again.
		if (sequence.dut_settings.require_model) {
			if (dut_model.isEmpty()) {
				display.syncExec(new Runnable() {
					public void run() {
						lblProgramActivity.setText("No Model String");
						lblProgramActivity.setVisible(true);
					};
				});
				return;
			}
		}

		if (sequence.dut_settings.require_serial_number) {
			if (dut_serial_number.isEmpty()) {
				display.syncExec(new Runnable() {
					public void run() {
						lblProgramActivity.setText("Missing serial number");
						lblProgramActivity.setVisible(true);
					};
				});
				return;
			} else if (sequence.dut_settings.serial_number_length > 0) {
				if (dut_serial_number.length() != sequence.dut_settings.serial_number_length) {
					display.syncExec(new Runnable() {
						public void run() {
							lblProgramActivity.setText("Serial number length mismatch");
							lblProgramActivity.setVisible(true);
						};
					});
					return;
				}
			}
		}

		if (sequence.num_steps == 0) {
			display.syncExec(new Runnable() {
				public void run() {
					lblProgramActivity.setText("No Steps");
					lblProgramActivity.setVisible(true);
				};
			});
			return;
		}

		// on the UI thread... clear the previous status of the steps
		display.syncExec(new Runnable() {
			public void run() {
				// hide the start button while running
				lblStartButton.setVisible(false);

				// reset the colors of any previous run artifacts
				for (int i=0; i<sequence.num_steps; i++) {
					TableItem ti = tableStepList.getItem(i);
					ti.setForeground(SWTResourceManager.getColor(0, 0, 0));
				}

				// reset any previous status displays
				for (int m=0; m<3; m++) {
					metricDisplays[m].group.setVisible(false);
					metricDisplays[m].chart.setVisible(false);
				}
				
				grpSequenceErrors.setVisible(false);
				lblSequenceResult.setVisible(false);
				lblStepResult.setVisible(false);
				btnSaveCsv.setVisible(false);
				btnSavePdf.setVisible(false);
				btnPrint.setVisible(false);
				btnExportChartData.setVisible(false);

				progressBarSequence.setState(SWT.NORMAL);
				lblProgramActivity.setText("");
				lblProgramActivity.setVisible(true);
			};
		});

		// While busy, the model field's Enter handler, which checks QtInsite.busy_working_flag,
		// does not load another sequence.
		QtInsite.setBusy(true);

		display.asyncExec(new Runnable() {
			public void run() {
				lblSequenceProgress.setText("Loading Sequence");
				lblSequenceProgress.setVisible(true);
				progressBarSequence.setVisible(true);
			};
		});

		// send the sequence and switching instructions
		setWorkerState(worker_state_t.worker_state_IDLE);
		// If programming fails, only the start button is restored; the progress bar keeps its
		// error state and the error text set by sendTestSequence.
		if (0 == sendTestSequence()) {
			display.asyncExec(new Runnable() {
				public void run() {
					lblSequenceProgress.setText("Sequence progress");
					// The range changes from programming (num_steps + 2) to execution (num_steps +
					// 1), and executeTestSequence moves it 1 to num_steps as steps begin.
					progressBarSequence.setMaximum(sequence.num_steps + 1);
					progressBarSequence.setSelection(0);
					progressBarStep.setSelection(0);
					progressBarStep.setVisible(true);
					lblStepProgress.setVisible(true);

					lblStopButton.setVisible(true);
					
					comboSequenceList.setEnabled(false);
				};
			});

			// BUSY covers the execute, fetch and save cycle; IDLE returns once the loop ends.
			setWorkerState(worker_state_t.worker_state_BUSY);

			int r;
			// Repeats only while executeTestSequence returns 0 and the run passed, and only if the
			// checkbox was set when the run began. An abort, a monitor error, a run the tester never
			// started or a failure ends the loop.
			do {
				r = executeTestSequence();			// starts sequence and waits for it to complete either successfully or on failure
				fetchSequenceResults();					// step and sequence results query
				resultsSaveAndGenerateOutputs();		// saves files
			} while (r == 0 && results.status == 0 && run_until_fail);

			setWorkerState(worker_state_t.worker_state_IDLE);

			// switch back to start button, update status graphics/data
			display.asyncExec(new Runnable() {
				public void run() {
					lblProgramActivity.setVisible(false);

					lblStopButton.setVisible(false);
					lblStartButton.setVisible(true);

					progressBarSequence.setVisible(false);
					lblSequenceProgress.setVisible(false);

					progressBarStep.setVisible(false);
					lblStepProgress.setVisible(false);

					if (results.status == 0) {
						lblSequenceResult.setForeground(passColor);
						lblSequenceResult.setText("Sequence Passed");
					} else {
						lblSequenceResult.setForeground(failColor);
						lblSequenceResult.setText("Sequence Failed");
					}

					lblSequenceResult.setVisible(true);
					lblStepResult.setVisible(true);

					// Selects and displays the first step so the operator sees step-level results
					// at once.
					tableStepList.setSelection(0);
					displayStepResults(0);

					if (results.status != 0) {
						String[] errs = sequence.tester.decodeStatusFlags(results.status);
						String lbl = "";
						// Each decoded overall error goes on its own line of the Sequence Errors
						// group.
						for (int i=0; i<errs.length; i++) lbl += errs[i] + "\r\n";
						grpSequenceErrors.setVisible(true);
						lblSequenceErrors.setText(lbl);
					}
					
					// The sequence list is re-enabled only for users allowed to select sequences.
					if (UserSettings.permissions.select_sequence) {
						comboSequenceList.setEnabled(true);
					}
					
					btnSaveCsv.setVisible(true);
					btnSavePdf.setVisible(true);
					btnPrint.setVisible(true);
				};
			});
		} else {
			display.syncExec(new Runnable() {
				public void run() { lblStartButton.setVisible(true); };
		  	});
		}

		// Cleared on both the success and the failure path of programming.
		QtInsite.setBusy(false);

		setWorkerState(worker_state_t.worker_state_IDLE);
	}

	// called from thread, this manages the start request and vectoring to runTestSequence()
	private void manageTestStart() {
		// Runs on the worker after a successful connection and loops every 100 ms until the
		// dispose listener sets EXIT. Each pass handles the sequence-loading handshake, turns
		// tester-driven start on or off, and starts a run when requested; a run blocks the loop
		// until it finishes.
		int start = 0;
		boolean eval_remote_start = true;   // signal to revaluate configuration parameters

		setWorkerState(worker_state_t.worker_state_IDLE);

		while (sequence_worker_state != worker_state_t.worker_state_EXIT) {
			// The worker acknowledges the handshake, turns off remote start while the sequence
			// changes, and waits in 50 ms steps until loadSequence clears the flag. It then
			// re-evaluates remote start for the new sequence.
			if (sequence_loading) {
				sequence_loading_acknowledged = true;
				sequence.tester.configureRemoteStart(tester_io, false);		// off until new recipe is loaded

				while (sequence_loading) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) { }
				}
				eval_remote_start = true;
			}

			if (eval_remote_start) {
				if (sequence.tester_settings.enable_tester_start) {
					System.out.println("has tester-start");
					sequence.tester.configureRemoteStart(tester_io, true);
				} else {
					System.out.println("no tester-start");
				}
				eval_remote_start = false;
			}

			// A UI start takes precedence; otherwise, if the sequence enables tester start, the
			// tester is polled and a result of 1 starts a run.
			if (signal_start) {
				start = 1;
				signal_start =false;
			} else if (sequence.tester_settings.enable_tester_start) {
				start = sequence.tester.pollRemoteStart(tester_io);
			}

			if (start == 1) {
				start = 0;
				// runTestSequence blocks this loop until the run ends. A signal_start set during
				// the run stays set and is taken on the next pass.
				runTestSequence();
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
		}

		// Reached only after EXIT: remote start is turned off and every connection is closed
		// before the thread returns to launchTestControl.
		sequence.tester.configureRemoteStart(tester_io, false);
		closeConnections();
	}

	// must be called from worker thread
	private connections_status_t makeConnections() {
		// Runs on the worker thread. Opens the tester from the configured interface and probes it
		// with "*idn?": it returns NO_RESPONSE after closing the tester when there is no reply,
		// and ERROR if it cannot open. With computer switch control, each switch is opened and
		// probed the same way, and any switch failure closes everything and returns ERROR.
		connections_status_t rslt = connections_status_t.connections_OK;

		tester_io = InterfaceFactory.getIo(system_configuration.pc_interface);

		if (0 == tester_io.open(system_configuration.interface_settings)) {
			tester_io.sendCommand("*idn?");
			String resp = tester_io.getResponse(100);

			if (null == resp) {
				tester_io.close();
				rslt = connections_status_t.connections_NO_RESPONSE;
			} else {
				if (system_configuration.switch_control == switch_control_t.switch_control_computer) {
					// i advances only after a switch opens and answers, so a failure leaves later
					// entries null; closeConnections skips those.
					switch_io = new Interface[system_configuration.num_switches];

					int i = 0;
					for (SwitchSettings sc : system_configuration.switches) {
						switch_io[i] = InterfaceFactory.getIo(sc.pc_interface);
						if (0 != switch_io[i].open(sc.isettings)) {
							rslt = connections_status_t.connections_ERROR;
							break;
						} else {
							switch_io[i].sendCommand("*idn?");
							resp = switch_io[i].getResponse(100);
							if (null == resp) {
								rslt = connections_status_t.connections_NO_RESPONSE;
								break;
							}
							i++;
						}
					}

					// A switch that gives no reply ends up reported as ERROR here, not as
					// NO_RESPONSE.
					if (rslt != connections_status_t.connections_OK) {
						closeConnections();
						rslt = connections_status_t.connections_ERROR;
					}
				}
			}
		} else {
			rslt = connections_status_t.connections_ERROR;
		}

		return rslt;
	}

	// must be called from worker thread
	private connections_status_t validateTester() {
		// Runs on the worker thread. The "*idn?" reply is split on commas and needs at least four
		// fields. Returns OK when Registration.validate accepts the model and serial fields,
		// NO_KEY when it does not, and NO_RESPONSE when there is no reply.
		connections_status_t rslt = connections_status_t.connections_NO_RESPONSE;

		tester_io.sendCommand("*idn?");
		String idn = tester_io.getResponse(100);
		if (null != idn) {
			String[] f = idn.split(",");
			tester_model = f[1];
			tester_sn = f[2];
			tester_firmware = f[3];

			display.asyncExec(new Runnable() {
				public void run() {
					lblTesterIdn.setText("Tester:" + tester_model + " " + tester_sn);	// set the name now that serial number is known
		  		}
			});

			if (Registration.validate(f[1], f[2])) rslt = connections_status_t.connections_OK;
			else rslt = connections_status_t.connections_NO_KEY;
		}

		return rslt;
	}

	// called from UI thread, spawns worker threads to cope with I/O and potential delays with connection polling
	private void launchTestControl() {
		// Called from the constructor and from a double-click on the connection-error label. It
		// resets the labels, starts the spinner, loads registration data, and starts a new worker
		// thread.
		lblConectionError.setVisible(false);
		lblConnecting.setVisible(true);

		BusySpinner.start(display, lblBusyWorking);

		Registration.load();
		
		// worker thread manages communication with tester so the UI does not stall
		run_sequence_worker = new Thread() {
			@Override
			public void run() {
				// BUSY while connecting. This state is not NONE, so the dispose listener also
				// joins a worker that is still connecting.
				setWorkerState(worker_state_t.worker_state_BUSY);
				connections_status_t result;

				QtInsite.setBusy(true);
				
				result = makeConnections();
				if (result == connections_status_t.connections_OK) {
					result = validateTester();
					// A tester that answers but fails validation is disconnected again, so a retry
					// starts from closed connections.
					if (result != connections_status_t.connections_OK)
						closeConnections();
				}
				
				BusySpinner.stop(false);
				QtInsite.setBusy(false);
				
				if (result == connections_status_t.connections_OK) {
					// syncExec makes the start button visible before the worker enters its
					// start-polling loop.
					display.syncExec(new Runnable() {
						public void run() {
							lblConnecting.setVisible(false);
							
							if (UserSettings.permissions.select_sequence)
								comboSequenceList.setEnabled(true);

							lblStartButton.setVisible(true);
						};
					});

					// hand the switch connections to the switch control
					Switch.configureIo(switch_io);

					// at this point there should be valid sequence and tester selections... just wait for the start button
					manageTestStart();
					// Assigned directly rather than through setWorkerState, so it replaces EXIT
					// once manageTestStart has returned.
					sequence_worker_state = worker_state_t.worker_state_IDLE;
				} else {
					// The failure path leaves the worker in IDLE and ends the thread after showing
					// the error label.
					sequence_worker_state = worker_state_t.worker_state_IDLE;

					final connections_status_t aresult = result;

					display.syncExec(new Runnable() {
						public void run() {
							lblConnecting.setVisible(false);
							// Only the three failure results reach this switch, since OK takes the
							// other branch.
							switch (aresult) {
								case connections_ERROR:
								case connections_NO_RESPONSE:
									lblConectionError.setVisible(true);
									break;

								case connections_NO_KEY:
									lblKeyError.setVisible(true);
									break;
							}
						};
					});
				}

				System.out.println("worker exiting");
			}
		};

		run_sequence_worker.start();
	}

	private void loadConfiguration() {
		// Loads the configuration named in the user settings, otherwise the first stored one,
		// otherwise a default configuration.
		if (!UserSettings.configuration_name.isEmpty()) {
			system_configuration = SystemConfiguration.load(UserSettings.configuration_name);
		} else {
			String [] config_names = SystemConfiguration.getNames();
			if (config_names.length > 0)
				system_configuration = SystemConfiguration.load(config_names[0]);
			else
				system_configuration = new SystemConfiguration();
		}

		// With switches unused, num_switches is zeroed and the first switch model is cleared; this
		// needs the switches array to have at least one entry.
		if (!system_configuration.use_switches) {
			system_configuration.num_switches = 0;
			system_configuration.switches[0].model = "";	// clear the switch model when switches are not used
		}
	}

	// called from UI thread
	private void loadSequence(String name, boolean use_sync) {
		if (use_sync) {		// setting to true calls from user interface, ensures threads are sync'd before manipulating modes/states
			sequence_loading = true;				// signal worker to release connections and stop start request polling
			// Waits at most 20 times 50 ms, about one second, for the worker to acknowledge, then
			// loads anyway.
			int limit = 0;

			while (!sequence_loading_acknowledged)	// wait for worker to see loading flag and release tester
			{
				if (limit++ < 20) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) { }					
				} else break;
			}
			// Reset so the next load has to wait for a new acknowledgement.
			sequence_loading_acknowledged = false;
		}

		sequence = TestSequence.load(name);
		UserSettings.test_name = name;

		sequence_switching_valid = sequence.validateSwitchConfiguration(system_configuration);
		if (!sequence_switching_valid) {
			System.out.println("switch configuration invalid");
		}

		// Old results are dropped so a step-table click cannot show another sequence's results.
		results = null;

		grpSequenceErrors.setVisible(false);
		lblSequenceResult.setVisible(false);
		lblStepResult.setVisible(false);
		grpSequenceErrors.setVisible(false);
		btnSaveCsv.setVisible(false);
		btnSavePdf.setVisible(false);
		btnPrint.setVisible(false);
		btnExportChartData.setVisible(false);

		for (int m=0; m<3; m++) {
			metricDisplays[m].group.setVisible(false);
			metricDisplays[m].chart.setVisible(false);
		}

		// The sequence's default model fills the field only when one is defined; otherwise the
		// operator's entry stays.
		if (!sequence.dut_settings.model.isEmpty()) {
			textDutModel.setText(sequence.dut_settings.model);
		}

		tableStepList.removeAll();
		int sid = 0;
		TestStep step;

		// One row is added for each step until getStep returns null, so row indexes match step
		// indexes.
		while (true) {
			step = sequence.getStep(sid);
			if (null == step) break;

			TableItem n_item = new TableItem(tableStepList, SWT.NONE);
			n_item.setText(new String[] {"#" + (sid+1), step.getName() });

			sid++;
		}

		lblSequenceProgress.setVisible(false);
		progressBarSequence.setVisible(false);
		lblProgramActivity.setVisible(false);

		// clear the product key so the sequence is sent to the tester on the next run
		sequence_key = "";

		// Cleared last, so the waiting worker resumes only after the new sequence and key are
		// fully in place.
		sequence_loading = false;
	}

	private Chart blankChart(Composite c, String title, String ylabel, Color lcolor) {
		// Builds a chart that fills its composite and holds one line series named "series". Other
		// methods look this series up by name, and two zero points give the axes an initial range.
		Chart chart = new Chart(c, SWT.NONE);

		chart.setBackground(SWTResourceManager.getColor(220,  220,  220));
		chart.setBackgroundInPlotArea(SWTResourceManager.getColor(230, 230, 230));

		ILegend legend = chart.getLegend();
		legend.setVisible(false);

		// set titles
		chart.getTitle().setText(title);
		chart.getTitle().setVisible(false);
		chart.getAxisSet().getXAxis(0).getTitle().setText("Time Index");
		chart.getAxisSet().getYAxis(0).getTitle().setText(ylabel);

		Font font = SWTResourceManager.getFont("Tahoma", 8, SWT.ITALIC);
		Color tcolor = SWTResourceManager.getColor(0, 121, 193);

		chart.getTitle().setFont(font);
		chart.getAxisSet().getXAxis(0).getTitle().setFont(font);
		chart.getAxisSet().getYAxis(0).getTitle().setFont(font);
		chart.getAxisSet().getXAxis(0).getTick().setFont(font);
		chart.getAxisSet().getYAxis(0).getTick().setFont(font);

		chart.getAxisSet().getXAxis(0).getTitle().setForeground(tcolor);
		chart.getAxisSet().getYAxis(0).getTitle().setForeground(tcolor);
		chart.getAxisSet().getXAxis(0).getTick().setForeground(tcolor);
		chart.getAxisSet().getYAxis(0).getTick().setForeground(tcolor);

		// The name "series" must match the getSeries("series") lookups in the display and update
		// methods.
		ILineSeries<?> lineSeries = (ILineSeries<?>) chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "series");
		lineSeries.setLineStyle(LineStyle.SOLID);
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setLineWidth(3);
		lineSeries.setLineColor(lcolor);
		double[] fake_data = { 0.0, 0.0 };		// fill arrays for Y axis
		lineSeries.setYSeries(fake_data);		

		chart.getAxisSet().adjustRange();
		
		// FillLayout makes the chart take the whole 704 by 110 area of its composite.
		c.setLayout(new FillLayout());
		c.layout(true, true);
		
		return chart;
	}

	// during construction, we have a UI thread
	public MainRunView(Composite parent, int style) {
		super(parent, style);

		this.setBackground(SWTResourceManager.getColor(240,  240,  240));

		this.display = parent.getDisplay();

		// Loaded before any widget is built, because the sequence names, the configuration label
		// and the startup decision all depend on it.
		loadConfiguration();

		this.working_step_index = 0;

		if (!system_configuration.series.isEmpty()) {
			this.sequence_names = TestSequence.getNames(system_configuration.series);
		}

		Group groupLabelConfiguration = new Group(this, SWT.NONE);
		groupLabelConfiguration.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupLabelConfiguration.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupLabelConfiguration.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupLabelConfiguration.setText("Configuration");
		groupLabelConfiguration.setBounds(10, 0, 223, 70);

		lblConfiguration = new Label(groupLabelConfiguration, SWT.NONE);
		lblConfiguration.setFont(SWTResourceManager.getFont("Arial", 9, SWT.ITALIC));
		lblConfiguration.setBounds(10, 26, 157, 15);
		if (!system_configuration.loaded_name.isEmpty()) {
			lblConfiguration.setText(system_configuration.loaded_name + " (" + system_configuration.series + ")");
		}

		lblTesterIdn = new Label(groupLabelConfiguration, SWT.NONE);
		lblTesterIdn.setBounds(10, 44, 157, 23);

		Group grpSequenceSelect = new Group(this, SWT.NONE);
		grpSequenceSelect.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpSequenceSelect.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpSequenceSelect.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpSequenceSelect.setText("Sequence");
		grpSequenceSelect.setBounds(257, 0, 174, 70);

		comboSequenceList = new Combo(grpSequenceSelect, SWT.NONE);
		comboSequenceList.setToolTipText("Selects the sequence to execute.");
		comboSequenceList.setBounds(10, 26, 154, 23);

		// Selecting a sequence reloads it through the worker handshake.
		comboSequenceList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Acts only on a selection without keyboard modifiers (GTK sets the mouse button's
				// bit), and never while a sequence is running.
				if ((event.stateMask & SWT.MODIFIER_MASK) == 0) {
					if (!sequence_running) {
						loadSequence(comboSequenceList.getText(), true);
					}					
				}
			}
		});

		comboSequenceList.setItems(sequence_names);
		comboSequenceList.setEnabled(false);

		btnCheckFastRestart = new Button(grpSequenceSelect, SWT.CHECK);
		btnCheckFastRestart.setSelection(true);		// checked by default
		btnCheckFastRestart.setBounds(10, 50, 93, 16);
		btnCheckFastRestart.setText("Fast Restart");

		Group grpDut = new Group(this, SWT.NONE);
		grpDut.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpDut.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpDut.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpDut.setText("DUT");
		grpDut.setBounds(459, 0, 460, 70);

		Label lblModel = new Label(grpDut, SWT.NONE);
		lblModel.setBounds(10, 25, 43, 15);
		lblModel.setText("Model");

		textDutModel = new Text(grpDut, SWT.BORDER);
		textDutModel.setToolTipText("Specify the model name to record with the test result.");
		textDutModel.setBounds(61, 22, 159, 21);
		// k adds the modifier state to the key code, so only a plain Enter or keypad Enter
		// matches.
		textDutModel.addListener (SWT.KeyUp, new Listener () {
			public void handleEvent (Event e) {
				e.doit = false;
				int k = e.stateMask + e.keyCode;
				if ((k == SWT.KEYPAD_CR) || (k == SWT.CR)) {
					// A model that maps to a sequence valid for this series loads that sequence,
					// unless a run is going on. Focus moves to the serial field in every case.
					String s = DutSettings.modelToSequence(textDutModel.getText());
					// busy_working_flag is set by runTestSequence through QtInsite.setBusy, so a
					// model entry cannot swap sequences during a run.
					if (null != s && !QtInsite.busy_working_flag)
					{
						if (TestSequence.valid(s, system_configuration.series)) {
							loadSequence(s, true);
							comboSequenceList.setText(s);
						}
					}
					textDutSerialNumber.setFocus();
					textDutSerialNumber.setSelection(0, 99);
				}
			}
		});

		Label lblSerial = new Label(grpDut, SWT.NONE);
		lblSerial.setBounds(226, 25, 43, 15);
		lblSerial.setText("Serial #");

		textDutSerialNumber = new Text(grpDut, SWT.BORDER);
		textDutSerialNumber.setToolTipText("Specify the serial number to record with the test results.");
		textDutSerialNumber.setBounds(275, 22, 176, 21);
		// Enter starts a run only when the sequence's settings allow it; the worker picks up
		// signal_start on its next 100 ms pass.
		textDutSerialNumber.addListener (SWT.KeyUp, new Listener () {
			public void handleEvent (Event e) {
				e.doit = false;
				int k = e.stateMask + e.keyCode;
				if ((k == SWT.KEYPAD_CR) || (k == SWT.CR)) {
					if (sequence.dut_settings.serial_number_enter_starts)
						signal_start = true;
				}
			}
		});

		Label lblNotes = new Label(grpDut, SWT.NONE);
		lblNotes.setText("Notes");
		lblNotes.setBounds(10, 46, 43, 15);

		textNotes = new Text(grpDut, SWT.BORDER);
		textNotes.setToolTipText("Specify notes  to record with the test results.");
		textNotes.setBounds(61, 46, 159, 21);

		btnRunUntilFail = new Button(grpDut, SWT.CHECK);
		btnRunUntilFail.setBounds(275, 50, 176, 16);
		btnRunUntilFail.setText("Continuously run until fail");

		lblStartButton = new Label(this, SWT.NONE);
		lblStartButton.setToolTipText("Double click to start the test.");
		lblStartButton.setImage(SWTResourceManager.getImage("images/start_button.png"));
		lblStartButton.setBounds(945, 10, 50, 50);
		lblStartButton.setVisible(false);

		// Before a start, combo text that differs from the loaded test name must name a valid
		// sequence for the series, and that sequence is loaded. Otherwise an error shows in the
		// Sequence Errors group and nothing starts.
		lblStartButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				String choice = comboSequenceList.getText();
				if (!UserSettings.test_name.equals(choice)) {
					if (!TestSequence.valid(choice, system_configuration.series)) {
						lblSequenceErrors.setText("The typed sequence does not exist");
						grpSequenceErrors.setVisible(true);
						return;
					}
					loadSequence(choice, true);
				}

				// For a sequence with a switch step, both the sequence's own check and the
				// tester's check must pass before a run may start.
				if (sequence.loaded_switch_step) {
					if (sequence_switching_valid && sequence.tester.switchingValid(tester_model, system_configuration)) {
						signal_start = true;
					} else {
						lblSequenceErrors.setText("Switch settings mismatch");
						grpSequenceErrors.setVisible(true);
					}
				} else {
					fast_restart = btnCheckFastRestart.getSelection();		// just get selection here instead of continually track it in real time
					signal_start = true;
				}
			}
		});

		lblStopButton = new Label(this, SWT.NONE);
		lblStopButton.setToolTipText("Double click to halt the test.");
		lblStopButton.setImage(SWTResourceManager.getImage("images/stop_button.png"));
		lblStopButton.setBounds(945, 10, 50, 50);
		lblStopButton.setVisible(false);
		// The worker's poll loop sees signal_abort within about 50 ms, stops the steps and sends
		// "abort" to the tester.
		lblStopButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				signal_abort = true;
			}
		});

		lblConectionError = new Label(this, SWT.NONE);
		lblConectionError.setVisible(false);
		lblConectionError.setImage(SWTResourceManager.getImage("images/connection_error_label.png"));
		lblConectionError.setBounds(945, 10, 50, 50);
		// A double-click retries the whole connect-and-validate sequence in a new worker.
		lblConectionError.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				launchTestControl();		// for user to manually retry connection to tester
			}
		});

		lblKeyError = new Label(this, SWT.NONE);
		lblKeyError.setVisible(false);
		lblKeyError.setImage(SWTResourceManager.getImage("images/key_error_label.png"));
		lblKeyError.setBounds(945, 10, 50, 50);

		lblBusyWorking = new Label(this, SWT.NONE);
		lblBusyWorking.setBounds(925, 88, 70, 70);

		lblSequenceProgress = new Label(this, SWT.NONE);
		lblSequenceProgress.setAlignment(SWT.RIGHT);
		lblSequenceProgress.setBounds(10, 76, 104, 19);
		lblSequenceProgress.setText("Sequence progress");

		progressBarSequence = new ProgressBar(this, SWT.NONE);
		progressBarSequence.setBounds(120, 76, 311, 19);

		lblSequenceProgress.setVisible(false);
		progressBarSequence.setVisible(false);

		lblSequenceResult = new Label(this, SWT.NONE);
		lblSequenceResult.setForeground(SWTResourceManager.getColor(51, 170, 51));
		lblSequenceResult.setBackground(SWTResourceManager.getColor(245, 245, 245));
		lblSequenceResult.setBounds(257, 76, 124, 19);
		lblSequenceResult.setText("Sequence Result: Pass");
		lblSequenceResult.setVisible(false);

		lblProgramActivity = new Label(this, SWT.BORDER | SWT.SHADOW_IN);
		lblProgramActivity.setText("Some activity");
		lblProgramActivity.setBounds(120, 101, 311, 29);
		lblProgramActivity.setVisible(false);

		lblStepProgress = new Label(this, SWT.NONE);
		lblStepProgress.setAlignment(SWT.RIGHT);
		lblStepProgress.setText("Step Progress");
		lblStepProgress.setBounds(10, 139, 104, 19);

		progressBarStep = new ProgressBar(this, SWT.NONE);
		progressBarStep.setBounds(120, 139, 165, 19);

		lblStepProgress.setVisible(false);
		progressBarStep.setVisible(false);

		lblStepResult = new Label(this, SWT.NONE);
		lblStepResult.setForeground(SWTResourceManager.getColor(255, 51, 51));
		lblStepResult.setBackground(SWTResourceManager.getColor(245, 245, 245));
		lblStepResult.setText("Step Result: Pass");
		lblStepResult.setBounds(10, 136, 160, 19);
		lblStepResult.setVisible(false);

		btnExportChartData = new Button(this, SWT.NONE);
		btnExportChartData.setToolTipText("Click to save the charted measurement data in a CSV file.");
		btnExportChartData.setBounds(291, 129, 109, 29);
		btnExportChartData.setText("Export Chart Data");
		btnExportChartData.setVisible(false);
		
		btnExportChartData.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports the chart data of the step last shown by displayStepResults.
				results.exportChartData(working_step_index, parent);
			}
		});

		btnContinue = new Button(this, SWT.NONE);
		btnContinue.setFont(SWTResourceManager.getFont("Segoe UI", 22, SWT.NORMAL));
		btnContinue.setBounds(459, 88, 136, 50);
		btnContinue.setText("Continue");
		btnContinue.setVisible(false);

		btnContinue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnContinue.setVisible(false);
				signal_continue = true;
			}
		});

		grpSequenceErrors = new Group(this, SWT.NONE);
		grpSequenceErrors.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpSequenceErrors.setText("Sequence Errors");
		grpSequenceErrors.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpSequenceErrors.setBounds(459, 77, 301, 82);
		grpSequenceErrors.setVisible(false);

		lblSequenceErrors = new Label(grpSequenceErrors, SWT.WRAP | SWT.VERTICAL);
		lblSequenceErrors.setVisible(true);
		lblSequenceErrors.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
		lblSequenceErrors.setBounds(10, 15, 281, 67);

		btnSavePdf = new Button(this, SWT.NONE);
		btnSavePdf.setToolTipText("Save the test results as a formatted report in a PDF file.");
		btnSavePdf.setBounds(845, 75, 75, 25);
		btnSavePdf.setText("Save PDF");
		btnSavePdf.setVisible(false);

		btnSavePdf.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// These buttons are shown only after a run, when results holds that run's data.
				results.saveAsPdf(parent);
			}
		});

		btnSaveCsv = new Button(this, SWT.NONE);
		btnSaveCsv.setToolTipText("Save the test results in a CSV file.");
		btnSaveCsv.setBounds(845, 105, 75, 25);
		btnSaveCsv.setText("Save CSV");
		btnSaveCsv.setVisible(false);

		btnSaveCsv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				results.saveAsCsv(parent);
			}
		});

		btnPrint = new Button(this, SWT.NONE);
		btnPrint.setToolTipText("Print the test results.");
		btnPrint.setBounds(845, 133, 75, 25);
		btnPrint.setText("Print");
		btnPrint.setVisible(false);

		btnPrint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				results.printReport(parent);
			}
		});

		Group groupStepList = new Group(this, SWT.NONE);
		groupStepList.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupStepList.setText("Steps");
		groupStepList.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupStepList.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupStepList.setBounds(10, 164, 159, 336);

		tableStepList = new Table(groupStepList, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.NO_SCROLL);
		tableStepList.setBounds(10, 30, 137, 296);
		tableStepList.setLinesVisible(true);

		// Clicking a row shows that step's stored metrics and charts, but only once a run has
		// produced results.
		tableStepList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int si = tableStepList.getSelectionIndex();

				if (si != -1) {
					if (results != null) {
						displayStepResults(si);
					}
				}
			}
		});

		TableColumn tblColStepNum = new TableColumn(tableStepList, SWT.NONE);
		tblColStepNum.setWidth(37);
		tblColStepNum.setText("#");

		TableColumn tblColStepInfo = new TableColumn(tableStepList, SWT.NONE);
		tblColStepInfo.setWidth(100);
		tblColStepInfo.setText("Steps");

		groupMetric1 = new Group(this, SWT.NONE);
		groupMetric1.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		groupMetric1.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupMetric1.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupMetric1.setBounds(175, 164, 110, 110);
		groupMetric1.setVisible(false);

		lblMetricValue1 = new Label(groupMetric1, SWT.NONE);
		lblMetricValue1.setAlignment(SWT.RIGHT);
		lblMetricValue1.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblMetricValue1.setBounds(5, 42, 100, 26);

		compChart1 = new Composite(this, SWT.NONE);
		compChart1.setBounds(291, 164, 704, 110);
		compChart1.setVisible(false);

		groupMetric2 = new Group(this, SWT.NONE);
		groupMetric2.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupMetric2.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		groupMetric2.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupMetric2.setBounds(175, 276, 110, 110);
		groupMetric2.setVisible(false);

		lblMetricValue2 = new Label(groupMetric2, SWT.NONE);
		lblMetricValue2.setAlignment(SWT.RIGHT);
		lblMetricValue2.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblMetricValue2.setBounds(5, 42, 100, 26);

		compChart2 = new Composite(this, SWT.NONE);
		compChart2.setBounds(291, 276, 704, 110);
		compChart2.setVisible(false);

		groupMetric3 = new Group(this, SWT.NONE);
		groupMetric3.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupMetric3.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		groupMetric3.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupMetric3.setBounds(175, 388, 110, 110);
		groupMetric3.setVisible(false);

		lblMetricValue3 = new Label(groupMetric3, SWT.NONE);
		lblMetricValue3.setAlignment(SWT.RIGHT);
		lblMetricValue3.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblMetricValue3.setBounds(5, 42, 100, 26);

		compChart3 = new Composite(this, SWT.NONE);
		compChart3.setBounds(291, 388, 704, 110);
		compChart3.setVisible(false);

		// Binds the three slots to their widgets; the charts are attached below, once blankChart
		// has built them.
		metricDisplays = new MetricDisplay[3];
		metricDisplays[0] = new MetricDisplay();
		metricDisplays[1] = new MetricDisplay();
		metricDisplays[2] = new MetricDisplay();

		metricDisplays[0].group = groupMetric1;
		metricDisplays[0].value = lblMetricValue1;
		metricDisplays[0].comp = compChart1;

		metricDisplays[1].group = groupMetric2;
		metricDisplays[1].value = lblMetricValue2;
		metricDisplays[1].comp = compChart2;

		metricDisplays[2].group = groupMetric3;
		metricDisplays[2].value = lblMetricValue3;
		metricDisplays[2].comp = compChart3;

		// Each slot has its own line color: red, green and blue.
		Chart ch = blankChart(compChart1, "Chart 1", "Units", SWTResourceManager.getColor(255, 0, 0));
		ch.setVisible(false);
		metricDisplays[0].chart = ch;

		ch = blankChart(compChart2, "Chart 2", "Units", SWTResourceManager.getColor(0, 128, 64));
		ch.setVisible(false);
		metricDisplays[1].chart = ch;

		ch = blankChart(compChart3, "Chart 3", "Units", SWTResourceManager.getColor(0, 128, 255));
		ch.setVisible(false);
		metricDisplays[2].chart = ch;

		lblInfoText = new Label(this, SWT.BORDER | SWT.WRAP);
		lblInfoText.setBounds(175, 164, 300, 300);
		lblInfoText.setVisible(false);

		lblInfoGraphic = new Label(this, SWT.NONE);
		lblInfoGraphic.setBounds(480, 164, 515, 300);
		lblInfoGraphic.setVisible(false);

		rgen = new Random(System.currentTimeMillis());		// random number to set a new product key that checks if recipe has been run

		// The last test name is reused when it is still valid for the series, otherwise the first
		// listed sequence. use_sync is false because no worker exists yet to acknowledge.
		if (!UserSettings.test_name.isEmpty() && TestSequence.valid(UserSettings.test_name, system_configuration.series)) {
			comboSequenceList.setText(UserSettings.test_name);
			loadSequence(UserSettings.test_name, false);
		} else if (sequence_names.length > 0) {
			comboSequenceList.setText(sequence_names[0]);
			loadSequence(sequence_names[0], false);
		}

		if (sequence != null)
			if (!sequence.loaded_name.isEmpty())
				comboSequenceList.setText(sequence.loaded_name);

		Utils.placeGroupChildren(this);

		lblConnecting = new Label(this, SWT.NONE);
		lblConnecting.setAlignment(SWT.CENTER);
		lblConnecting.setBounds(926, 66, 70, 15);
		lblConnecting.setText("Connecting");
		lblConnecting.setVisible(false);

		// The worker starts only with a loaded configuration and a sequence; otherwise an
		// information box explains which is missing.
		if (!system_configuration.loaded_name.isEmpty() && (sequence != null)) {
			launchTestControl();
		} else {
			MessageBox wd = new MessageBox(display.getActiveShell(), SWT.OK | SWT.ICON_INFORMATION);
			wd.setText("Information");
			if (system_configuration.loaded_name.isEmpty() && (sequence != null))
				wd.setMessage("The system has not been configured.");
			else
				wd.setMessage("No sequence is available.");
			wd.open();
		}

		textDutModel.setFocus();

		// If a worker ever started, EXIT makes manageTestStart stop, disable remote start and
		// close connections. The UI thread then waits up to 20 seconds for the thread to end.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				System.out.println("run disposing");
				if (run_sequence_worker != null) {
					if (run_sequence_worker.getState() == Thread.State.TERMINATED) {
						System.out.println("run worker thread idle");
					} else {
						System.out.println("must halt run worker thread");						
					}
				} else {
					System.out.println("no worker thread");					
				}
				// NONE means no worker ever ran, so there is nothing to stop or join.
				if (sequence_worker_state != worker_state_t.worker_state_NONE) {
					sequence_worker_state = worker_state_t.worker_state_EXIT;
					try {
						run_sequence_worker.join(20000);
					} catch (InterruptedException e1) {
						System.out.println("run join error");
					}
					System.out.println("run worker joined");
				}
			}
		});
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
