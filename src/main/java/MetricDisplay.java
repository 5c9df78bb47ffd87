import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swtchart.Chart;

/** One of the Run view's three metric slots: its group, value, chart and live samples. */
public class MetricDisplay {
	Group group;
	Label value;
	Composite comp;
	Chart chart;
	double[] data = new double[0];
}
