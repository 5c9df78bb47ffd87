/*
 * Admin screen with a user table and a report banner, both read from and written to the database
 * through AnySql. The users field keeps the query rows in table order, so a selected table index
 * picks the user name for Edit and Delete. loadUsers refreshes rows and table together after each
 * change and disables those buttons until a new choice. The banner lives as one row of image bytes
 * in default_banner, replaced as a whole on each change.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Users (added and edited through AdminEditUser, deleted; the primary account, the lowest id, is
 * listed first and cannot be changed) and the default report banner.
 */
public class MainAdminView extends Composite {
	Table tableUsers;
	Button btnAdd;
	Button btnEdit;
	Button btnDelete;
	Label lblBanner;
	Button btnChoose;
	Button btnClear;
	AdminEditUser dialog;	// the open add/edit dialog
	private ArrayList<String[]> users;	// the rows of tableUsers

	@Override
	protected void checkSubclass() {
	}

	public MainAdminView(Composite parent, int style) {
		super(parent, style);

		Group groupUsers = Utils.group(this, "Users", 0, 0, 640, 450);
		tableUsers = new Table(groupUsers, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		tableUsers.setBounds(10, 30, 530, 375);
		tableUsers.setHeaderVisible(true);
		tableUsers.setLinesVisible(true);
		String[] headings = {"Name", "Level", "Default configuration", "Default sequence"};
		int[] widths = {130, 80, 165, 150};
		for (int i = 0; i < headings.length; i++) {
			TableColumn column = new TableColumn(tableUsers, SWT.NONE);
			column.setText(headings[i]);
			column.setWidth(widths[i]);
		}
		// Index 0 is the primary account and -1 means no choice, so Edit and Delete stay disabled
		// for both.
		tableUsers.addListener(SWT.Selection, e -> {
			btnEdit.setEnabled(tableUsers.getSelectionIndex() > 0);
			btnDelete.setEnabled(tableUsers.getSelectionIndex() > 0);
		});
		btnAdd = button(groupUsers, "Add", 550, 30, e -> edit(null));
		btnEdit = button(groupUsers, "Edit", 550, 61, e -> edit(users.get(tableUsers.getSelectionIndex())[0]));
		btnDelete = button(groupUsers, "Delete", 550, 92, e -> {
			// Reloading after the delete keeps the table and users in step with the database.
			new AnySql(UserSettings.sql_hostname).execute("delete from users where name=?",
					users.get(tableUsers.getSelectionIndex())[0]);
			loadUsers();
		});

		Group groupBanner = Utils.group(this, "Report Banner", 646, 0, 348, 450);
		lblBanner = new Label(groupBanner, SWT.CENTER);
		lblBanner.setBackground(SWTResourceManager.getColor(255, 255, 255));
		lblBanner.setBounds(10, 30, 328, 200);
		// The label holds the scaled image made by ImageTools.draw, so that image is freed along
		// with the label.
		lblBanner.addDisposeListener(e -> {
			if (lblBanner.getImage() != null) lblBanner.getImage().dispose();
		});
		btnChoose = button(groupBanner, "Choose...", 10, 240, e -> chooseBanner());
		btnClear = button(groupBanner, "Clear", 95, 240, e -> setBanner(null));

		// btnEdit and btnDelete must exist before loadUsers runs, because it disables them.
		loadUsers();
		showBanner();
	}

	private static Button button(Composite parent, String text, int x, int y, Listener listener) {
		Button b = new Button(parent, SWT.NONE);
		b.setText(text);
		b.setBounds(x, y, 75, 25);
		b.addListener(SWT.Selection, listener);
		return b;
	}

	/** Fills the table, primary account first; nothing is chosen afterwards. */
	private void loadUsers() {
		users = new AnySql(UserSettings.sql_hostname)
				.queryRows("select name,level,default_config,default_sequence from users order by id");
		tableUsers.removeAll();
		for (String[] u : users) new TableItem(tableUsers, SWT.NONE).setText(u);
		btnEdit.setEnabled(false);
		btnDelete.setEnabled(false);
	}

	/** Adds (name null) or edits a user. */
	private void edit(String name) {
		dialog = new AdminEditUser(getShell(), name);
		// The table is refilled only when the dialog wrote a row; Cancel leaves it as it was.
		if (dialog.open() == SWT.OK) loadUsers();
		// open() only hides the shell, so close() disposes it either way.
		dialog.close();
		dialog = null;
	}

	private void chooseBanner() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		fd.setFilterExtensions(new String[] {"*.png;*.jpg"});
		String path = fd.open();
		if (path == null) return;
		try {
			byte[] image = Files.readAllBytes(Paths.get(path));
			new ImageData(new ByteArrayInputStream(image));	// refuses a file that is no image
			setBanner(image);
		} catch (IOException | SWTException e) {
			Utils.message(getShell(), SWT.ICON_ERROR, "Error", "Cannot read the image.");
		}
	}

	/** Stores the image bytes as the default report banner (null clears it) and shows it. */
	void setBanner(byte[] image) {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		// The old banner is removed first; the insert runs only for non-null bytes and only after
		// the delete succeeded, since || stops at the first failure. Either failure shows one
		// message, and the label is refreshed from the database in any case.
		if (sql.execute("delete from default_banner") != 0
				|| image != null && sql.execute("insert into default_banner (image) values (?)", (Object) image) != 0)
			Utils.message(getShell(), SWT.ICON_ERROR, "Error", "Cannot save the banner.");
		showBanner();
	}

	private void showBanner() {
		byte[] image = ImageTools.fetch("select image from default_banner");
		// The old image is detached before it is disposed, so the label never holds a disposed
		// image.
		Image old = lblBanner.getImage();
		lblBanner.setImage(null);
		if (old != null) old.dispose();
		lblBanner.setText(image == null ? "None" : "");
		// The text is cleared before drawing so only the image shows; with no row the label reads
		// None.
		if (image != null) ImageTools.draw(lblBanner, image);
	}
}
