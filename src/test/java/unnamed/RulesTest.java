/*
 * Tests helpers that need no key presses, after one Phone.start() for the class: escaping and
 * parsing of tab-separated key=value lines, hex conversion, reading reply types and fields, text
 * formatting and name rules, and the order of contacts in a group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

	@BeforeClass
	public static void signIn() throws Exception {
		Phone.start();
	}

	@Test
	public void linesSurviveEscapingAndFillTheirMessage() {
		// The text holds a tab, a backslash before n, a real newline and an equals sign, each of
		// which could break the line's tab and key=value layout, so escape and parse must give it
		// back unchanged.
		String text = "a\tb\\n\nc=d";
		Message m = Connection.parse("msg\t0\tbody=" + Connection.escape(text) + "\tfrom=x@y");
		assertEquals("msg", m.type);
		assertEquals(text, AppController.getBody(m));
		assertEquals("x@y", m.get("from"));
		// Leading zeros and lowercase digits must survive the trip to bytes and back.
		assertEquals("00ff41", Connection.toHex(Connection.fromHex("00ff41")));
	}

	@Test
	public void repliesAreReadByTheirTypeAndFields() {
		// Fields after the type and the id are read by name: status=3 must come back as the int 3,
		// and type=ready must count as a ready session, not an offer.
		Message ready = Connection.parse("result\t4\tstatus=3\ttype=ready\tsession=77");
		assertTrue(AppController.isSessionReady(ready));
		assertFalse(AppController.isSessionOffer(ready));
		assertEquals("77", AppController.getSessionId(ready));
		assertEquals(3, ready.getStatus());
		Message error = Connection.parse("error\t5\tcode=503\ttext=down");
		assertTrue(AppController.isErrorReply(error) && AppController.isServerError(error));
		assertFalse(AppController.isResult(error));
		// Only the URL is expected, without the words around it; a body without one gives null.
		Message link = Connection.parse("msg\t0\tbody=see http://a.test/b now");
		assertEquals("http://a.test/b", AppController.getLink(link));
		assertNull(AppController.getLink(Connection.parse("msg\t0\tbody=plain")));
	}

	@Test
	public void textsAreFormattedAndNamesChecked() {
		assertEquals("Aim account added. Your Aim contacts will appear soon.",
				AppController.format(TextIds.SERVICE_ADDED, new String[] { "Aim", "Aim" }));
		assertFalse(AppController.isValidFileName(" "));
		assertFalse(AppController.isValidFileName("a:b"));
		assertTrue(AppController.isValidFileName("beach 2"));
		assertFalse(AppController.isValidNickname("<b>"));
		assertEquals("jpg", AppController.getExtension("jpeg"));
		// Offset 20 falls just after "width=" (14 characters of "encoding=jpeg&" plus 6), and the
		// expected value is the 640 that follows, ending before "&height".
		assertEquals("640", AppController.readValue("encoding=jpeg&width=640&height=480", 20));
	}

	@Test
	public void groupsKeepTheirSortOrder() {
		ContactGroup group = new ContactGroup("G");
		Contact zed = new Contact("z@x", "zed");
		Contact amy = new Contact("a@x", "Amy");
		// Only zed gets status 1, so the two contacts differ in both status and name.
		zed.status = 1;
		group.add(zed);
		group.add(amy);
		assertSame(amy, group.getContacts().elementAt(0));
		// After setModes(1, 2) the same two contacts are expected in the other order, and the
		// group is expected to be expanded.
		group.setModes(1, 2);
		assertSame(zed, group.getContacts().elementAt(0));
		assertTrue(group.expanded);
	}
}
