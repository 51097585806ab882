/*
 * Checks contact screens of the shared app. One test adds a contact, asks it for authorization and
 * receives the grant. Another opens the details, group and other screens that list contacts.
 * shown() flattens the current screen's items into one string, each item followed by '|', so tests
 * can match rows by their content.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactViewsTest {

	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	private static String shown() {
		// Items that are neither text nor check boxes add an empty field, so '|' still marks their
		// place. For example, a text "Bob" followed by an image gives "Bob||".
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < app.getCurrentScreen().items.size(); i++) {
			Object item = app.getCurrentScreen().items.elementAt(i);
			text.append(item instanceof TextItem ? ((TextItem) item).text
					: item instanceof CheckBoxItem ? ((CheckBoxItem) item).label : "").append('|');
		}
		return text.toString();
	}

	@Test
	public void addedContactIsAskedForAuthorizationAndGivesIt() throws Exception {
		Phone.User dan = new Phone.User("dan");
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(1);
		Phone.choose(52);
		Phone.press(Canvas.FIRE);
		Phone.type("dan");
		// a chat line that comes keeps what is typed
		dan.send("msg\t5\tto=alice@im.local\tbody=typing?");
		// dan's session exists once his line has arrived, and only then does DOWN move to the name
		// field.
		Phone.waitFor(() -> app.getSessionEngine().findSession("dan@im.local") != null);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.type("Daniel");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> app.findContact("dan@im.local") != null);
		Contact contact = app.findContact("dan@im.local");
		// A newly added contact stays unauthorized until the other side answers.
		assertFalse(contact.isAuthorized());

		Phone.openContactMenu(contact);
		Phone.choose(16);
		Phone.choose(20);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		String request = dan.waitLine("contact\t");
		// dan's socket gets a contact line naming alice with pending=1.
		assertTrue(request.contains("jid=alice@im.local") && request.contains("pending=1"));

		// After dan's rosteritem line the contact becomes authorized. The request with action=4
		// then goes out through alice's connection before dan leaves.
		dan.send("rosteritem\t9\tjid=alice@im.local\taction=2");
		Phone.waitFor(contact::isAuthorized);
		Phone.request("rosteritem", "jid", "dan@im.local", "action", "4");
		dan.close();
	}

	@Test
	public void detailsGroupAndCallScreensShowTheirContacts() throws Exception {
		Phone.User bob = new Phone.User("bob");
		Contact contact = app.findContact("bob@im.local");
		Phone.waitFor(contact::isOnline);
		Phone.openContactMenu(contact);
		Phone.choose(16);
		Phone.choose(18);
		assertTrue(shown().contains("bob@im.local|"));

		Phone.openContactMenu(contact);
		Phone.choose(76);
		// The screen from entry 76 ends with bob's name as its last item.
		assertTrue(shown().endsWith("|Bob|"));

		Phone.home();
		Phone.select(app.findGroup("Friends"));
		Phone.press(Canvas.FIRE);
		Phone.choose(17);
		Phone.choose(21);
		assertTrue(shown().startsWith("Bob|"));
		// the group's members are checked
		assertTrue(((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).isChecked());
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);

		Phone.openMessagesRow();
		Phone.choose(104);
		assertTrue(shown().contains("Bob|"));
		// DOWN moves until Bob's row has the focus, and firing it opens a screen whose last item
		// is his name.
		while (!((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).label.equals("Bob")) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		assertTrue(shown().endsWith("|Bob|"));
		bob.close();
	}
}
