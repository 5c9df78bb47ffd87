/** One step's outcome: status flags, the tester's result line, final metrics and chart samples. */
public class StepResults {
	int status = 0x40000000;	// not run until the run reaches the step
	String steprslt = "";
	float[] final_metrics;
	float[][] chart_data;

	public StepResults(int num_metrics) {
		chart_data = new float[num_metrics][0];
	}

	public String chartToString(int m) {
		if (m >= chart_data.length) return "";
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < chart_data[m].length; i++) {
			if (i > 0) s.append(",");
			s.append(chart_data[m][i]);
		}
		return s.toString();
	}

	public void setChart(int m, String samples) {
		String[] f = samples.split(",");
		chart_data[m] = new float[f.length];
		for (int i = 0; i < f.length; i++) chart_data[m][i] = Utils.parseFloat(f[i]);
	}
}
