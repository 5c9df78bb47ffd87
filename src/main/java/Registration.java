import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Licence check. Operating keys sit one per line in registration.txt (working directory).
 * A key is base64("model,serial,expiry") + "." + base64(Ed25519 signature of those bytes);
 * expiry is yyyy-MM-dd, or empty for a permanent key. Only keys that verify against the
 * public key below are kept, and a tester may run only with an unexpired key for its own
 * model and serial number. Keys are made elsewhere; this class can only check them.
 */
public class Registration {
	/** Ed25519 public key, Base64 X.509 SubjectPublicKeyInfo. */
	private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAnOAd1HBzeDrd5S2Lc1yrPrCnSftRFH5cMVGiyEPVIUw=";
	private static final File FILE = new File("registration.txt");

	/** One verified key; expiry null means permanent. */
	private record Key(String model, String serial, LocalDate expiry) {
		boolean inDate() { return expiry == null || !LocalDate.now().isAfter(expiry); }
	}

	private static PublicKey publicKey;
	private static volatile List<Key> keys = List.of();

	/** Loads the public key and reads the key file. Called once at start. */
	public static synchronized void init() {
		load();
	}

	/** (Re)reads registration.txt, keeping only well-formed, well-signed keys. */
	public static synchronized void load() {
		List<Key> found = new ArrayList<>();
		try {
			if (publicKey == null) publicKey = KeyFactory.getInstance("Ed25519")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
			if (FILE.isFile()) {
				String text = new String(Files.readAllBytes(FILE.toPath()), StandardCharsets.UTF_8);
				for (String line : text.split("\\R")) {
					Key k = parse(line.replace("\uFEFF", "").trim());
					if (k != null) found.add(k);
				}
			}
		} catch (Exception e) {
			// unreadable file or key: keep whatever verified so far
		}
		keys = List.copyOf(found);
	}

	/** The key on one line if it is well formed and its signature verifies, else null. */
	private static Key parse(String line) {
		try {
			int dot = line.indexOf('.');
			if (line.isEmpty() || dot < 0 || dot != line.lastIndexOf('.')) return null;
			byte[] payload = Base64.getDecoder().decode(line.substring(0, dot));
			byte[] sig = Base64.getDecoder().decode(line.substring(dot + 1));
			Signature v = Signature.getInstance("Ed25519");
			v.initVerify(publicKey);
			v.update(payload);
			if (!v.verify(sig)) return null;
			String[] f = new String(payload, StandardCharsets.UTF_8).split(",", -1);
			if (f.length != 3 || f[0].isEmpty() || f[1].isEmpty()) return null;
			return new Key(f[0], f[1], f[2].isEmpty() ? null : LocalDate.parse(f[2]));
		} catch (Exception e) {
			return null;	// bad Base64, bad signature, bad date...
		}
	}

	/** True only if a verified key for exactly this model and serial is in date today. */
	public static boolean validate(String model, String serial) {
		if (model == null || serial == null) return false;
		for (Key k : keys)
			if (k.model().equals(model) && k.serial().equals(serial) && k.inDate()) return true;
		return false;
	}

	/** Over the verified keys: 0 permanent key, 2 temporary key in date, 3 all expired, 1 none. */
	public static int status() {
		List<Key> ks = keys;
		if (ks.isEmpty()) return 1;
		if (ks.stream().anyMatch(k -> k.expiry() == null)) return 0;
		return ks.stream().anyMatch(Key::inDate) ? 2 : 3;
	}
}
