package unnamed;

import java.util.Vector;

/**
 * A contact group: its name, whether it is expanded in the list, and its contacts kept in the
 * group's sort order (1 by name, 2 online first, then by name).
 */
public class ContactGroup {

	public String name;
	public boolean expanded;
	private int sortMode = 1;
	private Vector contacts = new Vector();
	private PathNavigator displayInfo;

	public ContactGroup(String name) {
		this.name = name;
	}

	/** expandMode 1 opens the group in the list; sortMode orders its contacts. */
	public void setModes(int expandMode, int sortMode) {
		this.expanded = expandMode == 1;
		this.sortMode = sortMode;
		sort();
	}

	public void add(Contact contact) {
		contacts.removeElement(contact);
		int i = 0;
		while (i < contacts.size() && compare((Contact) contacts.elementAt(i), contact) <= 0) {
			i++;
		}
		contacts.insertElementAt(contact, i);
	}

	public void sort() {
		Vector old = contacts;
		contacts = new Vector();
		for (int i = 0; i < old.size(); i++) {
			add((Contact) old.elementAt(i));
		}
	}

	private int compare(Contact a, Contact b) {
		if (sortMode == 2 && a.isOnline() != b.isOnline()) {
			return a.isOnline() ? -1 : 1;
		}
		return a.name.toLowerCase().compareTo(b.name.toLowerCase());
	}

	public Contact findContact(String address) {
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact) contacts.elementAt(i);
			if (contact.address.equals(address)) {
				return contact;
			}
		}
		return null;
	}

	public Vector getContacts() {
		return contacts;
	}

	public int getSize() {
		return contacts.size();
	}

	public int getContactCount() {
		return contacts.size();
	}

	public int getOnlineCount() {
		int count = 0;
		for (int i = 0; i < contacts.size(); i++) {
			if (((Contact) contacts.elementAt(i)).isOnline()) {
				count++;
			}
		}
		return count;
	}

	/** A group chat needs someone online to talk to. */
	public boolean hasSession() {
		return getOnlineCount() > 0;
	}

	public boolean isConnected() {
		return AppController.getInstance().getConnection().isConnected();
	}

	public PathNavigator getDisplayInfo() {
		return displayInfo;
	}

	public void createDisplayInfo() {
		displayInfo = new PathNavigator();
	}
}
