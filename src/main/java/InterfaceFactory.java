/*
 * Creates Interface links for RS232 through jSerialComm, Ethernet through a TCP socket, USB
 * through a usbtmc device file and GPIB through the linux-gpib library loaded by JNA. getIo maps a
 * physical_interface_t to a fresh, unopened link, which the caller then opens with the settings
 * array for that type; each open returns 0 on success and 1 on failure. GPIB links open only after
 * loadDlls has found the library. The port and device lists supply the configuration screen's
 * choices.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

/**
 * Makes the links of the four physical interfaces. Settings arrays: RS232 {port, baud}, Ethernet
 * {address}, USB {device}, GPIB {controller, address}.
 */
public class InterfaceFactory {
	public enum physical_interface_t { physical_rs232, physical_ethernet, physical_usb, physical_gpib }

	/**
	 * Every Ethernet link connects to this TCP port; only the host comes from the settings.
	 */
	static final int ETHERNET_PORT = 5025;

	/** The GPIB library (linux-gpib), when it is installed. */
	public interface GpibLibrary extends Library {
		int ibdev(int board, int pad, int sad, int tmo, int eot, int eos);
		int ibwrt(int ud, byte[] buf, NativeLong count);
		int ibrd(int ud, byte[] buf, NativeLong count);
		int ibonl(int ud, int online);
		int ThreadIbcnt();
	}

	static GpibLibrary gpib;

	public static void loadDlls() {
		try {
			// Throwable is caught because a missing native library surfaces as an Error, not an
			// Exception; gpib then stays null and GPIB is reported unavailable.
			gpib = Native.load("gpib", GpibLibrary.class);
		} catch (Throwable e) {
			gpib = null;
		}
	}

	public static boolean haveGpib() {
		return gpib != null;
	}

	public static String[] getRs232PortList() {
		return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).toArray(String[]::new);
	}

	public static String[] getUsbDeviceList() {
		// list gives null when /dev cannot be read; the names are sorted so the choices keep a
		// stable order.
		String[] names = new File("/dev").list((dir, name) -> name.startsWith("usbtmc"));
		if (names == null) return new String[0];
		Arrays.sort(names);
		return Arrays.stream(names).map(n -> "/dev/" + n).toArray(String[]::new);
	}

	public static Interface getIo(physical_interface_t type) {
		switch (type) {
		case physical_rs232: return new Rs232();
		case physical_usb: return new Usb();
		case physical_gpib: return new Gpib();
		default: return new Ethernet();
		}
	}

	static class Ethernet extends Interface {
		Socket socket;
		InputStream in;

		public int open(String[] settings) {
			try {
				socket = new Socket();
				// Connect gives up after 3000 ms; the failure path closes the half-made socket and
				// returns 1.
				socket.connect(new InetSocketAddress(settings[0], ETHERNET_PORT), 3000);
				// Turns off Nagle batching so each short command line goes out at once.
				socket.setTcpNoDelay(true);
				in = socket.getInputStream();
				return 0;
			} catch (IOException | RuntimeException e) {
				close();
				return 1;
			}
		}

		public void close() {
			try {
				if (socket != null) socket.close();
			} catch (IOException e) { }
			socket = null;
		}

		public int write(byte[] data, int n) {
			try {
				socket.getOutputStream().write(data, 0, n);
				socket.getOutputStream().flush();
				return 0;
			} catch (IOException | NullPointerException e) {
				return 1;
			}
		}

		public boolean isByteStream() { return true; }

		protected int readRaw(byte[] buffer, int n, int ms) {
			try {
				// A socket timeout of 0 would mean waiting forever, so at least 1 ms is set;
				// in.read returns -1 at end of stream, which callers take as the link being gone.
				socket.setSoTimeout(Math.max(1, ms));
				return in.read(buffer, 0, n);
			} catch (SocketTimeoutException e) {
				return 0;
			} catch (IOException | NullPointerException e) {
				return -1;
			}
		}
	}

	static class Rs232 extends Interface {
		SerialPort port;

		public int open(String[] settings) {
			try {
				port = SerialPort.getCommPort(settings[0]);
				port.setBaudRate(Integer.parseInt(settings[1]));
				return port.openPort() ? 0 : 1;
			} catch (RuntimeException e) {		// no such port, or a baud rate that is no number
				return 1;
			}
		}

		public void close() {
			if (port != null) port.closePort();
		}

		public int write(byte[] data, int n) {
			return port.writeBytes(data, n) == n ? 0 : 1;
		}

		public boolean isByteStream() { return true; }

		protected int readRaw(byte[] buffer, int n, int ms) {
			// Semi-blocking: readBytes returns once any bytes arrive, or after ms milliseconds
			// with 0.
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0);
			return port.readBytes(buffer, n);
		}
	}

	/** USBTMC device file: each read returns one whole reply message. */
	static class Usb extends Interface {
		RandomAccessFile device;

		public int open(String[] settings) {
			if (!new File(settings[0]).exists()) return 1;		// "rw" would create a missing device as a plain file
			try {
				device = new RandomAccessFile(settings[0], "rw");
				return 0;
			} catch (IOException e) {
				return 1;
			}
		}

		public void close() {
			try {
				if (device != null) device.close();
			} catch (IOException e) { }
		}

		public int write(byte[] data, int n) {
			try {
				device.write(data, 0, n);
				return 0;
			} catch (IOException e) {
				return 1;
			}
		}

		public boolean isByteStream() { return false; }

		protected int readRaw(byte[] buffer, int n, int ms) {
			try {
				// read gives -1 at end of file, mapped here to 0, nothing received.
				return Math.max(0, device.read(buffer, 0, n));
			} catch (IOException e) {
				return 0;		// the driver times out when the device has nothing to say
			}
		}
	}

	static class Gpib extends Interface {
		/**
		 * The error bit of the status word that ibwrt and ibrd return.
		 */
		static final int ERR = 0x8000;
		static final int T1s = 11;
		int ud = -1;

		public int open(String[] settings) {
			if (gpib == null) return 1;
			try {
				// Board settings[0], primary address settings[1], no secondary address, EOI
				// asserted on the last byte written, and no end-of-string character.
				ud = gpib.ibdev(Integer.parseInt(settings[0]), Integer.parseInt(settings[1]), 0, T1s, 1, 0);
			} catch (NumberFormatException e) {
				return 1;
			}
			return ud < 0 ? 1 : 0;
		}

		public void close() {
			// ibonl with 0 takes the device offline and frees the descriptor.
			if (ud >= 0) gpib.ibonl(ud, 0);
			ud = -1;
		}

		public int write(byte[] data, int n) {
			return (gpib.ibwrt(ud, data, new NativeLong(n)) & ERR) != 0 ? 1 : 0;
		}

		public boolean isByteStream() { return false; }

		protected int readRaw(byte[] buffer, int n, int ms) {
			if ((gpib.ibrd(ud, buffer, new NativeLong(n)) & ERR) != 0) return 0;
			// ThreadIbcnt gives the byte count of this thread's last GPIB call, the read just
			// done.
			return gpib.ThreadIbcnt();
		}
	}
}
