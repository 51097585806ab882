/*
 * Tests file transfer in the shared app. It browses the emulator's file system and sends a file to
 * a second user, picks a group member that can take files, and accepts, declines and deletes files
 * received from bob. receive() makes bob offer, confirm and upload a five-byte file, then waits
 * until the app's list of received-file controllers grows. findFile and selectListEntry locate an
 * entry in that list by name and by row. Browse and list screens are FileSendScreen instances, and
 * the helpers wait for one with no open dialog before pressing keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilesTest {

	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	private static FileSendScreen fileScreen() {
		return (FileSendScreen) app.getCurrentScreen();
	}

	/** Fires the row whose label is name on the browse screen. */
	private static void open(String name) throws Exception {
		// The wait also covers a listing that is not there yet right after a FIRE.
		Phone.waitFor(() -> app.getCurrentScreen() instanceof FileSendScreen && !app.hasDialog()
				&& rowOf(name) >= 0);
		// DOWN moves until the focus reaches the row, so the helper relies on the row lying at or
		// below the current focus.
		while (fileScreen().focusIndex < rowOf(name)) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
	}

	private static int rowOf(String name) {
		for (int i = 0; i < fileScreen().items.size(); i++) {
			Object item = fileScreen().items.elementAt(i);
			if (item instanceof CheckBoxItem && name.equals(((CheckBoxItem) item).label)) {
				return i;
			}
		}
		// -1 means no check box has that label, so open keeps waiting until waitFor times out.
		return -1;
	}

	@Test
	public void sendsABrowsedFileWithItsDescriptionToTheOtherUser() throws Exception {
		// Phone.launch points user.home at phoneDir, so files under this path are listed in the
		// app under root1/.
		File docs = new File(Phone.phoneDir, ".microemulator/filesystem/root1/docs");
		docs.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(docs, "report.txt"))) {
			out.write("quarterly numbers".getBytes("UTF-8"));
		}
		Phone.User bob = new Phone.User("bob");
		Phone.openContactMenu(app.findContact("bob@im.local"));
		Phone.choose(13);
		open("root1/");
		open("docs/");
		open("report.txt");
		Phone.waitFor(() -> fileScreen().getFocusedItem() instanceof TextInputItem);
		Phone.press(Canvas.FIRE);
		Phone.type("for the meeting");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		String file = bob.waitLine("file\t");
		assertTrue(file.contains("name=report.txt"));
		assertTrue(file.contains("desc=for the meeting"));
		// 17 is the byte length of "quarterly numbers" in UTF-8.
		assertTrue(file.contains("size=17"));
		// A chat line naming the file and its description follows the file line.
		String message = bob.waitLine("msg\t");
		assertTrue(message.contains("report.txt"));
		assertTrue(message.contains("for the meeting"));
		Phone.waitFor(() -> !(app.getCurrentScreen() instanceof FileSendScreen));
		bob.close();
	}

	@Test
	public void aFileForAGroupGoesToOneOfItsContacts() throws Exception {
		Phone.home();
		Phone.select(app.findGroup("Work"));
		Phone.press(Canvas.FIRE);
		Phone.choose(94);
		// Erin's service takes no file
		assertEquals(1, app.getCurrentScreen().items.size());
		assertEquals("Carol", ((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).label);
		// Firing the single row, Carol, goes on to the browse screen.
		Phone.press(Canvas.FIRE);
		open("root1/");
		assertTrue(app.getCurrentScreen() instanceof FileSendScreen);
	}

	@Test
	public void receivedFilesAreAcceptedIntoThePhoneAndDeleted() throws Exception {
		File saved = new File(Phone.phoneDir, ".microemulator/filesystem/root1/hello.txt");
		saved.delete();
		Phone.User bob = new Phone.User("bob");
		Phone.openMessagesRow();
		Phone.choose(102);
		// the open list shows a file that arrives
		int rows = fileScreen().getRowCount();
		receive(bob, "hello.txt");
		Phone.settle();
		assertEquals(rows + 1, fileScreen().getRowCount());
		openListEntry("hello.txt");
		// Accept has the focus
		Phone.press(Canvas.FIRE);
		// The wait ends only when all five uploaded bytes are in the file, and only then is the
		// content read.
		Phone.waitFor(() -> saved.exists() && saved.length() == 5);
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		openListEntry("old.txt");
		// For old.txt, DOWN moves from Accept to the next button, and the left soft key confirms.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(app.hasDialog());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> !app.hasDialog());
		// Accepting the removed offer through the connection then gets an error reply, and the
		// offer is gone from the list while the list screen stays open.
		assertTrue(AppController.isErrorReply(Phone.request("acceptfile", "name", "old.txt")));
		assertNull(findFile("old.txt"));
		assertFalse(app.getCurrentScreen() instanceof MainMenuScreen);
		bob.close();
	}

	@Test
	public void aFileViewWithNoListAcceptsItsFile() throws Exception {
		File saved = new File(Phone.phoneDir, ".microemulator/filesystem/root1/alone.txt");
		saved.delete();
		Phone.User bob = new Phone.User("bob");
		receive(bob, "alone.txt");
		// A view built on one received file, with no list behind it, still has Accept focused.
		FileSendScreen view = new FileSendScreen(4, findFile("alone.txt"));
		app.getDisplay().callSerially(() -> app.show(view));
		// Accept has the focus
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> saved.exists() && saved.length() == 5);
		bob.close();
	}

	@Test
	public void aFileOpenedFromTheShortcutIsAcceptedOrDeclinedAsFromTheList() throws Exception {
		File saved = new File(Phone.phoneDir, ".microemulator/filesystem/root1/old.txt");
		saved.delete();
		// notes.txt read, old.txt the one unread file
		Phone.openMessagesRow();
		Phone.choose(102);
		openListEntry("notes.txt");
		Phone.home();
		Phone.press(Canvas.KEY_STAR);
		// Entry 78 opens the unread file at its Accept button, and the saved file must reach 8
		// bytes.
		Phone.choose(78);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> saved.exists() && saved.length() == 8);

		Phone.User bob = new Phone.User("bob");
		receive(bob, "later.txt");
		Phone.home();
		Phone.press(Canvas.KEY_STAR);
		Phone.choose(78);
		// With later.txt as the unread file, DOWN, FIRE and the left soft key decline it the same
		// way the list does.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> !app.hasDialog());
		assertNull(findFile("later.txt"));
		bob.close();
	}

	@Test
	public void aFileArrivingWhileADeleteIsAskedLeavesTheNamedFileToBeDeleted() throws Exception {
		Phone.User bob = new Phone.User("bob");
		receive(bob, "first.txt");
		receive(bob, "second.txt");
		Phone.openMessagesRow();
		Phone.choose(102);
		// The selected row is noted before the delete confirmation opens.
		int index = selectListEntry("second.txt");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		receive(bob, "third.txt");
		Phone.settle();
		// A third file arriving while the dialog is open must not move the selection, so the
		// confirmation deletes second.txt and leaves first.txt.
		assertEquals(index, fileScreen().getSelectedRow());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> !app.hasDialog());
		assertNull(findFile("second.txt"));
		assertTrue(findFile("first.txt") != null);
		bob.close();
	}

	@Test
	public void aFileDeclinedFromItsChatLineLeavesTheReceivedFiles() throws Exception {
		Phone.User bob = new Phone.User("bob");
		receive(bob, "inchat.txt");
		// Two offers share the name, and findFile returns the latest, so first holds the earlier
		// one.
		AppController first = findFile("inchat.txt");
		receive(bob, "inchat.txt");
		Phone.openContactMenu(app.findContact("bob@im.local"));
		Phone.choose(12);
		// UP from the input lands on the newest chat line, the second inchat.txt offer. FIRE,
		// DOWN, FIRE and the left soft key then decline it.
		Phone.press(Canvas.UP);
		assertTrue(((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).label.endsWith("inchat.txt"));
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> !app.hasDialog());
		// the later offer of the same name, the one of that line
		assertSame(first, findFile("inchat.txt"));
		bob.close();
	}

	/** bob sends alice a file of five bytes. */
	private static void receive(Phone.User bob, String name) throws Exception {
		// The count taken before the offer lets the final wait end only once this file has been
		// added.
		int count = EngineManager.getControllers(6).size();
		// Each request waits for bob's result line with the matching id, 5 and then 7, before the
		// next step. The session id s1 is used on every call.
		bob.send("sendfile\t5\tto=alice@im.local\tname=" + name + "\tsize=5\tdesc=hi\tsession=s1");
		bob.waitLine("result\t5");
		bob.send("confirm\t6\tto=alice@im.local\tsession=s1");
		// The data is the hex form of five bytes, matching size=5.
		bob.send("upload\t7\tsession=s1\tdata=68656c6c6f");
		bob.waitLine("result\t7");
		Phone.waitFor(() -> EngineManager.getControllers(6).size() > count);
	}

	/** The received file with that name, the latest if several. */
	private static AppController findFile(String name) {
		AppController found = null;
		// Each later match overwrites found, so the last one in list order wins, and the result is
		// null when nothing matches.
		for (Object entry : EngineManager.getControllers(6)) {
			if (name.equals(((AppController) entry).fileName)) {
				found = (AppController) entry;
			}
		}
		return found;
	}

	/** Moves down the Received files list to the entry; returns its row. */
	private static int selectListEntry(String name) throws Exception {
		Phone.waitFor(() -> app.getCurrentScreen() instanceof FileSendScreen && !app.hasDialog());
		// The list screen's rows are taken to follow the controllers' order. A missing name gives
		// -1, and then no key is pressed.
		int index = EngineManager.getControllers(6).indexOf(findFile(name));
		while (fileScreen().getSelectedRow() < index) {
			Phone.press(Canvas.DOWN);
		}
		return index;
	}

	private static void openListEntry(String name) throws Exception {
		selectListEntry(name);
		Phone.press(Canvas.FIRE);
	}
}
