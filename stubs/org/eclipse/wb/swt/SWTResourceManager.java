/*
 * Stand-in for WindowBuilder's SWTResourceManager, which no package registry serves.
 * Only the three calls this program makes: cached colours, fonts and images.
 * Images are read from a file path relative to the working directory; a missing file gives null.
 */
package org.eclipse.wb.swt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(r + "," + g + "," + b, k -> new Color(Display.getCurrent(), r, g, b));
	}

	public static Font getFont(String name, int size, int style) {
		return fonts.computeIfAbsent(name + "|" + size + "|" + style, k -> new Font(Display.getCurrent(), name, size, style));
	}

	public static Image getImage(String path) {
		if (!images.containsKey(path))
			images.put(path, new File(path).isFile() ? new Image(Display.getCurrent(), path) : null);
		return images.get(path);
	}
}
