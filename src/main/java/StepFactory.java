/** The step types of one tester series. */
public class StepFactory {
	final String series;

	StepFactory(String series) {
		this.series = series;
	}

	public static StepFactory makeStepFactory(String series) {
		return new StepFactory(series);
	}

	public String[] getStepTypes() {
		return new String[] {"DCIR"};
	}

	/** The class of a step type in this series, or null for an unknown type. */
	public Class<? extends TestStep> stepClass(String type) {
		if (!"DCIR".equals(type)) return null;
		return "V10x".equals(series) ? V10xDCIR.class : Nine5xDCIR.class;
	}

	public TestStep newStep(String type) {
		return TestSequence.loadStep(this, type, "{}");
	}
}
