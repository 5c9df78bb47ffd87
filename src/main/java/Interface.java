import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A link to a tester or a switch. Commands are lines ending in '\n'; replies are read a line at a
 * time by getResponse, or as raw bytes by read. Bytes past a reply line wait for the next read.
 */
public abstract class Interface {
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/** Opens the link with its settings array; 0 when open. */
	public abstract int open(String[] settings);

	public abstract void close();

	/** Writes n bytes; 0 when written. */
	public abstract int write(byte[] data, int n);

	/** Whether replies arrive as a stream of bytes rather than as whole messages. */
	public abstract boolean isByteStream();

	/** Reads what arrives within ms milliseconds: the count, 0 for nothing, -1 when the link is gone. */
	protected abstract int readRaw(byte[] buffer, int n, int ms);

	public int sendCommand(String text) {
		byte[] b = (text + "\n").getBytes(StandardCharsets.UTF_8);
		return write(b, b.length);
	}

	/** Bytes received, waiting at most a short time so a reader loop can stop. */
	public int read(byte[] buffer, int n) {
		synchronized (pending) {
			if (pending.size() > 0) {
				byte[] p = pending.toByteArray();
				int c = Math.min(n, p.length);
				System.arraycopy(p, 0, buffer, 0, c);
				pending.reset();
				pending.write(p, c, p.length - c);
				return c;
			}
		}
		return readRaw(buffer, n, 100);
	}

	/** The next reply line, trimmed, or null when none is complete within ms milliseconds. */
	public String getResponse(int ms) {
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[1024];
		synchronized (pending) {
			while (true) {
				byte[] p = pending.toByteArray();
				for (int i = 0; i < p.length; i++) {
					if (p[i] == '\n') {
						pending.reset();
						pending.write(p, i + 1, p.length - i - 1);
						return new String(p, 0, i, StandardCharsets.UTF_8).trim();
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				int n = readRaw(buf, buf.length, (int) left);
				if (n < 0) return null;
				pending.write(buf, 0, n);
			}
		}
	}
}
