/*
 * Builds and runs one of several settings pages on a canvas, with the page chosen by an integer
 * mode: general options, two limit pages, usage statistics, an about page, connection type, two
 * network groups, and camera resolution. buildUi creates the items for the current mode and fills
 * them from the controller's shared Settings object. onConfirm reads the items back into that same
 * object, then commits or writes it and closes the screen. Key, soft-key and connection callbacks
 * finish the reset and contact-sync flows, and a player listener starts a preview loader once the
 * camera runs. buildUi must run before onOpen, handleKey or onConfirm, since those use the items
 * it creates.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * A canvas that displays one of several settings pages, chosen by its mode.
 */
public class SettingsScreen extends BaseCanvas
    implements ConnectionListener, PlayerListener, SoftKeyHandler {
    /**
     * Selects which page buildUi builds and which branch each handler takes. The values handled
     * are 1, 3, 4, 5, 6, 7, 8 and 10; any other value builds no items and sets no soft-key labels.
     */
    private int mode;
    /**
     * Shared Settings object from the controller; the pages edit its fields in place instead of
     * working on a copy made here.
     */
    private Settings settings;

    /**
     * The five checkboxes of mode 1; the first four map to the general options and the fifth
     * drives contact synchronisation.
     */
    private CheckBoxItem firstCheckBox;
    private CheckBoxItem secondCheckBox;
    private CheckBoxItem thirdCheckBox;
    private CheckBoxItem fourthCheckBox;
    private CheckBoxItem fifthCheckBox;

    /**
     * Sliders of modes 3 and 4. A text slider step stands for 10 units of the stored limit, and an
     * attachment slider step stands for 200.
     */
    private SliderItem textLimitSlider;
    private SliderItem attachmentLimitSlider;

    /**
     * Usage counters, fetched only when mode 5 is built; onKeyPressed dereferences it, so it is
     * null on every other page.
     */
    private AppController usageStats;

    /**
     * The three items of mode 7, kept mutually exclusive by onOpen and read back in order A, B, C
     * by onConfirm.
     */
    private CheckBoxItem modeRadioA;
    private CheckBoxItem modeRadioB;
    private CheckBoxItem modeRadioC;

    /**
     * First group of mode 8, shown under the GPRS label; its values 1, 2 and 3 map to A, B and C.
     */
    private CheckBoxItem firstGroupRadioA;
    private CheckBoxItem firstGroupRadioB;
    private CheckBoxItem firstGroupRadioC;

    /**
     * Second group of mode 8, shown under the WLAN label, with the same 1, 2, 3 to A, B, C
     * mapping.
     */
    private CheckBoxItem secondGroupRadioA;
    private CheckBoxItem secondGroupRadioB;
    private CheckBoxItem secondGroupRadioC;

    /**
     * Link item of the about page; stays null on other pages, which is why onOpen checks it before
     * use.
     */
    private CheckBoxItem contactUsLink;

    /**
     * Parallel to resolutions: slot i shows entry i. Slot 0 is always the no-camera item, and
     * slots for entries without width and height stay null.
     */
    private CheckBoxItem[] resolutionItems;
    /**
     * Link item of mode 10 that starts the camera when activated in onOpen.
     */
    private CheckBoxItem captureOption;
    /**
     * Camera objects set by onOpen in mode 10; the static accessors at the end let other classes
     * read and replace both.
     */
    private VideoControl videoControl;
    private Player player;

    /**
     * Resolution strings as returned by the controller, or a single null entry when none were
     * returned; getSelectedResolution returns the entry at the checked index.
     */
    private String[] resolutions;

    /**
     * Creates a new SettingsScreen object.
     *
     * @param mode the settings page to show
     */
    public SettingsScreen(final int mode) {
        // appController comes from BaseCanvas and is used here, so it must be set before this body
        // runs. The same Settings object is then changed in place by onConfirm.
        this.mode = mode;
        this.settings = this.appController.getSettings();
    }

    public boolean canGoBack() {
        // The about page (mode 6) refuses back navigation; every other mode allows it.
        if (this.mode == 6) {
            return false;
        } else {
            return true;
        }
    }

    public void onBack() {
        this.appController.closeScreen();
    }

    public void onSoftKeyRight(int callerId) {
        // Only mode 1 reacts to the right soft key here, by showing a sync failure dialog with id
        // 3 and this screen as handler; other modes ignore it.
        switch (mode) {
        case 1:
            appController.showDialog(3, null, "Failed to synchronize contact list.", this);

            break;
        }
    }

    public void onSoftKeyLeft(int callerId) {
        // Mode 5 always dismisses the dialog. Other modes dismiss it only in mode 1 or when
        // callerId is 38, the id onOpen uses for the capture notice; a callerId of 40 in mode 10,
        // for example, leaves the dialog open.
        if (mode != 5) {
            if (mode == 1 || callerId == 38) {
                appController.dismissDialog();
            }
            return;
        }

        appController.dismissDialog();
    }

    /**
     * Any key press reaching here in mode 5 restarts the statistics period at the current time and
     * zeroes both byte counters. The settings are then written and refresh is called. Every mode,
     * including 5, ends by dismissing the dialog.
     */
    public void onKeyPressed(int keyCode) {
        switch (mode) {
        case 5:
            // Reset the usage statistics
            usageStats.statsStartTime = System.currentTimeMillis();
            usageStats.bytesReceived = 0;
            usageStats.bytesSent = 0;

            PathNavigator.writeSettings(settings);
            refresh();
        }

        appController.dismissDialog();
    }

    /**
     * Connection listener result for the sync started by onConfirm in mode 1. syncData and
     * syncContacts are set only when the event is a Message with sync data, the data is non-null
     * and storage is available.
     */
    public void onCallback(Event event, int resultCode) {
        if (event instanceof Message) {
            Message message = (Message) event;

            if (AppController.hasSyncData(message)) {
                final String restoredFileName = AppController.getSyncData(message);

                if (restoredFileName != null) {
                    // When storage is unavailable, nothing is recorded, yet the code below still
                    // closes the screen as if the sync had ended.
                    if (PathNavigator.isAvailable(appController.getStorage())) {
                        settings.syncData = restoredFileName;
                        settings.syncContacts = true;
                        if (!PathNavigator.writeSettings(settings)) {
                            // A failed write keeps the screen and the progress dialog open and
                            // shows an error with this screen as handler, so the closing calls
                            // below are skipped.
                            appController.showDialog(3, null,
                                    "Failed to write settings.", this);

                            return;
                        }
                    }
                }
            }
        }

        // Closing comes before dismissing; both run in every path except the failed write above.
        appController.closeScreen();
        appController.dismissDialog();
    }

    public boolean handleKey(int keyCode, int type) {
        // Left/right moves a slider, except when it comes from the 4 or 6 key
        if (((this.mode == 3) || (this.mode == 4)) &&
            (((type == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) ||
             ((type == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)))) {
        // Moving the text slider applies its value times 10 to the chat manager as a live preview,
        // opening a chat first if none is current; slider 7 gives a limit of 70. Settings
        // themselves stay unchanged until onConfirm.
        if (getFocusedItem() == textLimitSlider) {
            if (this.appController.getChatManager().getCurrentChat() == null) {
                String contactName = null;
                // Modes 3 and 4 open the chat under the same name.
                switch (mode) {
                    case 3:
                        contactName = "chat";
                        break;
                    case 4:
                        contactName = "chat";
                        break;
                }
                this.appController.getChatManager().openChat(contactName);
            }
            this.appController.getChatManager().setTextLimit(textLimitSlider.getValue() * 10);
            this.appController.getChatManager().updateView();

            return false;
        } else
        if(getFocusedItem() == attachmentLimitSlider)
        {
            // Moving the attachment slider applies its value times 200 to the controller, so
            // slider 3 gives 600. A zero value skips the call and leaves the previous limit in
            // place.
            int attachmentLimit = attachmentLimitSlider.getValue();
            if(attachmentLimit > 0) {
                this.appController.setAttachmentLimit(attachmentLimit * 200);
            }
        }
        }

        // Returns false in every path, including the slider moves handled above.
        return false;
    }

    public void playerUpdate(Player source, String event, Object eventData) {
        // Start the preview loader once the camera player runs.
        if (event.equals("started")) {
            new PreviewLoader(this, this).start();
        }
    }

    /**
     * Runs when an item is activated; its branches test the focused item or the items' activated
     * flags, depending on the mode.
     */
    public void onOpen() {
        switch (mode) {
        case 8:
            // Each of the two groups behaves like a set of radio buttons.
            if (getFocusedItem() == firstGroupRadioA) {
                firstGroupRadioC.setChecked(false);
                firstGroupRadioB.setChecked(false);
            } else if (getFocusedItem() == firstGroupRadioB) {
                firstGroupRadioC.setChecked(false);
                firstGroupRadioA.setChecked(false);
            } else if (getFocusedItem() == firstGroupRadioC) {
                firstGroupRadioA.setChecked(false);
                firstGroupRadioB.setChecked(false);
            } else if (getFocusedItem() == secondGroupRadioA) {
                secondGroupRadioC.setChecked(false);
                secondGroupRadioB.setChecked(false);
            } else if (getFocusedItem() == secondGroupRadioB) {
                secondGroupRadioC.setChecked(false);
                secondGroupRadioA.setChecked(false);
            } else if (getFocusedItem() == secondGroupRadioC) {
                secondGroupRadioA.setChecked(false);
                secondGroupRadioB.setChecked(false);
            }

            break;

        case 7:
            if (getFocusedItem() == modeRadioA) {
                modeRadioB.setChecked(false);
                modeRadioC.setChecked(false);
            } else if (getFocusedItem() == modeRadioB) {
                modeRadioA.setChecked(false);
                modeRadioC.setChecked(false);
            } else if (getFocusedItem() == modeRadioC) {
                modeRadioA.setChecked(false);
                modeRadioB.setChecked(false);
            }

            break;

        case 6:
            if ((contactUsLink != null) && contactUsLink.isActivated()) {
                appController.targetUrl = "http://services.app.example/redir/mobile/contact_us";
                // The target is stored on the controller before showScreen with id 53, so the next
                // screen can read it.
                appController.showScreen(53, appController);
            }

            break;

        case 10:
            // In mode 10, activating a resolution item only keeps the choice exclusive, while
            // activating any other item shows the capture notice.
            boolean anySelectedButton = false;

            // first verify whether one of the resolutions was activated
            for (int i = 0; i < resolutionItems.length; i++) {
                if (resolutionItems[i] != null && resolutionItems[i].isActivated()) {
                    anySelectedButton = true;

                    break;
                }
            }

            if (!anySelectedButton) {
                // Dialog id 38 is the one onSoftKeyLeft dismisses in every mode.
                appController.showDialog(38, null, AppController.getText(TextKeys.CAPTURE_NOTICE), this);

                boolean captureFailed = false;

                // Only the capture link starts the camera; activating the hint text shows the
                // notice and nothing more.
                if ((captureOption != null) && captureOption.isActivated()) {
                    // Try to start the capturing component; a player from an earlier try is closed.
                    if (player != null) {
                        player.close();
                    }
                    player = null;
                    videoControl = null;
                    try {
                        try {
                            // The image capture locator is tried first; if it throws, the video
                            // locator is used instead, and that call's exceptions go to the outer
                            // handlers.
                            player = Manager.createPlayer("capture://image");
                        } catch (Exception ex) {
                            player = Manager.createPlayer("capture://video");
                        }

                        if (player != null) {
                            // realize must precede getControl, since a player's controls cannot be
                            // obtained before it is realized.
                            player.realize();

                            videoControl = (VideoControl) (player.getControl("VideoControl"));

                            if (videoControl != null) {
                                // Direct video is bound to the controller's canvas. The listener
                                // is attached before start, so the "started" event reaches
                                // playerUpdate, and the video is kept hidden at this point.
                                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                                        appController.getCanvas());
                                if (player != null) {
                                    player.addPlayerListener(this);
                                    player.start();
                                }
                                videoControl.setVisible(false);
                            }
                        }
                    }

                    catch (IOException e) {
                        // Both exception types show the camera error with dialog id 40.
                        captureFailed = true;
                        appController.showDialog(40, null, AppController.getText(TextKeys.CAMERA_ERROR), this);

                    } catch (MediaException e) {
                        captureFailed = true;
                        appController.showDialog(40, null, AppController.getText(TextKeys.CAMERA_ERROR), this);

                    } finally
                    {
                        // When capture fails, the player is closed and both fields are cleared, so
                        // the static getters return null afterwards.
                        if (captureFailed)
                        {
                            if (player != null)
                            {
                                player.close();
                            }
                            player = null;
                            videoControl = null;
                        }
                    }
                }
            } else {
                // A resolution was activated: every other checked item is unchecked, leaving the
                // activated one as the single choice that getSelectedResolution finds.
                for (int i = 0; i < resolutionItems.length; i++) {
                    if (resolutionItems[i] != null && !resolutionItems[i].isActivated()) {
                        if (resolutionItems[i].isChecked()) {
                            resolutionItems[i].setChecked(false);
                        }
                    }
                }
            }

            break;
        }
    }

    public void buildUi() {
        // Half the screen width, passed as the first constructor argument of the label and image
        // items on modes 5 and 6; other items pass 0 or 1.
        final int secondaryTextAligment = (width / 2);

        switch (mode) {
        case 1:
            setTitle(AppController.fitText(labelFont, width,
                    AppController.getText(TextKeys.GENERAL_TITLE)));

            firstCheckBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 1,
                    AppController.getText(TextKeys.FIRST_GENERAL_OPTION));
            addItem(firstCheckBox);
            secondCheckBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, 1,
                    AppController.getText(TextKeys.SECOND_GENERAL_OPTION));
            addItem(secondCheckBox);
            thirdCheckBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, 1,
                    AppController.getText(TextKeys.THIRD_GENERAL_OPTION));

            addItem(thirdCheckBox);
            fourthCheckBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, 1,
                    AppController.getText(TextKeys.FOURTH_GENERAL_OPTION));
            addItem(fourthCheckBox);
            fifthCheckBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, 1,
                    AppController.getText(TextKeys.SYNC_CONTACTS_OPTION));
            addItem(fifthCheckBox);

            // Checks are set after the items are added, from the current settings; onConfirm later
            // compares the items back against these same fields.
            firstCheckBox.setChecked(settings.firstGeneralOption);
            secondCheckBox.setChecked(settings.secondGeneralOption);
            thirdCheckBox.setChecked(settings.thirdGeneralOption);
            fourthCheckBox.setChecked(settings.fourthGeneralOption);
            fifthCheckBox.setChecked(settings.syncContacts);

            break;

        case 5: {

            setTitle(AppController.fitText(labelFont, width,
                    AppController.getText(TextKeys.USAGE_TITLE)));

            // Stored in a field so that onKeyPressed can reset these counters while this page is
            // shown.
            usageStats = appController.getUsageStats();

            final TextItem sinceLabel = new TextItem(
                    secondaryTextAligment, 17, 4, 0, 2, 2, this,
                    AppController.getText(TextKeys.USAGE_SINCE), font);
            addItem(sinceLabel);

            // The period start is shown as date and time joined by a space.
            final TextItem sinceText = new TextItem(
                    secondaryTextAligment, 17, 4, 0, 2, 2, this,
                    (AppController.formatDate(usageStats.statsStartTime) + " " +
                    AppController.formatTime(usageStats.statsStartTime)), labelFont);
            addItem(sinceText);

            // Byte counts go through formatKilobytes, and " kB" is appended after the formatted
            // text.
            String sentData = AppController.formatKilobytes(usageStats.bytesSent);

            final TextItem sentText = new TextItem(
                    0, 20, 16, 0, 2, 2, this,
                    AppController.formatText(TextKeys.DATA_SENT, sentData) + " kB", font);
            addItem(sentText);

            String receivedData = AppController.formatKilobytes(usageStats.bytesReceived);
            final TextItem receivedText = new TextItem(
                    0, 20, 4, 0, 2, 2, this,
                    AppController.formatText(TextKeys.DATA_RECEIVED, receivedData) + " kB",
                    font);
            addItem(receivedText);

            break;
        }

        case 6: {
            final String appName = AppController.getText(TextKeys.APP_NAME);

            // Title is the about text, the app name and " Lite", joined by spaces.
            final String title = AppController.getText(TextKeys.ABOUT) + " " +
                appName + " Lite";
            setTitle(AppController.fitText(labelFont, width, title));

            // Logo is loaded with index 6 from the chat manager's image source; a null result just
            // omits the image item.
            final Image logo = AppController.loadImage(appController.getChatManager().getImageSource(), 6);

            if (logo != null) {
                final ImageItem logoItem = new ImageItem(
                        secondaryTextAligment, 17, 10, 4, 0, 0, this, logo);

                addItem(logoItem);
            }

            final TextItem versionLabel = new TextItem(
                    secondaryTextAligment, 17, 4, 0, 2, 2, this,
                    (AppController.getText(TextKeys.VERSION) + ":"), labelFont);
            addItem(versionLabel);

            String version = "0.9.0";
            final TextItem versionText = new TextItem(
                    secondaryTextAligment, 17, 2, 0, 2, 2, this, (version), font);
            addItem(versionText);

            String revision = "revision: " + "2248";

            final TextItem revisionText = new TextItem(
                    secondaryTextAligment, 17, 2, 0, 2, 2, this, (revision), font);
            addItem(revisionText);

            final TextItem copyrightLabel = new TextItem(
                    secondaryTextAligment, 17, 4, 0, 2, 2, this, (
                            AppController.getText(TextKeys.COPYRIGHT) + ":"), labelFont);
            addItem(copyrightLabel);

            final TextItem copyrightText = new TextItem(
                    secondaryTextAligment, 17, 2, 0, 2, 2, this,
                    Nimbuzz.getInstance().getAppProperty("Copyright"), font);
            addItem(copyrightText);

            final TextItem platformLabel = new TextItem(
                    secondaryTextAligment, 17, 4, 0, 2, 2, this, (
                            AppController.getText(TextKeys.PLATFORM) + ":"), labelFont);
            addItem(platformLabel);

            final TextItem platformText = new TextItem(
                    secondaryTextAligment, 17, 2, 0, 2, 2, this,
                    (Nimbuzz.getPlatformName() + " - " + Nimbuzz.getPlatformVersion()), font);
            addItem(platformText);

            final TextItem connectionLabel = new TextItem(
                    secondaryTextAligment, 17, 4, 0, 2, 2, this, (
                            AppController.getText(TextKeys.CONNECTION) + ":"), labelFont);
            addItem(connectionLabel);

            String connectionType = null;

            // Connection type 2 is shown as HTTP and any other value as TCP, whereas mode 7 tells
            // 1, 2 and other values apart.
            switch (appController.getConnection().getConnectionType()) {
            case 2:
                connectionType = "HTTP";

                break;

            default:
                connectionType = "TCP";

                break;
            }

            final TextItem connectionText = new TextItem(
                    secondaryTextAligment, 17, 2, 0, 2, 2, this, (connectionType), font);
            addItem(connectionText);

            // Built with an underlined font and marked as a link; onOpen opens the contact page
            // when it is activated.
            contactUsLink = new CheckBoxItem(0, 65, 12, 0, 4, 2, this,
                    Font.getFont(font.getFace(),
                        Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
                    AppController.getText(TextKeys.CONTACT_US));
            contactUsLink.setLink(true);
            addItem(contactUsLink);

            break;
        }

        case 7: {
            final String choiceTitle = AppController.getText(TextKeys.CONNECTION_TITLE);
            setTitle(AppController.fitText(labelFont, width,
                    choiceTitle));

            final TextItem connectionTypeLabel = new TextItem(0, 20, 4, 0, 2, 2, this,
                    AppController.getText(TextKeys.CONNECTION_TYPE_LABEL), font);
            addItem(connectionTypeLabel);

            modeRadioA = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 2,
                    AppController.getText(TextKeys.FIRST_CONNECTION_OPTION));
            addItem(modeRadioA);

            modeRadioB = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font, 2,
                    AppController.getText(TextKeys.SECOND_CONNECTION_OPTION));
            addItem(modeRadioB);

            modeRadioC = new CheckBoxItem(0, 20, 2, 2, 2, 2, this, font, 2,
                    AppController.getText(TextKeys.THIRD_CONNECTION_OPTION));
            addItem(modeRadioC);

            int connectionType = appController.getConnection().getConnectionType();

            // The values 1, 2 and anything else check A, B and C, the same order onConfirm
            // writes back.
            if (connectionType == 1) {
                modeRadioA.setChecked(true);
            } else if (connectionType == 2) {
                modeRadioB.setChecked(true);
            } else {
                modeRadioC.setChecked(true);
            }

            break;
        }

        case 8: {

            final String networkTitle = AppController.getText(TextKeys.NETWORK_TITLE);
            setTitle(AppController.fitText(labelFont, width,
                    networkTitle));

            // Initial checks come from the controller's getters, while onConfirm compares the
            // result against settings.gprsMode and settings.wlanMode.
            final int gprsValue = AppController.getGprsMode();
            final int wlanValue = AppController.getWlanMode();

            final TextItem gprsLabel = new TextItem(1, 20, 4, 0, 2, 2, this,
                    AppController.getText(TextKeys.GPRS_LABEL), font);
            addItem(gprsLabel);

            firstGroupRadioA = new CheckBoxItem(0, 20, 1, 0, 2, 2, this,
                    AppController.firstChoiceFont, 2,
                    AppController.getText(TextKeys.FIRST_NETWORK_CHOICE));

            addItem(firstGroupRadioA);

            // Only the values 1, 2 and 3 check an item; any other value leaves the whole group
            // unchecked.
            if (gprsValue == 1) {
                firstGroupRadioA.setChecked(true);
            }

            firstGroupRadioB = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
                    AppController.secondChoiceFont, 2,
                    AppController.getText(TextKeys.SECOND_NETWORK_CHOICE));
            addItem(firstGroupRadioB);

            if (gprsValue == 2) {
                firstGroupRadioB.setChecked(true);
            }

            firstGroupRadioC = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
                    AppController.thirdChoiceFont, 2,
                    AppController.getText(TextKeys.THIRD_NETWORK_CHOICE));
            addItem(firstGroupRadioC);

            if (gprsValue == 3) {
                firstGroupRadioC.setChecked(true);
            }

            final TextItem wlanLabel = new TextItem(1, 20, 4, 0, 2, 2, this,
                    AppController.getText(TextKeys.WLAN_LABEL), font);
            addItem(wlanLabel);

            secondGroupRadioA = new CheckBoxItem(0, 20, 1, 0, 2, 2, this,
                    AppController.firstChoiceFont, 2,
                    AppController.getText(TextKeys.FIRST_NETWORK_CHOICE));
            addItem(secondGroupRadioA);

            if (wlanValue == 1) {
                secondGroupRadioA.setChecked(true);
            }

            secondGroupRadioB = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
                    AppController.secondChoiceFont, 2,
                    AppController.getText(TextKeys.SECOND_NETWORK_CHOICE));
            addItem(secondGroupRadioB);

            if (wlanValue == 2) {
                secondGroupRadioB.setChecked(true);
            }

            secondGroupRadioC = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
                    AppController.thirdChoiceFont, 2,
                    AppController.getText(TextKeys.THIRD_NETWORK_CHOICE));
            addItem(secondGroupRadioC);

            if (wlanValue == 3) {
                secondGroupRadioC.setChecked(true);
            }

            break;
        }

        case 3:
        case 4: {
            int maxTextLength = 0;

            setTitle(AppController.fitText(labelFont, width,
                    AppController.getText(TextKeys.LIMITS_TITLE)));

            int maxAttachmentLength = 0;

            String title = "";

            switch (mode) {
            case 3:
                title = AppController.getText(TextKeys.LIMITS_LABEL);
                // Stored limits are divided into slider steps with integer division: a textLimit
                // of 255 gives 25, and an attachmentLimit of 1000 gives 5.
                maxTextLength = settings.textLimit / 10;
                maxAttachmentLength = settings.attachmentLimit / 200;
                break;

            case 4:
                title = AppController.getText(TextKeys.OTHER_LIMITS_LABEL);
                maxTextLength = settings.otherTextLimit / 10;
                maxAttachmentLength = settings.otherAttachmentLimit / 200;

                break;
            }

            final TextItem item = new TextItem(0, 20, 4, 0, 2,
            2, this, title + ":", font);
            addItem(item);

            textLimitSlider = new SliderItem(0, 20, 4, 2, 2, 2, this,
                    font,
                    AppController.getText(TextKeys.TEXT_LIMIT), font.getHeight(), 10,
                    true);

            addItem(textLimitSlider);
            textLimitSlider.setValue(maxTextLength);

            attachmentLimitSlider = new SliderItem(0, 20, 4, 2, 2, 2, this,
                    font,
                    AppController.getText(TextKeys.ATTACHMENT_LIMIT), font.getHeight(), 10,
                    false);
            addItem(attachmentLimitSlider);
            attachmentLimitSlider.setValue(maxAttachmentLength);

            break;
        }

        case 10: {

            setTitle(AppController.fitText(labelFont, width,
                    AppController.getText(TextKeys.CAMERA_TITLE)));

            // A null list becomes one null entry, so index 0 still exists for the no-camera item.
            String[] resolutionsTmp = AppController.getCaptureResolutions(appController);

            if (resolutionsTmp == null) {
                resolutionsTmp = new String[1];
                resolutionsTmp[0] = null;
            }

            resolutions = resolutionsTmp;

            String[] resolutionsTextArray = new String[resolutionsTmp.length];
            resolutionItems = new CheckBoxItem[resolutionsTmp.length];

            // the first entry is the special "no camera" checkbox, the others are resolutions
            for (int i = 0; i < resolutionsTmp.length; i++) {
                if (i == 0) {
                    String noCamera = AppController.getText(TextKeys.NO_CAMERA);
                    resolutionsTextArray[0] = noCamera;
                    resolutionItems[0] = new CheckBoxItem(0, 20, 2, 0, 4, 2,
                            this, font, 2, noCamera);

                    addItem(resolutionItems[0]);

                    continue;
                }

                // The text after each key, as returned by readValue, is joined as width " x "
                // height to form the label.
                int widthIndex = resolutionsTmp[i].indexOf("width=");
                int heightIndex = resolutionsTmp[i].indexOf("height=");

                // Entries lacking "width=" or "height=" get no checkbox: their slot stays null and
                // the loops over resolutionItems skip it. Skipping with continue keeps index i of
                // resolutionItems tied to resolutions[i].
                if ((widthIndex == -1) || (heightIndex == -1)) {
                    continue;
                }

                String width = AppController.readValue(resolutionsTmp[i],
                        widthIndex + "width=".length());
                String height = AppController.readValue(resolutionsTmp[i],
                        heightIndex + "height=".length());
                resolutionsTextArray[i] = width + " x " + height;
                resolutionItems[i] = new CheckBoxItem(0, 20, 2, 0, 4, 2,
                        this, font, 2, resolutionsTextArray[i]);

                addItem(resolutionItems[i]);
            }

            // This restores the stored choice by checking the first exact string match. When the
            // loop reaches the last index without a match, "no camera" is checked instead. Null
            // entries and entries without a checkbox are skipped by the match test.
            if (!appController.getSettings().cameraResolution.equals("")) {
                for (int i = 0; i < resolutionsTmp.length; i++) {
                    if ((resolutionItems[i] != null) && (resolutionsTmp[i] != null) &&
                            resolutionsTmp[i].equals(
                                appController.getSettings().cameraResolution)) {
                        resolutionItems[i].setChecked(true);

                        break;
                    }

                    if (i == (resolutionsTmp.length - 1)) {
                        resolutionItems[0].setChecked(true);
                    }
                }
            } else {
                // select "no camera" by default
                resolutionItems[0].setChecked(true);
            }

            // Capture link, built like the about page's link, with an underlined font and setLink.
            captureOption = new CheckBoxItem(0, 20, 2, 0, 4, 2,
                    this, Font.getFont(font.getFace(),
                    Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
                    AppController.getText(TextKeys.CAPTURE_OPTION));
            captureOption.setLink(true);
            addItem(captureOption);

            final TextItem captureText = new TextItem(0, 20, 4, 0, 2,
            2, this,
            AppController.getText(TextKeys.CAPTURE_HINT), font);
            addItem(captureText);

            break;
        }

        default:
            break;
      }

        // Soft-key labels are set after the items. Mode 1 falls through to mode 8's labels, and
        // mode 6 clears the right label.
        switch (mode) {
        case 1:

        case 8:
            setLeftSoftKeyLabel(AppController.getText(TextKeys.SAVE));
            setRightSoftKeyLabel(AppController.getText(TextKeys.CANCEL));
            break;

        case 3:

        case 4:
            setRightSoftKeyLabel(AppController.getText(TextKeys.CANCEL));
            setLeftSoftKeyLabel(AppController.getText(TextKeys.SAVE));

            break;

        case 5:
            setLeftSoftKeyLabel(AppController.getText(TextKeys.RESET));
            setRightSoftKeyLabel(AppController.getText(TextKeys.OK));

            break;

        case 6:
            setLeftSoftKeyLabel(AppController.getText(TextKeys.OK));
            setRightSoftKeyLabel(null);

            break;

        case 7:
            setLeftSoftKeyLabel(AppController.getText(TextKeys.OK));
            setRightSoftKeyLabel(AppController.getText(TextKeys.CANCEL));

            break;

        case 10:
            setLeftSoftKeyLabel(AppController.getText(TextKeys.OK));
            setRightSoftKeyLabel(AppController.getText(TextKeys.CANCEL));

            break;

        default:
            break;
        }
    }

    /**
     * Saves the new settings and shows the next window.
     */
    public void onConfirm() {
        // Acts as a 0/1 flag: when it ends as 1, commitSettings runs before the screen closes.
        int changed = 0;

        switch (mode) {
        case 4:

            int currentTextLimit = settings.otherTextLimit;
            int currentAttachmentLimit = settings.otherAttachmentLimit;

            // Slider values map back by the same factors buildUi used: a text slider at 12 stores
            // 120, and an attachment slider at 4 stores 800.
            settings.otherTextLimit = textLimitSlider.getValue() * 10;
            settings.otherAttachmentLimit = attachmentLimitSlider.getValue() * 200;

            changed = ((currentTextLimit != settings.otherTextLimit) ||
                    (currentAttachmentLimit != settings.otherAttachmentLimit)) ? 1
                                                                   : 0;
            // The chat manager reloads in both limit modes whether or not a value changed.
            super.appController.getChatManager().reloadSettings();

            break;

        case 3:

            int currentMaxTextLength = settings.textLimit;
            int currentMaxAttachmentLength = settings.attachmentLimit;

            // Slider values map back by the same factors buildUi divided by. A stored limit
            // that is not a multiple of 10 or 200 comes back rounded down, which counts as a
            // change and leads to commitSettings.
            settings.textLimit = textLimitSlider.getValue() * 10;
            settings.attachmentLimit = attachmentLimitSlider.getValue() * 200;
            changed = ((currentMaxTextLength != settings.textLimit) ||
                    (currentMaxAttachmentLength != settings.attachmentLimit)) ? 1
                                                                  : 0;
            super.appController.getChatManager().reloadSettings();

            break;

        case 1:

            // Only the first four options decide changed here; the sync checkbox is handled
            // separately below.
            if ((settings.firstGeneralOption != firstCheckBox.isChecked()) ||
                    (settings.secondGeneralOption != secondCheckBox.isChecked()) ||
                    (settings.thirdGeneralOption != thirdCheckBox.isChecked()) ||
                    (settings.fourthGeneralOption != fourthCheckBox.isChecked())) {
                changed = 1;
            } else {
                changed = 0;
            }

            if (changed == 1) {
                settings.firstGeneralOption = firstCheckBox.isChecked();
                settings.secondGeneralOption = secondCheckBox.isChecked();
                settings.thirdGeneralOption = thirdCheckBox.isChecked();
                settings.fourthGeneralOption = fourthCheckBox.isChecked();
            }

            // synchronize contact list option
            if (settings.syncContacts != fifthCheckBox.isChecked()) {
                // Turning sync off clears the stored contacts and counts as a change. Turning it
                // on commits settings, shows a progress dialog and connects with this screen as
                // listener. The method then returns without closing the screen, and syncContacts
                // is left false here; onCallback sets it once sync data arrives.
                if (!fifthCheckBox.isChecked()) {
                    // Turning sync off clears the stored contacts before marking the change.
                    PathNavigator.writeContacts(null);
                    changed = 1;
                    settings.syncContacts = false;
                } else {
                    super.appController.commitSettings();
                    super.appController.showProgressDialog(1, null, null,
                            AppController.getText(TextKeys.CONNECTING), this);
                    super.appController.getConnection().setConnectionListener(this);
                    super.appController.getConnection().connect();

                    return;
                }
            }

            break;

        case 5:
            // Mode 5 shows the reset question with id 7. Modes 5 and 6 then return without
            // committing or closing, so the screen stays open.
            super.appController.showDialog(7, null, AppController.getText(TextKeys.RESET_QUESTION), this);

            // falls through: nothing more is saved here

        case 6:
            return;

        case 7:

            if (mode == 7) {
                // The connection mode follows the radio order A=1, B=2, anything else 3, matching
                // how buildUi checks them. It is written straight to storage, changed stays 0, so
                // commitSettings is not called for this page.
                if (!modeRadioA.isChecked()) {
                    if (!modeRadioB.isChecked()) {
                        settings.connectionMode = 3;
                    } else {
                        settings.connectionMode = 2;
                    }
                } else {
                    settings.connectionMode = 1;
                }

                PathNavigator.writeSettings(settings);
            }

            break;

        case 8:

            // The defaults differ: no checked item in the first group gives gprs 0, while the
            // second group falls back to 2. When several items are checked, the last check wins,
            // so A and C together give 3.
            int gprs = 0;
            int wlan = 0;
            int currGprs = settings.gprsMode;
            int currWlan = settings.wlanMode;

            if (firstGroupRadioA.isChecked()) {
                gprs = 1;
            }

            if (firstGroupRadioB.isChecked()) {
                gprs = 2;
            }

            if (firstGroupRadioC.isChecked()) {
                gprs = 3;
            }

            wlan = 2;

            if (secondGroupRadioA.isChecked()) {
                wlan = 1;
            }

            if (secondGroupRadioB.isChecked()) {
                wlan = 2;
            }

            if (secondGroupRadioC.isChecked()) {
                wlan = 3;
            }

            changed = ((currGprs != gprs) || (currWlan != wlan)) ? 1
                                                                  : 0;

            // The new modes are stored only on a change, followed by clearing the busy flag and
            // sync state before the commit below.
            if (changed == 1) {
                settings.wlanMode = wlan;
                settings.gprsMode = gprs;
                BaseCanvas.setBusy(false);
                SyncState.setActive(false);
            }

            break;

        case 10:

            // settings.cameraResolution must be non-null here and in buildUi, since equals is
            // called on it.
            String lastResolution = settings.cameraResolution;
            // The no-camera choice may yield the empty string, and the comparison is by string
            // content.
            String newResolution = getSelectedResolution();

            settings.cameraResolution = newResolution;

            if (lastResolution.equals(newResolution)) {
                changed = 0;
            } else {
                changed = 1;
            }

            break;

        default:
            break;
      }

        // Modes 3, 4, 1, 8 and 10 reach here; mode 7 and sync-off changes reach here too, but only
        // the changed flag decides the commit.
        if (changed == 1) {
            super.appController.commitSettings();
        }

        super.appController.closeScreen();
    }

    private String getSelectedResolution() {
        int index = 0;

        // Returns the entry at the first checked slot, or index 0 when none is checked; null slots
        // are skipped.
        for (int i = 0; i < resolutionItems.length; i++) {
            if (resolutionItems[i] != null && resolutionItems[i].isChecked()) {
                index = i;

                break;
            }
        }

        String returnValue = resolutions[index];

        // A null entry, as in the no-camera slot of a missing list, becomes the empty string, so
        // callers and onConfirm's equals call never get null.
        if (returnValue == null) {
            returnValue = "";
        }

        return returnValue;
    }

    public void applySettings(Settings theSettings) {
    }

	public void paintContent(final Graphics g)
	{}

    /**
     * Static accessors expose private state to other classes, such as the preview loader that
     * playerUpdate constructs with this screen.
     */
    public static String getSelectedResolutionOf(SettingsScreen settingsScreen) {
		return settingsScreen.getSelectedResolution();
	}

	/**
	 * These three getters all return the same controller inherited from BaseCanvas.
	 */
	public static AppController getMainController(SettingsScreen settingsScreen) {
		return settingsScreen.appController;
	}

	public static AppController getController(SettingsScreen settingsScreen) {
		return settingsScreen.appController;
	}

	public static Player getPlayer(SettingsScreen settingsScreen) {
		return settingsScreen.player;
	}

	public static VideoControl getVideoControl(SettingsScreen settingsScreen) {
		return settingsScreen.videoControl;
	}

	/**
	 * The setters replace the shared field and return the value passed, so a caller can assign and
	 * use it in one expression.
	 */
	public static VideoControl setVideoControl(SettingsScreen settingsScreen, VideoControl control) {
		settingsScreen.videoControl = control;
		return control;
	}

	public static Player setPlayer(SettingsScreen settingsScreen, Player player) {
		settingsScreen.player = player;
		return player;
	}

	public static AppController getAppController(SettingsScreen settingsScreen) {
		return settingsScreen.appController;
	}

  }
