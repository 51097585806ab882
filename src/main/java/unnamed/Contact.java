package unnamed;

import java.util.Vector;

/**
 * A roster entry: address, names, service, groups, status (0 unknown, 1 online, 2 away, 3
 * extended away, 4 dnd, 5 offline), features and resources. Also the signed-in user's profile.
 */
public class Contact {

	public String id;
	public String address;
	public String name;
	public String displayName;
	public String service = "nimbuzz";
	/** 2 for contacts of this server's own service, 1 for other services. */
	public int serviceType = 2;
	public String[] groups;
	public int status = 5;
	private Vector features = new Vector();
	private Vector resources;
	private boolean pending;
	private boolean authorized = true;
	private PathNavigator displayInfo;

	public Contact(String address, String name) {
		this.id = this.address = address;
		this.name = this.displayName = name == null ? address : name;
	}

	/** Takes the fields a contact or presence line carries. */
	public void update(Message m) {
		if (m.get("name") != null) {
			name = displayName = m.get("name");
		}
		if (m.get("service") != null) {
			service = m.get("service");
			serviceType = service.equals("nimbuzz") ? 2 : 1;
		}
		if (m.get("groups") != null) {
			Vector v = AppController.split(m.get("groups"), ',');
			groups = new String[v.size()];
			v.copyInto(groups);
		}
		if (m.get("status") != null) {
			status = Integer.parseInt(m.get("status"));
		}
		if (m.get("features") != null) {
			features = AppController.split(m.get("features"), ',');
		}
		if (m.get("resources") != null) {
			Vector list = AppController.split(m.get("resources"), ';');
			resources = list.isEmpty() ? null : new Vector();
			for (int i = 0; i < list.size(); i++) {
				Vector r = AppController.split((String) list.elementAt(i), ':');
				resources.addElement(new PathNavigator((String) r.elementAt(0),
						Integer.parseInt((String) r.elementAt(1)), Integer.parseInt((String) r.elementAt(2)),
						r.size() > 3 ? (String) r.elementAt(3) : ""));
			}
		}
		if (m.get("pending") != null) {
			pending = "1".equals(m.get("pending"));
		}
		if (m.get("auth") != null) {
			authorized = "1".equals(m.get("auth"));
		}
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public Vector getResources() {
		return resources;
	}

	public boolean hasFeature(String feature) {
		return features.contains(feature);
	}

	public PathNavigator getDisplayInfo() {
		return displayInfo;
	}

	public void createDisplayInfo() {
		displayInfo = new PathNavigator();
	}

	public boolean isPending() {
		return pending;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public boolean isOnline() {
		return status >= 1 && status <= 4;
	}

	public boolean canChat(boolean hasChat) {
		return hasChat || isOnline();
	}

	/** Files travel through this server, so only to its own users. */
	public boolean canSendFile() {
		return serviceType == 2;
	}

	public boolean canCall() {
		return isOnline();
	}

	/** The display name of a service id such as "icq" or "icq.domain": "Icq". */
	public static String getServiceName(String service) {
		int dot = service.indexOf('.');
		String id = dot < 0 ? service : service.substring(0, dot);
		return id.length() == 0 ? id : id.substring(0, 1).toUpperCase() + id.substring(1);
	}

	/** The full address of a contact: a bare user name gets this server's domain. */
	public static String toAddress(String address) {
		if (address.indexOf('@') < 0) {
			return address + "@" + AppController.getDomain();
		}
		return address;
	}
}
