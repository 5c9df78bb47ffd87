import org.eclipse.swt.widgets.Composite;

/** The V10x DCIR step has the 95x step's settings fields, so it shares that editor. */
public class V10xDCIR_Edit {
	public static Composite editor(Composite parent, TesterSettings tester, V10xDCIR step) {
		return Nine5xDCIR_Edit.editor(parent, tester, step);
	}

	public static void fetch(V10xDCIR step) {
		Nine5xDCIR_Edit.fetch(step);
	}
}
