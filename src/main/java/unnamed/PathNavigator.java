/*
 * Holds three uses in one class. As a file navigator, the caller sets a path and then calls load,
 * listRoots, sendFile, sendData or capture. Each stores a job number and starts a thread whose run
 * does that job, closes the progress dialog through finish and hands the result or any exception
 * to the FileSendScreen. The active flag, cleared by stop, lets a running job skip delivering or
 * uploading. The static helpers keep settings and contacts as the single record of an RMS store,
 * written and read field by field in a fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

/**
 * Three things under one name: the display data of a list row (flags, label, title and the
 * resource icon positions); a contact's resource (name, flags, features, and its status kept in
 * mobileIconX); and the file navigator of FileSendScreen, which lists the phone's file system,
 * uploads a file or captured bytes and takes a snapshot, each in the background. The static
 * helpers store the settings and contacts in RMS and save received files.
 */
public class PathNavigator implements Runnable {

	public static final String SETTINGS_STORE = "settings";
	private static final String CONTACTS_STORE = "contacts";

	private static final int LIST_ROOTS = 1;
	private static final int LOAD = 2;
	private static final int SEND_FILE = 3;
	private static final int SEND_DATA = 4;
	private static final int CAPTURE = 5;

	// display data of a row
	public int flags;
	public String label;
	public String title;
	public int pcIconX;
	/**
	 * For a resource this holds its status, not an icon position.
	 */
	public int mobileIconX;
	public int webIconX;

	// resource
	public String name;
	private Vector features;

	// navigator
	private FileSendScreen listener;
	private AppController host = AppController.getInstance();
	private String path;
	private boolean active = true;
	private int job;
	private byte[] data;
	private VideoControl videoControl;

	public PathNavigator() {
	}

	/** A resource of a contact; its status is kept in mobileIconX. */
	public PathNavigator(String name, int flags, int status, String features) {
		this.name = name;
		this.flags = flags;
		this.mobileIconX = status;
		// Features arrive as one string joined with '+'.
		this.features = AppController.split(features, '+');
	}

	/** The file navigator of a screen. */
	public PathNavigator(FileSendScreen listener) {
		this.listener = listener;
	}

	public boolean hasFeature(String feature) {
		return features != null && features.contains(feature);
	}

	public void setHost(AppController host) {
		this.host = host;
	}

	/** A folder or file URL, or ".." for the parent folder. */
	public void setPath(String path) {
		if ("..".equals(path)) {
			String p = this.path.substring(0, this.path.length() - 1);
			this.path = p.substring(0, p.lastIndexOf('/') + 1);
		} else {
			this.path = path;
		}
	}

	/** True at a root such as file:///root1/. */
	public boolean isTopLevel() {
		String rest = path.substring("file:///".length());
		return rest.indexOf('/') == rest.length() - 1;
	}

	public void load() {
		start(LOAD);
	}

	public void listRoots() {
		start(LIST_ROOTS);
	}

	public void sendFile() {
		start(SEND_FILE);
	}

	public void sendData(byte[] data) {
		this.data = data;
		start(SEND_DATA);
	}

	public void capture(VideoControl videoControl) {
		this.videoControl = videoControl;
		start(CAPTURE);
	}

	public void stop() {
		active = false;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private void start(int job) {
		// Job and flag are set before the thread starts so run sees them; every start resets
		// active, undoing an earlier stop.
		this.job = job;
		active = true;
		new Thread(this).start();
	}

	public void run() {
		try {
			switch (job) {
			case LIST_ROOTS: {
				Vector entries = new Vector();
				Enumeration roots = FileSystemRegistry.listRoots();
				while (roots.hasMoreElements()) {
					String root = (String) roots.nextElement();
					AppController entry = new AppController(root, false, null, "0", null);
					// Root entries carry their full URL in path so the screen can open them.
					entry.path = "file:///" + root;
					entries.addElement(entry);
				}
				finish();
				listener.setBrowseItems(3, entries);
				break;
			}
			case LOAD: {
				FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
				if (fc.isDirectory()) {
					Vector entries = new Vector();
					Enumeration list = fc.list();
					while (list.hasMoreElements()) {
						AppController entry = new AppController((String) list.nextElement(), false, null, "0", null);
						// Each listed entry keeps the folder URL it was found in.
						entry.path = path;
						entries.addElement(entry);
					}
					fc.close();
					finish();
					// After stop the listing is still read and the dialog closed, but the screen
					// is not told.
					if (active) {
						listener.setBrowseItems(1, entries);
					}
				} else {
					AppController entry = new AppController(fc.getName(), false, null,
							String.valueOf(fc.fileSize()), null);
					// For a single file the entry's path is its parent folder, up to and including
					// the last slash.
					entry.path = path.substring(0, path.lastIndexOf('/') + 1);
					fc.close();
					finish();
					if (active) {
						listener.resumeWithItem(2, entry);
					}
				}
				break;
			}
			case SEND_FILE: {
				FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
				InputStream in = fc.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				// Reads the whole file into memory in 4 KB chunks; clearing active stops the
				// reading early and skips the upload.
				while (active && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				fc.close();
				if (active) {
					// The listener is set right before upload because send gives it to exactly
					// that request, so the upload reply reaches the screen.
					host.getConnection().setListener(listener);
					host.getConnection().upload(host.getSessionId(), out.toByteArray());
				}
				break;
			}
			case SEND_DATA:
				if (active) {
					host.getConnection().setListener(listener);
					host.getConnection().upload(host.getSessionId(), data);
				}
				break;
			case CAPTURE: {
				String encoding = host.getSettings().cameraResolution;
				// An empty resolution setting falls back to the device's default image format.
				if (encoding.length() == 0) {
					encoding = "encoding=" + AppController.getDefaultImageFormat();
				}
				byte[] image = videoControl.getSnapshot(encoding);
				finish();
				listener.showImagePreview(image);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			// An exception from any job closes the dialog and goes to the screen's onError.
			finish();
			listener.onError(e);
		}
	}

	private void finish() {
		host.closeDialog();
	}

	// static storage helpers

	public static boolean isAvailable(String storage) {
		try {
			// Opening with create true makes the store if needed, so this reports whether a store
			// of that name can be opened at all.
			RecordStore.openRecordStore(storage, true).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean write(String storage, byte[] record) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storage, true);
			// Each store holds one record: the first write adds it, later writes replace record 1,
			// the first id RMS hands out.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean writeSettings(Settings s) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// readSettings reads these fields back in this exact order, so a field added or moved
			// must change both methods.
			out.writeBoolean(s.firstGeneralOption);
			out.writeBoolean(s.secondGeneralOption);
			out.writeBoolean(s.thirdGeneralOption);
			out.writeBoolean(s.fourthGeneralOption);
			out.writeBoolean(s.syncContacts);
			out.writeUTF(s.syncData);
			out.writeInt(s.textLimit);
			out.writeInt(s.attachmentLimit);
			out.writeInt(s.otherTextLimit);
			out.writeInt(s.otherAttachmentLimit);
			out.writeInt(s.connectionMode);
			out.writeInt(s.gprsMode);
			out.writeInt(s.wlanMode);
			out.writeUTF(s.cameraResolution);
			out.writeUTF(s.imageFormat);
			out.writeInt(s.expandMode);
			out.writeInt(s.sortMode);
			out.writeLong(s.stats.bytesSent);
			out.writeLong(s.stats.bytesReceived);
			out.writeLong(s.stats.statsStartTime);
			return write(SETTINGS_STORE, bytes.toByteArray());
		} catch (Exception e) {
			return false;
		}
	}

	/** The stored settings, or the defaults when none are stored. */
	public static Settings readSettings() {
		Settings s = new Settings();
		// Defaults, including a fresh stats object, are in place before reading so they stand when
		// no record exists.
		s.stats = new AppController();
		try {
			RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
			if (rs.getNumRecords() > 0) {
				// A record shorter than expected throws partway, leaving the fields already read
				// set and the rest at their defaults.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				s.firstGeneralOption = in.readBoolean();
				s.secondGeneralOption = in.readBoolean();
				s.thirdGeneralOption = in.readBoolean();
				s.fourthGeneralOption = in.readBoolean();
				s.syncContacts = in.readBoolean();
				s.syncData = in.readUTF();
				s.textLimit = in.readInt();
				s.attachmentLimit = in.readInt();
				s.otherTextLimit = in.readInt();
				s.otherAttachmentLimit = in.readInt();
				s.connectionMode = in.readInt();
				s.gprsMode = in.readInt();
				s.wlanMode = in.readInt();
				s.cameraResolution = in.readUTF();
				s.imageFormat = in.readUTF();
				s.expandMode = in.readInt();
				s.sortMode = in.readInt();
				s.stats.bytesSent = in.readLong();
				s.stats.bytesReceived = in.readLong();
				s.stats.statsStartTime = in.readLong();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// the defaults stay
		}
		return s;
	}

	/** Stores the contacts' addresses and names; null deletes the stored contacts. */
	public static boolean writeContacts(Contact[] contacts) {
		try {
			if (contacts == null) {
				// Deleting a store that does not exist throws, so that case returns false.
				RecordStore.deleteRecordStore(CONTACTS_STORE);
				return true;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The record is the count followed by an address and a name per contact.
			out.writeInt(contacts.length);
			for (int i = 0; i < contacts.length; i++) {
				out.writeUTF(contacts[i].address);
				out.writeUTF(contacts[i].name);
			}
			return write(CONTACTS_STORE, bytes.toByteArray());
		} catch (Exception e) {
			return false;
		}
	}

	/** Posts a chat message to the contact of the entry. */
	public static void postMessage(int engine, AppController target, String text) {
		// The message goes to the entry's owner through the session engine.
		AppController.getInstance().getSessionEngine().send(target.owner, text);
	}

	public static void updateStatus(int engine, String id, boolean read) {
		EngineManager.markRead(engine, id, read);
		// Refreshes the unread counts shown once the flag has changed.
		AppController.getInstance().updateCounts();
	}

	/** Saves a received file in the first root of the phone's file system. */
	public static void saveFile(String name, byte[] data) {
		AppController app = AppController.getInstance();
		// The progress dialog closes before the file is written, whether or not saving succeeds.
		app.closeDialog();
		try {
			String root = (String) FileSystemRegistry.listRoots().nextElement();
			FileConnection fc = (FileConnection) Connector.open("file:///" + root + name);
			if (!fc.exists()) {
				fc.create();
			} else {
				// An existing file is emptied first so no old bytes remain past the new content.
				fc.truncate(0);
			}
			OutputStream out = fc.openOutputStream();
			out.write(data);
			out.close();
			fc.close();
			// The alert shows the root and name the file was saved under.
			app.showAlert(AppController.format(TextIds.FILE_SAVED, root + name), false, false);
		} catch (Exception e) {
			app.showAlert(AppController.getText(TextIds.FILE_SAVE_FAILED), true, false);
		}
	}
}
