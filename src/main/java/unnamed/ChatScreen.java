package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The plainest screens the menus lead to, one canvas driven by its mode: a chat, the list of
 * chats (or contact requests), a contact's details or the new-contact form,
 * a group's contacts to check, the call screen, the contacts a message carried, the page of an
 * unsupported service, and the link of a message.
 */
public class ChatScreen extends BaseCanvas {

	public static final int CHAT = 1;
	public static final int MESSAGES = 2;
	public static final int CONTACT = 3;
	public static final int GROUP = 4;
	public static final int CALL = 5;
	public static final int CONTACTS = 6;
	public static final int SERVICE_INFO = 7;
	public static final int LINK = 8;

	private static final String[] SERVICE_PAGES = { "aim", "icq", "yahoo", "skype", "gtalk",
			"hyves", "xmpp", "studivz" };

	private int mode;
	private Object data;
	private int option;
	private Vector rows = new Vector();
	private TextInputItem textField;
	private TextInputItem nameField;

	public ChatScreen(int mode, Object data, Integer option) {
		this.mode = mode;
		this.data = data;
		this.option = option == null ? 0 : option.intValue();
	}

	public boolean isShowing(AppController session) {
		return mode == CHAT && data == session;
	}

	/** Whether what comes in the session changes this screen: its chat, or the list of chats. */
	public boolean shows(AppController session) {
		return isShowing(session) || mode == MESSAGES && option == 1;
	}

	/** Built again, the screen keeps the row in focus. */
	public void refresh() {
		Object focused = focusIndex >= 0 && focusIndex < rows.size() ? rows.elementAt(focusIndex) : null;
		super.refresh();
		// the same row, not an equal line before it
		for (int i = 0; focused != null && i < rows.size(); i++) {
			if (rows.elementAt(i) == focused) {
				focusItem((ImageItem) items.elementAt(i));
			}
		}
	}

	/** Each time it is shown the screen is built again, so lists show their current entries. */
	public void onShow() {
		refresh();
		if (mode == CHAT) {
			((AppController) data).handled = true;
			app.updateCounts();
		}
	}

	private void addText(String text) {
		addItem(new TextItem(0, 20, 2, 0, 2, 2, this, text, font));
	}

	private void addRow(String label, Object row) {
		rows.addElement(row);
		addItem(new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, null, null, null, label));
	}

	public void buildUi() {
		rows.removeAllElements();
		setLeftSoftKeyLabel(null);
		setRightSoftKeyLabel(AppController.getText(TextIds.BACK));
		switch (mode) {
		case CHAT: {
			AppController session = (AppController) data;
			setTitle(session.caption);
			Vector lines = app.getSessionEngine().getLines(session);
			for (int i = 0; i < lines.size(); i++) {
				addRow(SessionEngine.getText(session, lines.elementAt(i)), lines.elementAt(i));
			}
			// the text being written stays when the chat is built again
			if (textField == null) {
				textField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, TextField.ANY,
						Math.max(1, app.getSessionEngine().getTextLimit()), AppController.getText(TextIds.WRITE), titleFont);
			}
			addItem(textField);
			focusItem(textField);
			setLeftSoftKeyLabel(AppController.getText(TextIds.SEND));
			break;
		}
		case MESSAGES: {
			setTitle(AppController.getText(option == 5 ? MainMenuScreen.cmd4098 : MainMenuScreen.MESSAGES_TITLE));
			Vector entries = EngineManager.getControllers(option);
			for (int i = 0; i < entries.size(); i++) {
				AppController entry = (AppController) entries.elementAt(i);
				addRow((entry.handled ? "" : "* ") + entry.caption, entry);
			}
			if (items.isEmpty()) {
				addText(AppController.getText(TextIds.MESSAGES_EMPTY));
			}
			break;
		}
		case CONTACT: {
			setTitle(AppController.getText(TextIds.CONTACT_TITLE));
			Contact contact = (Contact) data;
			if (option == 2) {
				textField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, TextField.EMAILADDR, 100,
						AppController.getText(TextIds.USERNAME), titleFont);
				nameField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, TextField.ANY, 60,
						AppController.getText(TextIds.NICKNAME), titleFont);
				addItem(textField);
				addItem(nameField);
				setLeftSoftKeyLabel(AppController.getText(TextIds.DIALOG_OK));
			} else if (option == 12) {
				contact = app.getProfile();
				setLeftSoftKeyLabel(AppController.getText(TextIds.NICKNAME));
			} else if (contact == null) {
				// pick an online contact to call (17) or to send a photo to (18)
				Vector contacts = allContacts();
				for (int i = 0; i < contacts.size(); i++) {
					Contact c = (Contact) contacts.elementAt(i);
					if (c.isOnline()) {
						addRow(c.name, c);
					}
				}
			} else if (option == 5) {
				setLeftSoftKeyLabel(AppController.getString(MainMenuScreen.cmd4021));
			}
			if (contact != null) {
				addText(contact.displayName);
				addText(contact.address);
				addText(Contact.getServiceName(contact.service));
				// the profile's own status is 0 when online
				addText(statusText(contact == app.getProfile() && contact.status == 0 ? 1 : contact.status));
			}
			break;
		}
		case GROUP: {
			// every contact with a check box, the group's members checked
			ContactGroup group = (ContactGroup) data;
			setTitle(AppController.getText(TextIds.GROUP_TITLE) + ": " + group.name);
			Vector contacts = allContacts();
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				CheckBoxItem box = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 1, contact.name);
				box.setChecked(group.getContacts().contains(contact));
				rows.addElement(contact);
				addItem(box);
			}
			setLeftSoftKeyLabel(AppController.getText(TextKeys.SAVE));
			break;
		}
		case CALL:
			setTitle(AppController.getText(TextIds.CALL_TITLE));
			addText(AppController.getText(TextIds.CALLING));
			if (data != null) {
				addText(((Contact) data).name);
			}
			break;
		case CONTACTS: {
			setTitle(AppController.getText(TextIds.CONTACT_TITLE));
			Vector contacts = (Vector) data;
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				// the picker of a file offers only the contacts that can take one
				if (option != 2 || contact.canSendFile()) {
					addRow(contact.name, contact);
				}
			}
			break;
		}
		case SERVICE_INFO: {
			String service = option == 34 ? "live" : SERVICE_PAGES[Math.max(0, Math.min(7, option - 20))];
			setTitle(Contact.getServiceName(service));
			addText(Contact.getServiceName(service) + " (" + AppController.getText(TextIds.NOT_SUPPORTED) + ")");
			break;
		}
		case LINK:
			setTitle(AppController.getText(TextIds.ALERT_TITLE));
			addText(AppController.getText(TextIds.REDIRECT_TEXT));
			addText((String) data);
			setLeftSoftKeyLabel(AppController.getText(TextIds.DIALOG_OK));
			break;
		default:
			break;
		}
	}

	/** Each contact once, in the order of the groups. */
	private Vector allContacts() {
		Vector all = new Vector();
		Vector groups = app.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			Vector contacts = ((ContactGroup) groups.elementAt(i)).getContacts();
			for (int j = 0; j < contacts.size(); j++) {
				if (!all.contains(contacts.elementAt(j))) {
					all.addElement(contacts.elementAt(j));
				}
			}
		}
		return all;
	}

	/** Online, away, busy or offline, for a contact's status. */
	private static String statusText(int status) {
		switch (status) {
		case 1:
			return AppController.getString(MainMenuScreen.cmd4080);
		case 2:
		case 3:
			return AppController.getString(MainMenuScreen.cmd4081);
		case 4:
			return AppController.getString(MainMenuScreen.cmd4082);
		default:
			return AppController.getText(TextIds.OFFLINE);
		}
	}

	/**
	 * Left soft key: sends the text of a chat, adds the new contact, asks a contact for
	 * authorization, opens the nickname form from the profile, or opens the link.
	 */
	public void onConfirm() {
		if (mode == CHAT && textField.getText().length() > 0) {
			PathNavigator.postMessage(1, (AppController) data, textField.getText());
			textField.setText("");
		} else if (mode == CONTACT && option == 2 && textField.getText().length() > 0) {
			Vector groups = app.getGroups();
			String[] groupNames = groups.isEmpty() ? null
					: new String[] { ((ContactGroup) groups.elementAt(0)).name };
			app.getConnection().setListener(null);
			app.getConnection().updateRosterItem(Contact.toAddress(textField.getText()),
					nameField.getText(), 1, groupNames);
			app.goBack();
		} else if (mode == CONTACT && option == 5) {
			Contact contact = (Contact) data;
			app.getConnection().setListener(null);
			app.getConnection().updateRosterItem(contact.address, contact.name, 2, contact.groups);
			app.goBack();
		} else if (mode == CONTACT && option == 12) {
			app.openScreen(21, null);
		} else if (mode == LINK) {
			app.targetUrl = (String) data;
			app.onKeyPressed(53);
		} else if (mode == GROUP) {
			saveGroup();
		}
	}

	/** Sets the groups of each contact whose box changed, here and on the server, then leaves. */
	private void saveGroup() {
		ContactGroup group = (ContactGroup) data;
		Vector changed = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			Contact contact = (Contact) rows.elementAt(i);
			boolean member = group.getContacts().contains(contact);
			if (((CheckBoxItem) items.elementAt(i)).isChecked() != member) {
				Vector kept = AppController.without(contact.groups, group.name);
				if (!member) {
					kept.addElement(group.name);
				}
				contact.groups = new String[kept.size()];
				kept.copyInto(contact.groups);
				app.placeContact(contact);
				changed.addElement(contact);
			}
		}
		String[] ids = new String[changed.size()];
		String[] names = new String[changed.size()];
		String[][] groups = new String[changed.size()][];
		for (int i = 0; i < changed.size(); i++) {
			Contact contact = (Contact) changed.elementAt(i);
			ids[i] = contact.id;
			names[i] = contact.getName();
			groups[i] = contact.groups;
		}
		app.getConnection().updateContactGroups(ids, names, groups);
		app.contactsChanged();
		app.goBack();
	}

	public void onBack() {
		app.goBack();
	}

	/** Fire on a row: a received line is acted on by the main screen, a chat or contact opens. */
	public void onOpen() {
		if (focusIndex < 0 || focusIndex >= rows.size()) {
			return;
		}
		Object row = rows.elementAt(focusIndex);
		if (row instanceof Message) {
			// a file, a link or contacts open; plain text is shown whole
			Message m = (Message) row;
			boolean plain = !AppController.isFileMessage(m) && !AppController.isContactMessage(m) && !AppController.hasLink(m);
			app.getHomeScreen().onCallback(m, plain ? 4 : 3);
		} else if (row instanceof String) {
			app.showNotice((String) row, true, false);
		} else if (row instanceof AppController) {
			app.setActiveController((AppController) row);
			app.show(new ChatScreen(CHAT, app.getSessionEngine().openChat(((AppController) row).id), null));
		} else if (row instanceof Contact && option == 17) {
			app.setCurrentContact((Contact) row);
			app.openCallScreen();
		} else if (row instanceof Contact && option == 18) {
			app.openContactList(8, null, false, (Contact) row);
		} else if (row instanceof Contact && mode == CONTACTS && option == 2) {
			app.getEngineView().sendFileTo((Contact) row);
		} else if (row instanceof Contact && mode != GROUP) {
			app.openChat(1, (Contact) row, true);
		}
	}
}
