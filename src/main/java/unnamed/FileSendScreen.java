/*
 * Drives one screen through integer states: folder browsing (0), sending a chosen file with a
 * description (2), viewing a file offer (4, 5, 6), listing stored files (7), a camera viewfinder
 * (8) and a photo preview before sending (9). buildUi reads state to pick the soft-key labels,
 * title and items, and the key, soft-key and open handlers change state and then call refresh and
 * repaint. Sending goes through startUpload, which tags the request with a time-based session id;
 * onCallback replies only to offer and ready messages that carry that same id, then hands the file
 * or photo bytes to pathNavigator. returnHome is set when the constructors get mode 1 or 10, and
 * it decides whether leaving goes to the home screen or back to the previous one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class FileSendScreen extends BaseCanvas
    implements ActionListener, ConnectionListener, EventListener, SoftKeyHandler
{

    /**
     * Runs the two-argument constructor's mode handling, then stores target as returnState, which
     * advanceOrFinish uses in state 5 in place of screen 8.
     */
    public FileSendScreen(int mode, AppController item, int target)
    {
        this(mode, item);
        returnState = target;
    }

    public void onCommand(Settings settings)
    {
    }

    public void onItemsChanged(PathNavigator items[])
    {
    }

    public void paintContent(Graphics g)
    {
    }

    /**
     * Always reports the key as not handled.
     */
    public boolean handleKey(int i, int j)
    {
        return false;
    }

    public static int getContentWidth(FileSendScreen filesendscreen)
    {
        return filesendscreen.contentWidth;
    }

    /**
     * Assigns the image and returns it, so code holding only the instance can replace the picture
     * that buildUi shows in state 9.
     */
    public static Image setPreviewImage(FileSendScreen filesendscreen, Image image)
    {
        return filesendscreen.previewImage = image;
    }

    public static Image getPreviewImage(FileSendScreen filesendscreen)
    {
        return filesendscreen.previewImage;
    }

    public static AppController getHost(FileSendScreen filesendscreen)
    {
        return filesendscreen.host;
    }

    /**
     * Adds "@" and the app domain when the sender has none, so "bob" is looked up as "bob@" plus
     * that domain. It returns the contact's name when a contact is found, and otherwise the raw
     * sender string without the added domain.
     */
    private String resolveDisplayName(AppController item)
    {
        String address = item.sender;
        if(address.indexOf("@") == -1)
            address = (new StringBuffer()).append(address).append("@").append(AppController.getDomain()).toString();
        Contact sender = host.findContact(address);
        if(sender == null)
            return item.sender;
        else
            return sender.name;
    }

    /**
     * Precondition: contact, currentItem and inputField are set. inputField exists only after
     * buildUi ran for state 2 or 9. The file size goes to the host before screen 51 is shown, and
     * the size is sent as a decimal string.
     */
    private void startUpload()
    {
        host.fileSize = currentItem.fileSize;
        host.showScreen(51, this);
        // The decimal current time becomes the id that onCallback compares against incoming offers
        // and ready messages. resetSession later overwrites it with "0" so those replies stop
        // matching.
        sessionId = (new StringBuffer()).append("").append(System.currentTimeMillis()).toString();
        // Registering as listener before sending makes this screen receive the replies handled in
        // onCallback and onError.
        host.getConnection().setListener(this);
        host.getConnection().sendFile(Contact.toAddress(contact.address), currentItem.fileName, (new StringBuffer()).append("").append(currentItem.fileSize).toString(), inputField.getText(), sessionId);
    }

    private void startCaptureView()
    {
        host.showDialog(38, null, AppController.getString(MainMenuScreen.MSG_OPENING_CAMERA), this);
        // Each capture makes a new PathNavigator bound to this screen, replacing any earlier one.
        // It reads the videoControl that buildUi set up in state 8.
        pathNavigator = new PathNavigator(this);
        pathNavigator.setHost(host);
        pathNavigator.capture(videoControl);
    }

    /**
     * The type argument is ignored. Any item passed here is shown on the send page of state 2.
     */
    public void resumeWithItem(int type, AppController item)
    {
        currentItem = item;
        state = 2;
        refresh();
        host.repaintScreen();
    }

    /**
     * Mode 10 opens the camera (state 8) and mode 1 opens browsing (state 0). Both set returnHome
     * so that leaving goes to the home screen. Other modes are used as given.
     */
    public FileSendScreen(int mode, AppController item)
    {
        atRoot = false;
        returnHome = false;
        state = mode;
        currentItem = item;
        if(state == 10)
        {
            state = 8;
            returnHome = true;
        }
        if(state == 1)
        {
            state = 0;
            returnHome = true;
        }
    }

    /**
     * Same mode mapping as the two-argument constructor, plus the browse list, root flag and
     * recipient. contact is assigned only here, and startUpload and onCallback read its address.
     */
    public FileSendScreen(int mode, Vector items, boolean root, Contact recipient)
    {
        atRoot = false;
        returnHome = false;
        state = mode;
        itemList = items;
        atRoot = root;
        contact = recipient;
        if(state == 10)
        {
            state = 8;
            returnHome = true;
        }
        if(state == 1)
        {
            state = 0;
            returnHome = true;
        }
    }

    public void setBrowseItems(int kind, Vector items)
    {
        // Kind 3 marks a top-level listing, which buildUi shows without a ".." row. Any other kind
        // adds that row.
        boolean flag = kind == 3;
        state = 0;
        itemList = items;
        if(flag)
            atRoot = true;
        else
            atRoot = false;
        refresh();
        host.repaintScreen();
    }

    public void onSoftKeyRight(int key)
    {
        // Only the send page and the photo preview react. For them, the right key drops the
        // pending session.
        if(state == 2)
            resetSession();
        if(state == 9)
            resetSession();
        host.repaintScreen();
    }

    public void onBack()
    {
        switch(state)
        {
        default:
            break;

        case 0:
        case 2:
            // The navigator exists only after a folder was opened or a capture started, hence the
            // null check.
            if(pathNavigator != null)
                pathNavigator.stop();
            if(returnHome)
                host.showHome();
            else
                host.goBack();
            break;

        case 4:
        // In the offer states, back follows the same path as the left soft key: back to the saved
        // list or on to the next screen.
        case 5:
        case 6:
            advanceOrFinish();
            break;

        case 8:
            // The camera player is released before leaving the viewfinder.
            releasePlayer();
            if(returnHome)
                host.showHome();
            else
                host.goBack();
            break;

        case 7:
            if(!returnHome)
                host.goBack();
            else
                host.showHome();
            break;

        case 9:
            if(!returnHome)
                host.goBack();
            else
                host.showHome();
            break;
        }
    }

    private void navigateUp()
    {
        // Below the top level, ".." is loaded as the new path. At the top, the device roots are
        // listed instead.
        if(!pathNavigator.isTopLevel())
        {
            pathNavigator.setPath("..");
            pathNavigator.load();
        } else
        {
            pathNavigator.listRoots();
        }
    }

    public int getRowCount()
    {
        // In state 7 the rows come from fileChooser, which buildUi creates. Until then, the count
        // is 0.
        if(state == 7)
        {
            if(fileChooser != null)
                return fileChooser.getRowCount();
            else
                return 0;
        } else
        {
            return super.getRowCount();
        }
    }

    public int getSelectedRow()
    {
        // Mirrors getRowCount: outside state 7 the base class answers, and inside it the chooser
        // does, with 0 before it exists.
        if(state != 7)
            return super.getSelectedRow();
        if(fileChooser != null)
            return fileChooser.getSelectedRow();
        else
            return 0;
    }

    public boolean isInteractive()
    {
        // False only on the photo preview of state 9.
        return state != 9;
    }

    private boolean isMediaState()
    {
        return state == 4 || state == 5 || state == 6;
    }

    /**
     * Setting the id to "0" makes onCallback ignore later offer and ready messages that carry the
     * real timestamp id.
     */
    private void resetSession()
    {
        host.closeDialog();
        sessionId = "0";
        if(pathNavigator != null)
            pathNavigator.setActive(false);
    }

    public void reloadFolder()
    {
        // Marks the host as refreshing and stops any running navigator.
        host.setRefreshing(true);
        if(pathNavigator != null)
            pathNavigator.stop();
    }

    /**
     * Synchronized, so a release from a handler and one from showImagePreview cannot interleave on
     * mediaPlayer. videoControl is dropped too, so a new viewfinder needs buildUi in state 8 to
     * create both again.
     */
    private synchronized void releasePlayer()
    {
        if(mediaPlayer != null)
        {
            // Only a started player needs stopping, and a failed stop is ignored because the
            // player is closed next regardless.
            if(mediaPlayer.getState() == Player.STARTED)
                try
                {
                    mediaPlayer.stop();
                }
                catch(MediaException e) { }
            mediaPlayer.close();
            mediaPlayer = null;
        }
        videoControl = null;
    }

    /**
     * Precondition: the viewfinder is active, because videoControl and mediaPlayer are used
     * without null checks. It hides the preview, stops the player and enters state 9. Data present
     * is decoded and handed to a PreviewLoader. Null data only refreshes the screen. The player is
     * released in either case.
     */
    public void showImagePreview(byte data[])
    {
        videoControl.setVisible(false);
        if(mediaPlayer.getState() == Player.STARTED)
            try
            {
                mediaPlayer.stop();
            }
            catch(MediaException e) { }
        state = 9;
        imageData = data;
        if(imageData != null)
        {
            // The whole byte array is decoded into the preview image that buildUi places at the
            // top of state 9.
            previewImage = Image.createImage(imageData, 0, imageData.length);
            (new PreviewLoader(this)).start();
        } else
        {
            refresh();
            host.repaintScreen();
        }
        releasePlayer();
    }

    private void advanceOrFinish()
    {
        // State 4 is reached from the file list, so the saved list is restored. If entries remain,
        // the list is shown again. If onKeyPressed removed the last one, currentItem and itemList
        // are cleared and the screen is left.
        if(state == 4)
        {
            itemList = savedItems;
            if(itemList != null && itemList.size() > 0)
            {
                state = previousState;
                refresh();
            } else
            {
                currentItem = null;
                itemList = null;
                host.goBack();
            }
        } else
        if(state == 5)
        {
            // returnState stays -1 unless the three-argument constructor set it, so the default
            // next screen is 8.
            if(returnState == -1)
                host.switchTo(8);
            else
                host.switchTo(returnState);
        } else
        if(state == 6)
            host.goBack();
    }

    public void onSoftKeyLeft(int key)
    {
        if(state == 2)
        {
            host.closeDialog();
            sessionId = "0";
            if(pathNavigator != null)
                pathNavigator.setActive(false);
        } else
        if(state == 4)
        {
            // Left from a single file in state 4 returns to the list state saved in onOpen without
            // deleting anything.
            state = previousState;
            refresh();
        } else
        if(state == 5 || state == 6)
            advanceOrFinish();
        else
        if(state == 9)
            resetSession();
        host.repaintScreen();
    }

    /**
     * In the offer states any key code deletes the current file. In state 7 only code 7 deletes,
     * and in state 8 only code 40 leaves.
     */
    public void onKeyPressed(int code)
    {
        if(isMediaState())
        {
            // selectedIndex was recorded in onOpen when the file was chosen, so it points at the
            // same entry in savedItems, which is the list advanceOrFinish restores.
            if(state == 4 && savedItems != null)
                savedItems.removeElementAt(selectedIndex);
            host.getConnection().setListener(this);
            host.getConnection().deleteFile(currentItem.fileName);
            // This runs after the removal so that state 4 sees the shortened list and leaves when
            // it is empty.
            advanceOrFinish();
            host.showDialog(1, null, AppController.getString(MainMenuScreen.MSG_DELETING), this);
            return;
        }
        if(state == 7 && code == 7)
        {
            if(fileChooser == null)
                return;
            // Chooser positions match itemList positions because buildUi fills the rows in
            // itemList order.
            int i = fileChooser.getSelectedIndex();
            if(itemList != null)
            {
                AppController entry = (AppController)itemList.elementAt(i);
                itemList.removeElementAt(i);
                host.getConnection().setListener(this);
                host.getConnection().deleteFile(entry.fileName);
                host.showDialog(1, null, AppController.getString(MainMenuScreen.MSG_DELETING), this);
                // refresh runs after the removal so it sees the shortened itemList.
                refresh();
            }
        } else
        if(state == 8 && code == 40)
        {
            if(returnHome)
                host.showHome();
            else
                host.goBack();
        }
    }

    public void onError(Exception exception)
    {
        // Order matters: a permission failure in the viewfinder leaves the screen quietly, and any
        // other permission failure only alerts. Only after both checks do the state-specific cases
        // run.
        if((exception instanceof SecurityException) && state == 8)
        {
            releasePlayer();
            if(returnHome)
                host.showHome();
            else
                host.goBack();
            host.repaintScreen();
            return;
        }
        if(exception instanceof SecurityException)
        {
            host.showAlert(AppController.getString(MainMenuScreen.MSG_ACCESS_DENIED), false, false);
            return;
        }
        // On the send page, a connection error closes the progress dialog and stops the navigator,
        // but the page stays open.
        if(state == 2)
        {
            host.closeDialog();
            if(pathNavigator != null)
                pathNavigator.stop();
            host.repaintScreen();
            return;
        }
        if(state == 8)
        {
            releasePlayer();
            if(exception instanceof SecurityException)
                host.showDialog(40, null, AppController.getString(MainMenuScreen.MSG_CAMERA_DENIED), this);
            else
                host.showDialog(40, null, AppController.getString(MainMenuScreen.MSG_CAMERA_FAILED), this);
            return;
        } else
        {
            // Errors in the remaining states are shown with the exception's own message.
            host.showAlert(exception.getMessage(), true, false);
            return;
        }
    }

    public void onCallback(Event event, int kind)
    {
        // Any event that is not a Message is ignored.
        if(!(event instanceof Message))
            return;
        Message message = (Message)event;
        switch(kind)
        {
        default:
            break;

        case 3:
            // An offer is confirmed only when its id equals this screen's sessionId, so offers for
            // other transfers or after a reset are skipped.
            if(AppController.isSessionOffer(message))
            {
                String s = AppController.getSessionId(message);
                if(!sessionId.equals(s))
                    return;
                host.getConnection().setListener(this);
                host.getConnection().confirmSession(Contact.toAddress(contact.address), sessionId);
            } else
            if(AppController.isSessionReady(message))
            {
                // A ready message with the matching id starts the host session. The send page then
                // sends the chosen file, and the photo preview sends the raw image bytes.
                String s1 = AppController.getSessionId(message);
                if(sessionId.equals(s1))
                {
                    host.startSession(sessionId, contact);
                    pathNavigator.setHost(host);
                    if(state == 2)
                        pathNavigator.sendFile();
                    if(state == 9)
                        pathNavigator.sendData(imageData);
                }
            } else
            if(AppController.isSessionClosed(message))
                host.handleSessionClosed();
            else
            if(AppController.isTransferComplete(message))
            {
                // On completion the screen is left first. A notice naming the file is then posted
                // to the recipient, with the trimmed description added after a blank line when it
                // is not empty. For example, "  hi " adds a note with "hi".
                if(returnHome)
                    host.showHome();
                else
                    host.goBack();
                host.repaintScreen();
                AppController recipient = new AppController(0, contact.address, contact.name, null, true);
                String text = AppController.formatString(MainMenuScreen.MSG_FILE_SENT, currentItem.fileName);
                if(inputField != null && inputField.getText() != null && inputField.getText().trim().length() > 0)
                {
                    String note = inputField.getText().trim();
                    text = (new StringBuffer()).append(text).append("\n\n").append(AppController.formatString(MainMenuScreen.MSG_FILE_NOTE, note)).toString();
                }
                PathNavigator.postMessage(2, recipient, text);
                host.showAlert(AppController.getString(MainMenuScreen.MSG_SEND_COMPLETE), false, false);
            } else
            if(AppController.isRedirect(message))
            {
                // A redirect stores the path from the message on the host and opens screen 52 with
                // the host as listener.
                host.path = AppController.getPath(message);
                host.showScreen(52, host);
            } else
            if(AppController.isTransferRejected(message))
                host.showAlert(AppController.getString(MainMenuScreen.MSG_SEND_REJECTED), false, false);
            break;

        case 4:
            if(AppController.isErrorReply(message))
            {
                String error = AppController.getErrorText(message);
                // Only the send page is left on an error reply. Other states keep their screen and
                // show the alert.
                if(state == 2)
                    if(!returnHome)
                        host.goBack();
                    else
                        host.showHome();
                // A reply without error text falls back to the generic send-failed message.
                if(error == null)
                    error = AppController.getString(MainMenuScreen.MSG_SEND_FAILED);
                host.showAlert(error, true, false);
                host.closeDialog();
            }
            break;
        }
    }

    public void onOpen()
    {
        // Opens the focused folder row. Below the root, row 0 is the ".." entry, so the other rows
        // index itemList one lower.
        if(state == 0)
        {
            host.showDialog(38, null, AppController.getString(MainMenuScreen.MSG_LOADING), this.host);
            int i = focusIndex;
            // Example: not at root with focusIndex 3 reads itemList element 2 and opens its path
            // plus its file name. At root with focusIndex 3 it reads element 3 and opens only its
            // path.
            if(atRoot || i != 0)
            {
                String path;
                if(!atRoot)
                {
                    // the first row is the ".." entry, so items are shifted by one
                    AppController entry = (AppController)itemList.elementAt(i - 1);
                    path = (new StringBuffer()).append(entry.path).append(entry.fileName).toString();
                } else
                {
                    AppController entry = (AppController)itemList.elementAt(i);
                    path = entry.path;
                }
                // The navigator is created on first use and then reused for later folder loads.
                if(pathNavigator == null)
                    pathNavigator = new PathNavigator(this);
                pathNavigator.setPath(path);
                pathNavigator.load();
            } else
            {
                navigateUp();
            }
        } else
        if(state == 7)
        {
            if(fileChooser == null)
                return;
            if(itemList != null && itemList.size() > 0)
            {
                // The chosen index and list are saved with the previous state, so advanceOrFinish
                // and the left soft key can return to this list after the single-file view of
                // state 4.
                int j = fileChooser.getSelectedIndex();
                selectedIndex = j;
                currentItem = (AppController)itemList.elementAt(j);
                // The chosen file is marked with status 6 through PathNavigator.updateStatus
                // before the file view opens.
                PathNavigator.updateStatus(6, currentItem.fileId, true);
                previousState = state;
                savedItems = itemList;
                state = 4;
                refresh();
            }
        } else
        if(state == 8)
            startCaptureView();
        else
        if(isMediaState())
            if(acceptBox != null && acceptBox.isChecked())
            {
                // advanceOrFinish may clear currentItem, so its name is read first.
                String fileName = currentItem.fileName;
                advanceOrFinish();
                host.showDialog(1, null, AppController.getString(MainMenuScreen.MSG_ACCEPTING), this);
                host.getConnection().setListener(this);
                host.getConnection().acceptFile(fileName);
            } else
            if(declineBox != null && declineBox.isChecked())
                host.showDialog(7, null, AppController.formatString(MainMenuScreen.MSG_CONFIRM_DELETE, currentItem.fileName), this);
    }

    public void onConfirm()
    {
        switch(state)
        {
        default:
            break;

        case 0:
            // At root no Back label is shown, and confirm does nothing.
            if(!atRoot)
                navigateUp();
            else
                return;
            break;

        case 8:
            // Capture runs only when buildUi managed to create a player.
            if(mediaPlayer != null)
                startCaptureView();
            break;

        case 2:
            startUpload();
            break;

        case 7:
            if(fileChooser == null)
                return;
            int i = fileChooser.getSelectedIndex();
            // An empty list does nothing, which matches buildUi showing the Delete label only for
            // a non-empty list.
            if(itemList == null || itemList.size() <= 0)
                return;
            AppController entry = (AppController)itemList.elementAt(i);
            host.showDialog(7, null, AppController.formatString(MainMenuScreen.MSG_CONFIRM_DELETE, entry.fileName), this);
            break;

        case 9:
            // The photo name is checked for being empty, then for validity. Either failure alerts
            // and keeps the preview open.
            if(AppController.isEmpty(nameInput.getText()))
            {
                host.showAlert(AppController.getString(MainMenuScreen.MSG_NAME_EMPTY), true, false);
                return;
            }
            if(!AppController.isValidFileName(nameInput.getText()))
            {
                host.showAlert(AppController.getString(MainMenuScreen.MSG_NAME_INVALID), true, false);
                return;
            }
            String fileName = nameInput.getText();
            // A null or empty format setting falls back to the default format. Its extension is
            // appended, so "NIM123" with extension "ext" becomes "NIM123.ext".
            String format = host.getSettings().imageFormat;
            if(format == null || format.equals(""))
                format = AppController.getDefaultImageFormat();
            String extension = AppController.getExtension(format);
            fileName = (new StringBuffer()).append(fileName).append(".").append(extension).toString();
            // The upload record is built from the byte count of the captured image, as a decimal
            // string, and the description, so startUpload can send them like a browsed file.
            currentItem = new AppController(fileName, false, null, (new StringBuffer()).append("").append(imageData.length).toString(), inputField.getText());
            startUpload();
            break;
        }
    }

    public void buildUi()
    {
        // The first switch sets the soft-key labels and the second adds the title and items. A
        // state outside 0, 2 and 4 to 9 gets neither.
        switch(state)
        {
        default:
            break;

        case 0:
            if(!atRoot)
                setConfirmLabel(AppController.getString(MainMenuScreen.LABEL_BACK));
            else
                setConfirmLabel(null);
            setCancelLabel(AppController.getString(MainMenuScreen.LABEL_CLOSE));
            break;

        case 2:
            setConfirmLabel(AppController.getString(MainMenuScreen.LABEL_SEND));
            setCancelLabel(AppController.getString(MainMenuScreen.LABEL_BACK));
            break;

        case 8:
            setConfirmLabel(AppController.getString(MainMenuScreen.LABEL_CAPTURE));
            setCancelLabel(AppController.getString(MainMenuScreen.LABEL_BACK));
            break;

        case 9:
            setConfirmLabel(AppController.getString(MainMenuScreen.LABEL_SEND));
            setCancelLabel(AppController.getString(MainMenuScreen.LABEL_BACK));
            break;

        case 4:
        case 5:
        case 6:
            setConfirmLabel(null);
            setCancelLabel(AppController.getString(MainMenuScreen.LABEL_BACK));
            break;

        case 7:
            // An empty list leaves the confirm label unchanged and shows only Back.
            if(itemList != null && itemList.size() > 0)
                setConfirmLabel(AppController.getString(MainMenuScreen.LABEL_DELETE));
            setCancelLabel(AppController.getString(MainMenuScreen.LABEL_BACK));
            break;
        }
        int i;
        switch(state)
        {
        default:
            break;

        case 0:
            setTitle(AppController.fitText(titleFont, contentWidth, AppController.getString(MainMenuScreen.TITLE_BROWSE)));
            if(!atRoot)
                addItem(new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, null, null, null, ".."));
            if(itemList != null)
            {
                for(int index = 0; index < itemList.size(); index++)
                {
                    AppController entry = (AppController)itemList.elementAt(index);
                    addItem(new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, null, null, null, entry.fileName));
                }
            }
            break;

        case 2:
            i = 20;
            setTitle(AppController.fitText(titleFont, contentWidth, AppController.getString(MainMenuScreen.TITLE_SEND_FILE)));
            addItem(new TextItem(0, i, 6, 0, 2, 2, this, AppController.formatString(MainMenuScreen.TEXT_FILE_NAME, currentItem.fileName), font));
            // Sizes are shown in whole kilobytes by integer division, so 1536 bytes shows as 1 and
            // 1000 bytes as 0.
            String sendSizeKb = Long.toString(currentItem.fileSize / 1024L);
            addItem(new TextItem(0, i, 4, 0, 2, 2, this, AppController.formatString(MainMenuScreen.TEXT_FILE_SIZE, sendSizeKb), font));
            addItem(new TextItem(0, i, 8, 0, 2, 2, this, AppController.getString(MainMenuScreen.TEXT_DESCRIPTION_HINT), font));
            inputField = new TextInputItem(0, i, 4, 0, 2, 2, this, font, 0, 200, AppController.getString(MainMenuScreen.LABEL_DESCRIPTION), titleFont);
            addItem(inputField);
            addItem(new TextItem(0, i, 8, 2, 2, 2, this, AppController.getString(MainMenuScreen.TEXT_SEND_HINT), font));
            break;

        case 4:
        case 5:
        case 6:
            int j = 20;
            setTitle(AppController.fitText(titleFont, contentWidth, AppController.getString(MainMenuScreen.TITLE_INCOMING_FILE)));
            String senderName = "";
            // The sender is resolved to a contact name only when present. Otherwise the name stays
            // empty.
            if(!AppController.isEmpty(currentItem.sender))
                senderName = resolveDisplayName(currentItem);
            if(senderName == null)
                senderName = "";
            else
            if(senderName.equals(""))
                senderName = "";
            // In state 4 with no sender, the file-name line takes the value 6 that the omitted
            // sender line would otherwise have used.
            int nameMarginTop = 0;
            // States 5 and 6 always show an "offered by" line, even with an empty name. State 4
            // shows a "from" line only when a name exists.
            if(state == 5 || state == 6)
            {
                addItem(new TextItem(0, j, 6, 0, 2, 2, this, AppController.formatString(MainMenuScreen.TEXT_OFFERED_BY, senderName), font));
            } else
            if(senderName.equals(""))
                nameMarginTop = 6;
            else
            {
                addItem(new TextItem(0, j, 6, 0, 2, 2, this, (new StringBuffer()).append(AppController.getString(MainMenuScreen.LABEL_FROM)).append(" ").append(senderName).toString(), font));
            }
            addItem(new TextItem(0, j, nameMarginTop, 0, 2, 2, this, AppController.formatString(MainMenuScreen.TEXT_FILE_NAME, currentItem.fileName), font));
            String incomingSizeKb = Long.toString(currentItem.fileSize / 1024L);
            addItem(new TextItem(0, j, 0, 0, 2, 2, this, AppController.formatString(MainMenuScreen.TEXT_FILE_SIZE, incomingSizeKb), font));
            if(currentItem.description != null && !currentItem.description.equals(""))
            {
                addItem(new TextItem(0, j, 0, 0, 2, 2, this, (new StringBuffer()).append(AppController.getString(MainMenuScreen.LABEL_DESCRIPTION)).append(": ").append(currentItem.description).toString(), font));
            }
            // Accept and Decline use an underlined variant of the body font.
            acceptBox = new CheckBoxItem(0, j, 4, 0, 4, 2, this, Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null, AppController.getString(MainMenuScreen.LABEL_ACCEPT));
            // Both boxes are checkable, and onOpen reads which one is checked.
            acceptBox.setCheckable(true);
            addItem(acceptBox);
            declineBox = new CheckBoxItem(0, j, 0, 0, 4, 2, this, Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null, AppController.getString(MainMenuScreen.LABEL_DECLINE));
            declineBox.setCheckable(true);
            addItem(declineBox);
            addItem(new TextItem(0, j, 4, 0, 2, 2, this, AppController.getString(MainMenuScreen.TEXT_RECEIVE_HINT), font));
            break;

        case 7:
            if(itemList != null)
            {
                // The chooser fills the whole content area and uses the "file" image as each row's
                // icon.
                fileChooser = new FileListItem(contentWidth, super.contentHeight, 2, this, host.getImages().getImage("file"), null, font);
                setTitle(AppController.fitText(titleFont, contentWidth, AppController.getString(MainMenuScreen.TITLE_FILES)));
                String rows[] = new String[itemList.size()];
                for(int l = 0; l < itemList.size(); l++)
                {
                    AppController entry = (AppController)itemList.elementAt(l);
                    String prefix = "";
                    // Entries with a sender show "From" and the resolved name on a first line and
                    // the file name on a second. Others show only the file name.
                    if(entry != null && entry.sender != null && !entry.sender.equals(""))
                    {
                        prefix = resolveDisplayName(entry);
                        if(!AppController.isEmpty(prefix))
                            prefix = (new StringBuffer()).append(AppController.getString(MainMenuScreen.LABEL_FROM)).append(" ").append(prefix).append("\n").toString();
                    }
                    rows[l] = (new StringBuffer()).append(prefix).append(entry.fileName).toString();
                }

                fileChooser.setItems(rows);
                addItem(fileChooser);
            }
            break;

        case 8:
            setTitle(AppController.fitText(titleFont, contentWidth, AppController.getString(MainMenuScreen.TITLE_CAMERA)));
            try
            {
                try
                {
                    // An image capture locator is tried first. If creating it throws, a video
                    // capture locator is used instead.
                    mediaPlayer = Manager.createPlayer("capture://image");
                }
                catch(Exception e)
                {
                    mediaPlayer = Manager.createPlayer("capture://video");
                }
                mediaPlayer.realize();
                videoControl = (VideoControl)mediaPlayer.getControl("VideoControl");
                if(videoControl != null)
                {
                    host.showCanvas();
                    // The preview is drawn directly onto the host's canvas, which is shown first.
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, host.getCanvas());
                    int sourceWidth = videoControl.getSourceWidth();
                    int sourceHeight = videoControl.getSourceHeight();
                    try
                    {
                        // scale factors in thousandths, shrinking the preview to fit with a margin
                        int widthScale = ((contentWidth - 2 * 8) * 1000) / sourceWidth;
                        int heightScale = ((super.contentHeight - 2 * 8) * 1000) / sourceHeight;
                        // The preview only shrinks, by the smaller scale so both sides fit.
                        // Example: width 240 and source width 320 give (224*1000)/320 = 700.
                        // Height 300 and source height 240 give 1183. The width scale wins, so the
                        // preview becomes 224 by 168.
                        boolean fits = widthScale >= 1000 && heightScale >= 1000;
                        if(!fits)
                            if(widthScale < heightScale)
                            {
                                int width = (widthScale * sourceWidth) / 1000;
                                int height = (widthScale * sourceHeight) / 1000;
                                videoControl.setDisplaySize(width, height);
                            } else
                            {
                                int width = (heightScale * sourceWidth) / 1000;
                                int height = (heightScale * sourceHeight) / 1000;
                                videoControl.setDisplaySize(width, height);
                            }
                    }
                    catch(MediaException e)
                    {
                    }
                    int displayWidth = videoControl.getDisplayWidth();
                    int displayHeight = videoControl.getDisplayHeight();
                    // Centers the preview horizontally in the content width and vertically in the
                    // content area below contentTop.
                    int x = (contentWidth - displayWidth) / 2;
                    int y = contentTop + (super.contentHeight - displayHeight) / 2;
                    videoControl.setDisplayLocation(x, y);
                    if(mediaPlayer != null)
                        mediaPlayer.start();
                    videoControl.setVisible(true);
                } else
                {
                    host.showDialog(40, null, AppController.getString(MainMenuScreen.MSG_NO_CAMERA), this);
                }
            }
            catch(OutOfMemoryError e)
            {
                // Running out of memory is passed to AppController. Any other failure shows a
                // no-camera line and removes the Capture label.
                AppController.handleOutOfMemory();
            }
            catch(Exception e)
            {
                addItem(new TextItem(1, 20, 4, 0, 2, 2, this, AppController.getString(MainMenuScreen.MSG_NO_CAMERA), font));
                setConfirmLabel(null);
            }
            break;

        case 9:
            setTitle(AppController.fitText(titleFont, contentWidth, AppController.getString(MainMenuScreen.TITLE_PHOTO)));
            // The photo form is added only once a preview image exists. The default name is "NIM"
            // followed by the current time in milliseconds.
            if(previewImage != null)
            {
                int k1 = 20;
                addItem(new ImageItem(contentWidth / 2, 17, 6, 4, 2, 0, this, previewImage));
                String photoSizeKb = Long.toString(imageData.length / 1024L);
                addItem(new TextItem(0, k1, 6, 0, 2, 2, this, AppController.formatString(MainMenuScreen.TEXT_FILE_SIZE, photoSizeKb), font));
                String photoName = (new StringBuffer()).append("NIM").append(System.currentTimeMillis()).toString();
                nameInput = new TextInputItem(0, k1, 6, 0, 2, 2, this, font, 0, 200, AppController.getString(MainMenuScreen.LABEL_PHOTO_NAME), titleFont);
                nameInput.setText(photoName);
                addItem(nameInput);
                addItem(new TextItem(0, k1, 8, 0, 2, 2, this, AppController.getString(MainMenuScreen.TEXT_DESCRIPTION_HINT), font));
                inputField = new TextInputItem(0, k1, 4, 0, 2, 2, this, font, 0, 200, AppController.getString(MainMenuScreen.LABEL_DESCRIPTION), titleFont);
                addItem(inputField);
                addItem(new TextItem(0, k1, 8, 2, 2, 2, this, AppController.getString(MainMenuScreen.TEXT_SEND_HINT), font));
            }
            break;
        }
    }

    /**
     * True when the browse list is a top-level listing without a ".." row.
     */
    private boolean atRoot;
    private TextInputItem inputField;
    private Contact contact;
    /**
     * The file being sent, viewed or accepted. onConfirm in state 9 replaces it with a record for
     * the photo.
     */
    private AppController currentItem;
    private Vector itemList;
    private FileListItem fileChooser;
    private PathNavigator pathNavigator;
    private byte imageData[];
    private CheckBoxItem acceptBox;
    private Image previewImage;
    private VideoControl videoControl;
    private Player mediaPlayer;
    private CheckBoxItem declineBox;
    /**
     * The list saved when a file is opened from state 7, which advanceOrFinish restores.
     */
    private Vector savedItems;
    private TextInputItem nameInput;
    /**
     * Id of the pending transfer, compared against incoming messages in onCallback. It is "0"
     * after a reset.
     */
    private String sessionId;
    /**
     * When true, leaving goes to the home screen instead of back to the previous one.
     */
    private boolean returnHome;
    private int state;
    /**
     * The state to return to from the single-file view of state 4.
     */
    private int previousState;
    private int selectedIndex;
    /**
     * -1 means advanceOrFinish goes to screen 8 when leaving state 5.
     */
    private int returnState = -1;
}
