import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;

/** Images kept in the database as bytes. */
public class ImageTools {
	/** The image a query's first column holds, or null. */
	public static byte[] fetch(String sql) {
		return new AnySql(UserSettings.sql_hostname).queryBlob(sql);
	}

	/** Shows the image on the label, scaled to fit it. */
	public static void draw(Label label, byte[] image) {
		ImageData data = new ImageData(new ByteArrayInputStream(image));
		Rectangle b = label.getBounds();
		double scale = Math.min(1.0, Math.min((double) b.width / data.width, (double) b.height / data.height));
		data = data.scaledTo(Math.max(1, (int) (data.width * scale)), Math.max(1, (int) (data.height * scale)));
		if (label.getImage() != null) label.getImage().dispose();
		label.setImage(new Image(label.getDisplay(), data));
	}
}
