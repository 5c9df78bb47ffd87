import org.eclipse.swt.widgets.Composite;

import com.google.gson.Gson;

/**
 * One step of a test sequence. Its settings are stored as the JSON that toString() writes and
 * TestSequence.loadStep reads back.
 */
public abstract class TestStep {
	public enum step_status_t { running, done, error }

	/** What monitor() saw: the step's state, its progress in percent and the live metrics. */
	public static class StepStatus {
		step_status_t status = step_status_t.running;
		int progress;
		float[] metrics;
	}

	/** Text and picture shown while a step without metrics runs. */
	public static class StepInfo {
		String paragraph = "";
		byte[] image;
	}

	String name = "";
	boolean continue_on_failure = false;
	int step_num;
	/** The step's editor while it is shown. */
	transient Composite edit_widgets;

	public abstract String getType();
	public abstract Composite editor(Composite parent, TesterSettings tester);
	public abstract void fetch();
	public abstract String addStep(TesterSettings settings, Tester tester);
	public abstract String stepSummary();
	public abstract String[][] labels();
	public abstract float[] extractFinal(String steprslt);
	public abstract StepStatus monitor(Interface io_handle, long start_time);
	public abstract boolean needsContinue();
	public abstract String makeCsv(TesterSettings ts, String steprslt);
	public abstract String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level);
	public abstract String[] report(TesterSettings ts, ReportSettings.detail_level_t level);
	public abstract void importQt(String csv_data);

	/** The step's own name, or its type when it has none. */
	public String getName() {
		return name.isEmpty() ? getType() : name;
	}

	public StepInfo information() {
		return null;
	}

	String checkKeyword(hipot_check_t check) {
		return check == hipot_check_t.check_DC_A ? "Amps" : "Ohms";
	}

	String dischargeKeyword(int discharge_type) {
		switch (discharge_type) {
		case 0: return "None";
		case 2: return "Ramp";
		default: return "Fast";
		}
	}

	String abortKeyword() {
		return continue_on_failure ? "Cont" : "Stop";
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
