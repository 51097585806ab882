package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import com.nimbuzz.Nimbuzz;

/**
 * The controller: the screen stack, dialogs, alerts, text input, texts, fonts, images,
 * notifications, settings, the roster and the connection. The same class is also a record: a
 * file entry (fileName, path, sender, fileSize, description, fileId), an engine entry (id,
 * engineType, owner, state, handled) and the usage statistics.
 */
public class AppController implements SoftKeyHandler, CommandListener {

	public static final String PC_FEATURE = "pc";
	public static final String PC_FEATURE_2 = "pc2";
	public static final String MOBILE_FEATURE = "mobile";
	public static final String MOBILE_FEATURE_2 = "mobile2";
	public static final String WEB_FEATURE = "web";
	public static final String WEB_FEATURE_2 = "web2";

	public static Font defaultFont = Font.getDefaultFont();
	public static Font firstChoiceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font secondChoiceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font thirdChoiceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/** -1 none, 1 message, 2 contact request, 3 offline messages, 4 file. */
	public static int notificationType = -1;
	/** 0 unread chats, 1 contact requests, 2 offline messages, 3 unread files. */
	public static int[] notificationCounts = new int[4];

	private static AppController instance;
	private static Hashtable texts;
	private static String domain = "";

	// record fields
	public String id;
	public int engineType;
	public String owner;
	public String caption;
	public int state;
	public boolean handled;
	public String fileName;
	public String path;
	public String sender;
	public long fileSize;
	public String description;
	public String fileId;
	public long bytesSent;
	public long bytesReceived;
	public long statsStartTime = System.currentTimeMillis();
	public String targetUrl;
	public boolean cameraAvailable;

	// controller state
	private MIDlet midlet;
	private Display display;
	private Screen canvas;
	private Vector screens = new Vector();
	private MainMenuScreen homeScreen;
	private Connection connection;
	private SessionEngine sessionEngine;
	private Settings settings;
	private Images images = new Images();
	private Vector groups = new Vector();
	private Vector activeServices = new Vector();
	private Vector supportedServices = new Vector();
	private Contact profile = new Contact("", "");
	private Vector offlineMessages = new Vector();
	private Contact currentContact;
	private int attachmentLimit;
	private Timer timer;

	private int dialogType = -1;
	private String dialogTitle;
	String dialogText;
	private SoftKeyHandler dialogHandler;
	/** The first line of the dialog shown: up and down scroll a dialog longer than its box. */
	int dialogScroll;

	TextBox input;
	private Object inputHandler;
	Command okCommand;
	private Command cancelCommand;

	/** A plain record: the usage statistics. */
	public AppController() {
	}

	/** An engine entry. */
	public AppController(int engineType, boolean handled, Object data, String owner, String caption) {
		this.engineType = engineType;
		this.handled = handled;
		this.owner = owner;
		this.caption = caption;
	}

	/** An engine entry for a contact, used as the target of a posted message. */
	public AppController(int engineType, String owner, String caption, Object data, boolean handled) {
		this(engineType, handled, data, owner, caption);
	}

	/** A file entry; size is the size in bytes as text. */
	public AppController(String fileName, boolean handled, Object data, String size, String description) {
		this.fileName = fileName;
		this.handled = handled;
		this.fileSize = Long.parseLong(size);
		this.description = description;
	}

	/** The controller of the running MIDlet. */
	public AppController(MIDlet midlet) {
		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		canvas = new Screen();
		settings = PathNavigator.readSettings();
		sessionEngine = new SessionEngine(this);
		connection = new Connection(this);
		cameraAvailable = getCaptureResolutions(this) != null;
		okCommand = new Command(getText(TextIds.DIALOG_OK), Command.OK, 1);
		cancelCommand = new Command(getText(TextIds.DIALOG_CANCEL), Command.CANCEL, 2);
	}

	public static AppController getInstance() {
		return instance;
	}

	// start and sign-in

	/** Signs in in the background; on success the main screen is shown. */
	public void signIn(final String server, final String user, final String password) {
		showCanvas();
		showDialog(1, null, null, getText(TextIds.SIGNING_IN), this);
		new Thread() {
			public void run() {
				String error = connection.signIn(server, user, password);
				if (error != null) {
					showDialog(3, null, getText(TextIds.SIGN_IN_FAILED), error, AppController.this);
					return;
				}
				closeDialog();
				// after the pushes that came before the login reply, on the display thread
				display.callSerially(new Runnable() {
					public void run() {
						MainMenuScreen home = new MainMenuScreen();
						show(home);
						homeScreen = home;
					}
				});
			}
		}.start();
	}

	/** Called by the connection after sign-in, with the values of the login reply. */
	public void setAccount(String jid, String nickname, String serverDomain, String supported) {
		domain = serverDomain;
		profile.address = jid;
		profile.name = profile.displayName = nickname;
		profile.status = 0;
		supportedServices = split(supported, ',');
	}

	// screens

	public Canvas getCanvas() {
		return canvas;
	}

	public Display getDisplay() {
		return display;
	}

	/** The emulator sets a displayable later, from its queue: an alert shown meanwhile would go. */
	public void showCanvas() {
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
	}

	public void repaintScreen() {
		canvas.repaint();
	}

	public BaseCanvas getCurrentScreen() {
		return screens.isEmpty() ? null : (BaseCanvas) screens.lastElement();
	}

	public MainMenuScreen getHomeScreen() {
		return homeScreen;
	}

	/** Shows the screen on top of the stack; a dialog of the screen left behind closes. */
	public void show(BaseCanvas screen) {
		dialogType = -1;
		screens.removeElement(screen);
		screens.addElement(screen);
		showCanvas();
		screen.show();
	}

	public void goBack() {
		dialogType = -1;
		if (screens.size() > 1) {
			screens.removeElementAt(screens.size() - 1);
		}
		getCurrentScreen().show();
	}

	public void closeScreen() {
		goBack();
	}

	public void showHome() {
		screens.removeAllElements();
		show(homeScreen);
	}

	/** Returns to the services list, in the wizard (20) or not (19). */
	public void returnToScreen(int state) {
		closeDialog();
		while (screens.size() > 1 && !(getCurrentScreen() instanceof ServiceLoginForm)) {
			screens.removeElementAt(screens.size() - 1);
		}
		if (getCurrentScreen() instanceof ServiceLoginForm) {
			screens.removeElementAt(screens.size() - 1);
		}
		show(new ServiceLoginForm(state));
	}

	/** Leaves the current screen for screen n of the file engine: 8 home, else back. */
	public void switchTo(int n) {
		if (n == 8) {
			showHome();
		} else {
			goBack();
		}
	}

	public void openSettingsScreen(int mode) {
		show(new SettingsScreen(mode));
	}

	public void openNetworkScreen(int mode) {
		show(new SettingsScreen(mode));
	}

	public void openCategory(int state) {
		show(new ServiceLoginForm(state));
	}

	/**
	 * 9, 10: add form of a service; 19, 20: services list; 21 with a String: a link, else the
	 * nickname form; 20-27 and 34 with a form: the page of an unsupported service; 32: the
	 * wizard's next step.
	 */
	public void openScreen(int n, Object data) {
		if (n == 9 || n == 10 || n == 19 || (n == 20 && !(data instanceof BaseCanvas))) {
			if (getCurrentScreen() instanceof ServiceLoginForm) {
				// the form changes its state in place
				screens.removeElementAt(screens.size() - 1);
			}
			show(new ServiceLoginForm(n, data));
		} else if (n == 21 && data instanceof String) {
			show(new ChatScreen(ChatScreen.LINK, data, null));
		} else if (n == 21 && data == null) {
			show(new ServiceLoginForm(21, profile.displayName));
		} else if (n == 32) {
			showHome();
		} else {
			show(new ChatScreen(ChatScreen.SERVICE_INFO, null, new Integer(n)));
		}
	}

	public void openContactView(int mode, Contact contact) {
		show(new ChatScreen(ChatScreen.CONTACT, contact, new Integer(mode)));
	}

	public void openGroupView(int mode, ContactGroup group) {
		show(new ChatScreen(ChatScreen.GROUP, group, null));
	}

	/** Calls the current contact, or else the contact whose menu is open on the main screen. */
	public void openCallScreen() {
		Object contact = currentContact != null ? currentContact : homeScreen.getPendingObject();
		show(new ChatScreen(ChatScreen.CALL, contact instanceof Contact ? contact : null, null));
	}

	public void setCurrentContact(Contact contact) {
		currentContact = contact;
	}

	public void openChat(int engine, Contact contact, boolean focus) {
		show(new ChatScreen(ChatScreen.CHAT, sessionEngine.openChat(contact.address), null));
	}

	public void setActiveController(AppController entry) {
		if (entry != null) {
			EngineManager.markRead(entry.engineType, entry.id, true);
		}
	}

	public void openController(int engine, AppController entry, boolean focus) {
		show(new ChatScreen(ChatScreen.CHAT, sessionEngine.openChat(entry.id), null));
	}

	/** Opens one received file (engine 6) by the id of its entry, as the Received files list does. */
	public void openControllerView(int engine, AppController entry) {
		Vector files = EngineManager.getControllers(engine);
		FileSendScreen screen = new FileSendScreen(7, files, false, null);
		show(screen);
		((FileListItem) screen.getFocusedItem()).select(files.indexOf(EngineManager.find(engine, entry.id)));
		screen.onOpen();
	}

	/** 1 chats, 5 contact requests; 6 and 2: the received files. */
	public void showEngine(int engine, boolean focus) {
		if (engine == 6 || engine == 2) {
			show(new FileSendScreen(7, EngineManager.getControllers(6), false, null));
		} else {
			openMessages(engine);
		}
	}

	public void openMessages(int engine) {
		if (engine == 2) {
			showEngine(6, true);
		} else {
			// 8: the chats, as the menus' labels and counts say
			show(new ChatScreen(ChatScreen.MESSAGES, null, new Integer(engine == 8 ? 1 : engine)));
		}
	}

	/** The chats, where the messages that came while signed out are read. */
	public void showOfflineMessages() {
		openMessages(1);
		offlineMessages.removeAllElements();
	}

	public boolean hasOfflineMessages() {
		return !offlineMessages.isEmpty();
	}

	public Vector getOfflineMessages() {
		return offlineMessages;
	}

	/** 8: the camera for a contact; 7: the contacts carried by a message. */
	public void openContactList(int mode, Vector contacts, boolean atRoot, Contact contact) {
		if (mode == 8) {
			show(new FileSendScreen(10, contacts, atRoot, contact));
		} else {
			show(new ChatScreen(ChatScreen.CONTACTS, contacts, null));
		}
	}

	/**
	 * Shows a file offer from a message: the Received files entry of that offer, as picked there;
	 * one no longer listed alone, and leaving it returns to the current screen.
	 */
	public void openAttachment(Message message, String name) {
		AppController file = EngineManager.find(6, getField(message, "fileid"));
		if (file != null) {
			openControllerView(6, file);
			return;
		}
		file = new AppController(name, false, null, getField(message, "size"), getField(message, "desc"));
		file.sender = getField(message, "from");
		show(new FileSendScreen(5, file, 6));
	}

	// dialogs

	public void showDialog(int type, Object icon, String title, String text, SoftKeyHandler handler) {
		dialogType = type;
		dialogTitle = title;
		dialogText = text;
		dialogHandler = handler;
		dialogScroll = 0;
		showCanvas();
		repaintScreen();
	}

	public void showDialog(int type, Object icon, String text, SoftKeyHandler handler) {
		showDialog(type, icon, null, text, handler);
	}

	public void showMessage(int type, Object icon, String text, SoftKeyHandler handler) {
		showDialog(type, icon, null, text, handler);
	}

	public void showProgressDialog(int type, Object icon, String title, String text, SoftKeyHandler handler) {
		showDialog(type, icon, title, text, handler);
	}

	/** 51 upload progress, 52 the redirect path, 53 the contact-us address. */
	public void showScreen(int n, SoftKeyHandler handler) {
		if (n == 51) {
			showDialog(51, null, getText(TextIds.UPLOADING), formatKilobytes(fileSize) + " kB", handler);
		} else {
			showDialog(n, null, null, (n == 52 ? getText(TextIds.REDIRECT_TEXT) + "\n" + path
					: getText(TextIds.CONTACT_US_TEXT) + "\n" + targetUrl), handler);
		}
	}

	public void closeDialog() {
		dialogType = -1;
		dialogHandler = null;
		repaintScreen();
	}

	public void dismiss() {
		closeDialog();
	}

	public void dismissDialog() {
		closeDialog();
	}

	public boolean hasDialog() {
		return dialogType != -1;
	}

	public void showAlert(String text, boolean error, boolean modal) {
		Alert alert = new Alert(getText(error ? TextIds.ERROR_TITLE : TextIds.ALERT_TITLE), text, null,
				error ? AlertType.ERROR : AlertType.INFO);
		alert.setTimeout(2000);
		display.setCurrent(alert, canvas);
	}

	public void showNotice(String text, boolean info, boolean modal) {
		showDialog(3, null, null, text, null);
	}

	/** Labels of a dialog's soft keys: left accepts, right declines or is the other key. */
	private String[] dialogLabels(int type) {
		switch (type) {
		case 1:
		case 51:
			return new String[] { null, getText(TextIds.DIALOG_CANCEL) };
		case 7:
			return new String[] { getText(TextIds.DIALOG_YES), getText(TextIds.DIALOG_NO) };
		case 16:
			return new String[] { getText(TextIds.DIALOG_NO), getText(TextIds.EXIT_TITLE) };
		case 38:
			return new String[] { null, getText(TextIds.DIALOG_CANCEL) };
		case 47:
		case 48:
		case 52:
		case 53:
			return new String[] { getText(TextIds.DIALOG_OK), getText(TextIds.BACK) };
		default:
			return new String[] { getText(TextIds.DIALOG_OK), null };
		}
	}

	/**
	 * A key on an open dialog. The dialog closes first; then accepting calls
	 * handler.onKeyPressed(type), declining onSoftKeyLeft(type), and the right key of progress
	 * and exit dialogs onSoftKeyRight(type).
	 */
	void dialogKey(int keyCode, int action) {
		String[] labels = dialogLabels(dialogType);
		int type = dialogType;
		SoftKeyHandler handler = dialogHandler;
		boolean left = keyCode == BaseCanvas.KEY_SOFT_LEFT || action == Canvas.FIRE;
		if (action == Canvas.UP || action == Canvas.DOWN) {
			dialogScroll = Math.max(0, dialogScroll + (action == Canvas.UP ? -1 : 1));
		} else if (left && labels[0] != null) {
			closeDialog();
			if (handler != null) {
				handler.onKeyPressed(type);
			}
		} else if (keyCode == BaseCanvas.KEY_SOFT_RIGHT && labels[1] != null) {
			closeDialog();
			if (handler != null) {
				if (type == 1 || type == 51 || type == 16) {
					handler.onSoftKeyRight(type);
				} else {
					handler.onSoftKeyLeft(type);
				}
			}
		}
	}

	void paintDialog(Graphics g, int w, int h) {
		Font font = defaultFont;
		Vector lines = new Vector();
		if (dialogTitle != null) {
			lines.addElement(dialogTitle);
		}
		Vector text = wrap(font, w - 24, dialogText == null ? "" : dialogText);
		for (int i = 0; i < text.size(); i++) {
			lines.addElement(text.elementAt(i));
		}
		int lh = font.getHeight();
		int bh = Math.min(lines.size() * lh + 12, h - 40);
		int by = (h - bh) / 2;
		g.setColor(0xFFFFF0);
		g.fillRect(6, by, w - 12, bh);
		g.setColor(0x2050A0);
		g.drawRect(6, by, w - 13, bh - 1);
		g.setFont(font);
		g.setColor(0);
		int visible = (bh - 12) / lh;
		dialogScroll = Math.min(dialogScroll, Math.max(0, lines.size() - visible));
		for (int i = 0; i < visible && dialogScroll + i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(dialogScroll + i), 12, by + 6 + i * lh, Graphics.LEFT | Graphics.TOP);
		}
		String[] labels = dialogLabels(dialogType);
		BaseCanvas.paintSoftKeys(g, w, h, labels[0], labels[1]);
	}

	// SoftKeyHandler of the controller's own dialogs (52, 53: open the address; 3 before the
	// main screen: the refused sign-in ends the app as the Exit entry does)

	public void onKeyPressed(int code) {
		if (code == 3 && homeScreen == null) {
			Nimbuzz.exit();
		} else if (code == 52 || code == 53) {
			try {
				midlet.platformRequest(code == 52 ? path : targetUrl);
			} catch (Exception e) {
				showAlert(e.toString(), true, false);
			}
		}
	}

	public void onSoftKeyLeft(int id) {
		closeDialog();
	}

	public void onSoftKeyRight(int id) {
		closeDialog();
	}

	// text input

	public void showInput(String title, Object handler, String label, String text, int maxSize,
			int constraints, boolean flag, Object data, Object data2, boolean flag2) {
		inputHandler = handler;
		input = new TextBox(label, text == null ? "" : text, Math.max(maxSize, 1), constraints);
		input.addCommand(okCommand);
		input.addCommand(cancelCommand);
		input.setCommandListener(this);
		display.setCurrent(input);
	}

	public void closeInput() {
		input = null;
		showCanvas();
		repaintScreen();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command != okCommand) {
			closeInput();
			return;
		}
		String text = input.getString();
		if (inputHandler instanceof TextInputItem) {
			((TextInputItem) inputHandler).setText(text);
			closeInput();
		} else {
			((BaseCanvas) inputHandler).onTextEntered(text);
		}
	}

	// roster

	public Connection getConnection() {
		return connection;
	}

	public SessionEngine getSessionEngine() {
		return sessionEngine;
	}

	public SessionEngine getEngineView() {
		return sessionEngine;
	}

	public SessionEngine getChatManager() {
		return sessionEngine;
	}

	public Vector getGroups() {
		return groups;
	}

	public ContactGroup[] getAccounts() {
		ContactGroup[] result = new ContactGroup[groups.size()];
		groups.copyInto(result);
		return result;
	}

	public Contact getProfile() {
		return profile;
	}

	public ContactGroup findGroup(String name) {
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = (ContactGroup) groups.elementAt(i);
			if (group.name.equals(name)) {
				return group;
			}
		}
		return null;
	}

	public Contact findContact(String address) {
		for (int i = 0; i < groups.size(); i++) {
			Contact contact = ((ContactGroup) groups.elementAt(i)).findContact(address);
			if (contact != null) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Puts the contact into the groups it names, and into no others; only in none (the reserved
	 * group aside), into the reserved group.
	 */
	public void placeContact(Contact contact) {
		removeContact(contact);
		String reserved = getString(MainMenuScreen.cmd10004);
		Vector kept = without(contact.groups, reserved);
		if (kept.isEmpty()) {
			kept.addElement(reserved);
		}
		contact.groups = new String[kept.size()];
		kept.copyInto(contact.groups);
		String[] names = contact.groups;
		for (int i = 0; i < names.length; i++) {
			ContactGroup group = findGroup(names[i]);
			if (group == null) {
				group = new ContactGroup(names[i]);
				addGroup(group);
			}
			group.add(contact);
		}
	}

	/** The group names but the one given; none for null. */
	public static Vector without(String[] names, String name) {
		Vector kept = new Vector();
		for (int i = 0; names != null && i < names.length; i++) {
			if (!names[i].equals(name)) {
				kept.addElement(names[i]);
			}
		}
		return kept;
	}

	/** Adds a group before the reserved group (text 10004), which stays last. */
	public void addGroup(ContactGroup group) {
		boolean reserved = !groups.isEmpty()
				&& ((ContactGroup) groups.lastElement()).name.equals(getString(MainMenuScreen.cmd10004));
		groups.insertElementAt(group, reserved ? groups.size() - 1 : groups.size());
	}

	public void removeContact(Contact contact) {
		for (int i = 0; i < groups.size(); i++) {
			((ContactGroup) groups.elementAt(i)).getContacts().removeElement(contact);
		}
	}

	public void contactsChanged() {
		if (homeScreen != null) {
			homeScreen.refreshList();
		}
		repaintScreen();
	}

	public void statusChanged() {
		repaintScreen();
	}

	/** Counts changed: the home screen refreshes its notifications. */
	public void updateCounts() {
		if (homeScreen != null) {
			homeScreen.refreshStatus();
		}
		connection.notifyStatus(2);
		repaintScreen();
	}

	public Vector getActiveServices() {
		return activeServices;
	}

	public void setActiveServices(Vector services) {
		activeServices = services;
	}

	public boolean isServiceSupported(String name) {
		return supportedServices.contains(name);
	}

	/** Marks the services the server holds as active again, from the latest registrations. */
	public void refreshServices() {
		connection.setListener(null);
		connection.send("services", new String[0]);
	}

	// settings and storage

	public Settings getSettings() {
		return settings;
	}

	public Settings getGroupDefaults() {
		return settings;
	}

	public AppController getUsageStats() {
		return settings.stats;
	}

	public void commitSettings() {
		PathNavigator.writeSettings(settings);
		if (homeScreen != null) {
			contactsChanged();
		}
	}

	public String getStorage() {
		return PathNavigator.SETTINGS_STORE;
	}

	/** The attachment limit in force, set live by the limits pages; the settings keep the stored ones. */
	public void setAttachmentLimit(int limit) {
		attachmentLimit = limit;
	}

	public static int getGprsMode() {
		return instance.settings.gprsMode;
	}

	public static int getWlanMode() {
		return instance.settings.wlanMode;
	}

	public Images getImages() {
		return images;
	}

	public Images getImageStore() {
		return images;
	}

	// notifications

	public void updateState() {
		int[] c = notificationCounts;
		notificationType = c[0] > 0 ? 1 : c[3] > 0 ? 4 : c[1] > 0 ? 2 : c[2] > 0 ? 3 : -1;
	}

	/** Repaints after ms, so the notification icon shows even when nothing else moves. */
	public void setTimer(int ms) {
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			public void run() {
				repaintScreen();
			}
		}, ms);
	}

	/** Vibrates for a new notification when the vibrate option is on. */
	public void setNotifying(boolean notifying) {
		if (notifying && settings.secondGeneralOption) {
			display.vibrate(300);
		}
	}

	public static int countNotifications() {
		int n = 0;
		for (int i = 0; i < notificationCounts.length; i++) {
			n += notificationCounts[i];
		}
		return n;
	}

	public static int getUnreadMessageCount() {
		return EngineManager.getUnreadCount(1) + EngineManager.getUnreadCount(6);
	}

	/** The unread chats, as the Chats entries count them. */
	public static int getPendingCount() {
		return EngineManager.getUnreadCount(1);
	}

	public static int getRequestCount() {
		return EngineManager.getUnreadCount(5);
	}

	public static Vector getWaitingContacts() {
		Vector result = new Vector();
		Vector entries = EngineManager.getControllers(5);
		for (int i = 0; entries != null && i < entries.size(); i++) {
			Contact contact = instance.findContact(((AppController) entries.elementAt(i)).owner);
			if (contact != null) {
				result.addElement(contact);
			}
		}
		return result;
	}

	public static AppController getWaitingSession() {
		Vector entries = EngineManager.getControllers(5);
		return entries == null || entries.isEmpty() ? null : (AppController) entries.elementAt(0);
	}

	// file sessions

	/** The upload session that a ready reply started: its id and the contact. */
	public void startSession(String sessionId, Contact contact) {
		AppController entry = new AppController(2, contact.address, contact.name, null, true);
		entry.id = sessionId;
		entry.fileSize = fileSize;
		EngineManager.add(2, entry);
	}

	public String getSessionId() {
		Vector entries = EngineManager.getControllers(2);
		return entries == null || entries.isEmpty() ? null
				: ((AppController) entries.lastElement()).id;
	}

	public void handleSessionClosed() {
		closeDialog();
		showAlert(getText(TextIds.CONNECTION_LOST), true, false);
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshing) {
			showDialog(1, null, null, getText(TextIds.PLEASE_WAIT), this);
		} else {
			closeDialog();
		}
	}

	// texts

	private static Hashtable texts() {
		if (texts == null) {
			texts = new Hashtable();
			try {
				InputStream in = AppController.class.getResourceAsStream("/text.txt");
				byte[] buf = new byte[1024];
				int n;
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				Vector lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
				for (int i = 0; i < lines.size(); i++) {
					String line = ((String) lines.elementAt(i)).trim();
					int eq = line.indexOf('=');
					if (line.startsWith("#") || eq < 0) {
						continue;
					}
					texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())),
							Connection.unescape(line.substring(eq + 1)));
				}
			} catch (Exception e) {
				// without the resource every text reads as its id
			}
		}
		return texts;
	}

	public static String getString(int id) {
		String text = (String) texts().get(new Integer(id));
		return text == null ? String.valueOf(id) : text;
	}

	public static String getText(int id) {
		return getString(id);
	}

	public static String format(int id, String[] args) {
		String text = getString(id);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int end = text.indexOf('}', i);
			if (ch == '{' && end > i + 1) {
				int n = Integer.parseInt(text.substring(i + 1, end));
				sb.append(n < args.length && args[n] != null ? args[n] : "");
				i = end;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String format(int id, String arg) {
		return format(id, new String[] { arg });
	}

	public static String formatString(int id, String arg) {
		return format(id, arg);
	}

	public static String formatText(int id, String arg) {
		return format(id, arg);
	}

	/** The text cut with ".." so that it fits width. */
	public static String truncate(Font font, int width, String text) {
		if (text == null || font.stringWidth(text) <= width) {
			return text == null ? "" : text;
		}
		int n = text.length();
		while (n > 0 && font.stringWidth(text.substring(0, n)) + font.stringWidth("..") > width) {
			n--;
		}
		return text.substring(0, n) + "..";
	}

	/** The header of a screen of that size: the title fitted to the width. */
	public static String createHeader(int width, int height, String title) {
		return fitText(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), width - 4, title);
	}

	public static String fitText(Font font, int width, String text) {
		return truncate(font, width, text);
	}

	/** Splits text into lines of at most width, at "\n" and between words. */
	public static Vector wrap(Font font, int width, String text) {
		Vector lines = new Vector();
		Vector paragraphs = split(text, '\n');
		for (int p = 0; p < paragraphs.size(); p++) {
			String rest = (String) paragraphs.elementAt(p);
			while (font.stringWidth(rest) > width && rest.length() > 1) {
				int n = rest.length() - 1;
				while (n > 1 && font.stringWidth(rest.substring(0, n)) > width) {
					n--;
				}
				int space = rest.lastIndexOf(' ', n);
				if (space > 0) {
					n = space;
				}
				lines.addElement(rest.substring(0, n));
				rest = rest.substring(n).trim();
			}
			lines.addElement(rest);
		}
		return lines;
	}

	public static Vector split(String text, char separator) {
		Vector parts = new Vector();
		if (text == null || text.length() == 0) {
			return parts;
		}
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	public static int getTextOffset(Font font) {
		return font.getBaselinePosition();
	}

	public static void drawSelection(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x2050A0);
		g.fillRect(x, y, w, h);
	}

	public static String formatKilobytes(long bytes) {
		return Long.toString(bytes / 1024L);
	}

	public static String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}

	public static String formatTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		int m = c.get(Calendar.MINUTE);
		return c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** A file name: not blank, and none of the characters a file system refuses. */
	public static boolean isValidFileName(String name) {
		if (name.trim().length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if ("\\/:*?\"<>|".indexOf(name.charAt(i)) >= 0 || name.charAt(i) < ' ') {
				return false;
			}
		}
		return true;
	}

	/** A nickname: printable characters only, at most 60. */
	public static boolean isValidNickname(String nickname) {
		if (nickname.length() > 60) {
			return false;
		}
		for (int i = 0; i < nickname.length(); i++) {
			if (nickname.charAt(i) < ' ' || "<>\"".indexOf(nickname.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static String getDomain() {
		return domain;
	}

	public static String getServiceDomain() {
		return domain;
	}

	// images and camera

	public static Image createOfflineImage(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			int grey = (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF)) / 3;
			rgb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** The image at name, or null when there is none. */
	public static Image loadImage(String name, int kind) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The camera's snapshot encodings from the device property, after an entry 0 that stands for
	 * "no camera"; null without a camera.
	 */
	public static String[] getCaptureResolutions(AppController controller) {
		String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings == null || encodings.trim().length() == 0) {
			return null;
		}
		Vector parts = split(encodings.trim(), ' ');
		String[] result = new String[parts.size() + 1];
		result[0] = "";
		for (int i = 0; i < parts.size(); i++) {
			result[i + 1] = (String) parts.elementAt(i);
		}
		return result;
	}

	/** The value starting at index, up to the next '&amp;', space or end. */
	public static String readValue(String s, int index) {
		int end = index;
		while (end < s.length() && s.charAt(end) != '&' && s.charAt(end) != ' ') {
			end++;
		}
		return s.substring(index, end);
	}

	public static String getDefaultImageFormat() {
		return "jpeg";
	}

	public static String getExtension(String format) {
		String f = format.toLowerCase();
		int eq = f.indexOf("encoding=");
		if (eq >= 0) {
			f = readValue(f, eq + "encoding=".length());
		}
		if (f.equals("jpeg") || f.equals("jpg")) {
			return "jpg";
		}
		return f;
	}

	public static void handleOutOfMemory() {
		System.gc();
		instance.showAlert(getText(TextIds.ERROR_GENERIC), true, false);
	}

	// Message readers

	public static String getField(Message m, String key) {
		return m.get(key);
	}

	public static boolean isResult(Message m) {
		return "result".equals(m.type);
	}

	public static boolean isErrorReply(Message m) {
		return "error".equals(m.type);
	}

	public static int getErrorCode(Message m) {
		String code = m.get("code");
		return code == null ? 0 : Integer.parseInt(code);
	}

	public static String getErrorText(Message m) {
		return m.get("text");
	}

	public static boolean isRegistered(Message m) {
		return "1".equals(m.get("registered"));
	}

	public static boolean isServerError(Message m) {
		return isErrorReply(m) && getErrorCode(m) >= 500;
	}

	private static boolean isResultType(Message m, String type) {
		return isResult(m) && type.equals(m.get("type"));
	}

	public static boolean isSessionOffer(Message m) {
		return isResultType(m, "offer");
	}

	public static boolean isSessionReady(Message m) {
		return isResultType(m, "ready");
	}

	public static boolean isSessionClosed(Message m) {
		return isResultType(m, "closed");
	}

	public static boolean isTransferComplete(Message m) {
		return isResultType(m, "complete");
	}

	public static boolean isTransferRejected(Message m) {
		return isResultType(m, "rejected");
	}

	public static boolean isRedirect(Message m) {
		return isResultType(m, "redirect");
	}

	public static String getPath(Message m) {
		return m.get("path");
	}

	public static String getSessionId(Message m) {
		return m.get("session");
	}

	public static boolean isFileMessage(Message m) {
		return "file".equals(m.type);
	}

	public static String getFileName(Message m) {
		return m.get("name");
	}

	public static boolean isContactMessage(Message m) {
		return m.get("contacts") != null;
	}

	/** The contacts a message carries, as a comma list of addresses. */
	public static Vector getContacts(Message m) {
		Vector result = new Vector();
		Vector addresses = split(m.get("contacts"), ',');
		for (int i = 0; i < addresses.size(); i++) {
			String address = (String) addresses.elementAt(i);
			Contact contact = instance.findContact(address);
			result.addElement(contact != null ? contact : new Contact(address, address));
		}
		return result;
	}

	public static boolean hasLink(Message m) {
		return getLink(m) != null;
	}

	/** The first http address in the body. */
	public static String getLink(Message m) {
		String body = m.get("body");
		int start = body == null ? -1 : body.indexOf("http://");
		if (start < 0) {
			return null;
		}
		int end = start;
		while (end < body.length() && body.charAt(end) > ' ') {
			end++;
		}
		return body.substring(start, end);
	}

	public static String getBody(Message m) {
		return m.get("body");
	}

	public static boolean hasSyncData(Message m) {
		return m.get("syncdata") != null;
	}

	public static String getSyncData(Message m) {
		return m.get("syncdata");
	}

	/** The one Canvas all screens paint on; a dialog is painted over the current screen. */
	class Screen extends Canvas {

		protected void paint(Graphics g) {
			BaseCanvas screen = getCurrentScreen();
			if (screen != null) {
				screen.paintScreen(g);
			} else {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			if (dialogType != -1) {
				g.setClip(0, 0, getWidth(), getHeight());
				paintDialog(g, getWidth(), getHeight());
			}
		}

		protected void keyPressed(int keyCode) {
			int action = 0;
			try {
				action = getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				// soft keys have no game action
			}
			BaseCanvas screen = getCurrentScreen();
			if (dialogType != -1) {
				dialogKey(keyCode, action);
			} else if (screen != null && screen == homeScreen && keyCode == KEY_STAR && !screen.hasPopup()) {
				// the shortcut to what the notification icon announces
				homeScreen.handleShortcut();
			} else if (screen != null) {
				screen.keyPressed(keyCode, action);
			}
			repaint();
		}

		protected void keyRepeated(int keyCode) {
			keyPressed(keyCode);
		}
	}
}
