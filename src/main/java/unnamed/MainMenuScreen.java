/*
 * Drives the home screen of the client. It builds the main, settings, alert, contact and group
 * menus as Settings arrays, and executeCommand dispatches the chosen entry by its numeric id,
 * often opening a further submenu or popup whose entries come back through the same method. A
 * shared dialogState field records which confirmation or text prompt is open, so onKeyPressed and
 * onTextEntered know whether a reply removes a contact, deletes or renames a group, or creates a
 * new one. Notification counts kept in static AppController arrays are refreshed by refreshStatus,
 * drawn as an icon by paintNotificationIcon and acted on by handleShortcut. buildUi must run
 * before any method that touches the contact list, because contactList and accountList stay null
 * until then.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes itself as the callback for every menu, dialog and input it opens, so the replies reach
 * the handlers below. The constructor also subscribes it to status changes on the connection.
 */
public class MainMenuScreen extends BaseCanvas implements MenuHandler, ConnectionListener, StatusListener,
        SoftKeyHandler {

    /**
     * Each cmd field holds the number in its own name and serves as a key for
     * AppController.getString and AppController.format, which turn it into display text. The
     * fields are public, static and not final, so any class can read them and the language allows
     * them to be reassigned.
     */
    public static int cmd1 = 1;

    public static int cmd527 = 527;
    public static int cmd529 = 529;
    public static int cmd530 = 530;
    public static int cmd531 = 531;
    public static int cmd532 = 532;
    public static int cmd533 = 533;
    public static int cmd534 = 534;
    public static int cmd535 = 535;
    public static int cmd536 = 536;
    public static int cmd537 = 537;
    public static int cmd538 = 538;
    public static int cmd539 = 539;
    public static int cmd540 = 540;
    public static int cmd541 = 541;
    public static int cmd542 = 542;
    public static int cmd543 = 543;
    public static int cmd549 = 549;
    public static int cmd550 = 550;
    public static int cmd551 = 551;
    public static int cmd501 = 501;
    public static int cmd502 = 502;
    public static int cmd503 = 503;
    public static int cmd504 = 504;
    public static int cmd505 = 505;
    public static int cmd506 = 506;
    public static int cmd507 = 507;
    public static int cmd508 = 508;
    public static int cmd513 = 513;
    public static int cmd514 = 514;
    public static int cmd515 = 515;
    public static int cmd518 = 518;
    public static int cmd520 = 520;
    public static int cmd522 = 522;
    public static int cmd523 = 523;
    public static int cmd524 = 524;
    public static int cmd525 = 525;
    public static int cmd580 = 580;
    public static int cmd581 = 581;
    public static int cmd582 = 582;
    public static int cmd583 = 583;
    public static int cmd584 = 584;
    public static int cmd585 = 585;
    public static int cmd586 = 586;
    public static int cmd588 = 588;
    public static int cmd589 = 589;
    public static int cmd590 = 590;
    public static int cmd591 = 591;
    public static int cmd592 = 592;
    public static int cmd600 = 600;
    public static int cmd601 = 601;
    public static int cmd603 = 603;
    public static int cmd604 = 604;
    public static int cmd605 = 605;
    public static int cmd606 = 606;
    public static int cmd1001 = 1001;
    public static int cmd1002 = 1002;
    public static int cmd1005 = 1005;
    public static int cmd1006 = 1006;
    public static int cmd1007 = 1007;
    public static int cmd1008 = 1008;
    public static int cmd1009 = 1009;
    public static int cmd1010 = 1010;
    public static int cmd1011 = 1011;
    public static int cmd1012 = 1012;
    public static int cmd1018 = 1018;
    public static int cmd1019 = 1019;
    public static int cmd1020 = 1020;
    public static int cmd1021 = 1021;
    public static int cmd1022 = 1022;
    public static int cmd1023 = 1023;
    public static int cmd1028 = 1028;
    public static int cmd1029 = 1029;
    public static int cmd1033 = 1033;
    public static int cmd1034 = 1034;
    public static int cmd1035 = 1035;
    public static int cmd1038 = 1038;
    public static int cmd1040 = 1040;
    public static int cmd1041 = 1041;
    public static int cmd1044 = 1044;
    public static int cmd1045 = 1045;
    public static int cmd1046 = 1046;
    public static int cmd1057 = 1057;
    public static int cmd1058 = 1058;
    public static int cmd1059 = 1059;
    public static int cmd1060 = 1060;
    public static int cmd1061 = 1061;
    public static int cmd1062 = 1062;
    public static int cmd1079 = 1079;
    public static int cmd1082 = 1082;
    public static int cmd1089 = 1089;
    public static int cmd1090 = 1090;
    public static int cmd1091 = 1091;
    public static int cmd1093 = 1093;
    public static int cmd1096 = 1096;
    public static int cmd1098 = 1098;
    public static int cmd1502 = 1502;
    public static int cmd1503 = 1503;
    public static int cmd1504 = 1504;
    public static int cmd1505 = 1505;
    public static int cmd1506 = 1506;
    public static int cmd1507 = 1507;
    public static int cmd1508 = 1508;
    public static int cmd1509 = 1509;
    public static int cmd1510 = 1510;
    public static int cmd1511 = 1511;
    public static int cmd1512 = 1512;
    public static int cmd1513 = 1513;
    public static int cmd1514 = 1514;
    public static int cmd1516 = 1516;
    public static int cmd1517 = 1517;
    public static int cmd1518 = 1518;
    public static int cmd1519 = 1519;
    public static int cmd1520 = 1520;
    public static int cmd1521 = 1521;
    public static int cmd1522 = 1522;
    public static int cmd1523 = 1523;
    public static int cmd1524 = 1524;
    public static int cmd1525 = 1525;
    public static int cmd2001 = 2001;
    public static int cmd2002 = 2002;
    public static int cmd2004 = 2004;
    public static int cmd2005 = 2005;
    public static int cmd2006 = 2006;
    public static int cmd2501 = 2501;
    public static int cmd3001 = 3001;
    public static int cmd3002 = 3002;
    public static int cmd3003 = 3003;
    public static int cmd3004 = 3004;
    public static int cmd3005 = 3005;
    public static int cmd3006 = 3006;
    public static int cmd3007 = 3007;

    public static int cmd4001 = 4001;
    public static int cmd4003 = 4003;
    public static int cmd4008 = 4008;
    public static int cmd4011 = 4011;
    public static int cmd4012 = 4012;
    public static int cmd4014 = 4014;
    public static int cmd4015 = 4015;
    public static int cmd4016 = 4016;
    public static int cmd4017 = 4017;
    public static int cmd4019 = 4019;
    public static int cmd4020 = 4020;
    public static int cmd4021 = 4021;
    public static int cmd4022 = 4022;
    public static int cmd4023 = 4023;
    public static int cmd4024 = 4024;
    public static int cmd4025 = 4025;
    public static int cmd4026 = 4026;
    public static int cmd4027 = 4027;
    public static int cmd4028 = 4028;
    public static int cmd4032 = 4032;
    public static int cmd4034 = 4034;
    public static int cmd4035 = 4035;
    public static int cmd4036 = 4036;
    public static int cmd4037 = 4037;
    public static int cmd4038 = 4038;
    public static int cmd4039 = 4039;
    public static int cmd4040 = 4040;
    public static int cmd4041 = 4041;
    public static int cmd4042 = 4042;
    public static int cmd4045 = 4045;
    public static int cmd4046 = 4046;
    public static int cmd4047 = 4047;
    public static int cmd4048 = 4048;
    public static int cmd4051 = 4051;
    public static int cmd4059 = 4059;
    public static int cmd4060 = 4060;
    public static int cmd4061 = 4061;
    public static int cmd4062 = 4062;
    public static int cmd4064 = 4064;
    public static int cmd4073 = 4073;
    public static int cmd4074 = 4074;
    public static int cmd4077 = 4077;
    public static int cmd4078 = 4078;
    public static int cmd4079 = 4079;
    public static int cmd4080 = 4080;
    public static int cmd4081 = 4081;
    public static int cmd4082 = 4082;
    public static int cmd4085 = 4085;
    public static int cmd4088 = 4088;
    public static int cmd4090 = 4090;
    public static int cmd4094 = 4094;
    public static int cmd4097 = 4097;
    public static int cmd4098 = 4098;
    public static int cmd4099 = 4099;

    public static int cmd5001 = 5001;
    public static int cmd5002 = 5002;
    public static int cmd5003 = 5003;
    public static int cmd5004 = 5004;
    public static int cmd5007 = 5007;
    public static int cmd5009 = 5009;
    public static int cmd5010 = 5010;
    public static int cmd5011 = 5011;
    public static int cmd5020 = 5020;
    public static int cmd5021 = 5021;
    public static int cmd5022 = 5022;
    public static int cmd5025 = 5025;
    public static int cmd5026 = 5026;
    public static int cmd5027 = 5027;
    public static int cmd5028 = 5028;
    public static int cmd5029 = 5029;
    public static int cmd5030 = 5030;
    public static int cmd5031 = 5031;
    public static int cmd5053 = 5053;
    public static int cmd5054 = 5054;
    public static int cmd5055 = 5055;
    public static int cmd5056 = 5056;
    public static int cmd5057 = 5057;
    public static int cmd5058 = 5058;
    public static int cmd5059 = 5059;
    public static int cmd5060 = 5060;
    public static int cmd5061 = 5061;
    public static int cmd5067 = 5067;
    public static int cmd5068 = 5068;
    public static int cmd5069 = 5069;
    public static int cmd5070 = 5070;
    public static int cmd5071 = 5071;
    public static int cmd5072 = 5072;
    public static int cmd5073 = 5073;
    public static int cmd5074 = 5074;
    public static int cmd5075 = 5075;
    public static int cmd5079 = 5079;
    public static int cmd5080 = 5080;
    public static int cmd5081 = 5081;
    public static int cmd5082 = 5082;
    public static int cmd5083 = 5083;
    public static int cmd5084 = 5084;
    public static int cmd5085 = 5085;
    public static int cmd5086 = 5086;
    public static int cmd5501 = 5501;
    public static int cmd5502 = 5502;
    public static int cmd5503 = 5503;
    public static int cmd5504 = 5504;
    public static int cmd5505 = 5505;
    public static int cmd5506 = 5506;
    public static int cmd5507 = 5507;
    public static int cmd5508 = 5508;
    public static int cmd5509 = 5509;
    public static int cmd5510 = 5510;
    public static int cmd5511 = 5511;
    public static int cmd5512 = 5512;
    public static int cmd5513 = 5513;
    public static int cmd5514 = 5514;
    public static int cmd5515 = 5515;
    public static int cmd5516 = 5516;
    public static int cmd5517 = 5517;
    public static int cmd5518 = 5518;
    public static int cmd5519 = 5519;
    public static int cmd5520 = 5520;
    public static int cmd5521 = 5521;
    public static int cmd5522 = 5522;
    public static int cmd5523 = 5523;
    public static int cmd5524 = 5524;
    public static int cmd5525 = 5525;
    public static int cmd5526 = 5526;
    public static int cmd5527 = 5527;
    public static int cmd5528 = 5528;
    public static int cmd5529 = 5529;
    public static int cmd5530 = 5530;
    public static int cmd5532 = 5532;
    public static int cmd5533 = 5533;
    public static int cmd5534 = 5534;
    public static int cmd5535 = 5535;
    public static int cmd5536 = 5536;
    public static int cmd5538 = 5538;
    public static int cmd5539 = 5539;
    public static int cmd5540 = 5540;
    public static int cmd5541 = 5541;
    public static int cmd5542 = 5542;
    public static int cmd5544 = 5544;
    public static int cmd5545 = 5545;
    public static int cmd5546 = 5546;
    public static int cmd5547 = 5547;
    public static int cmd5548 = 5548;
    public static int cmd5549 = 5549;
    public static int cmd5550 = 5550;
    public static int cmd5552 = 5552;
    public static int cmd5553 = 5553;
    public static int cmd5554 = 5554;
    public static int cmd5556 = 5556;
    public static int cmd5557 = 5557;
    public static int cmd5558 = 5558;
    public static int cmd5564 = 5564;
    public static int cmd5565 = 5565;

    public static int cmd6005 = 6005;
    public static int cmd6006 = 6006;
    public static int cmd6009 = 6009;
    public static int cmd6010 = 6010;
    public static int cmd6011 = 6011;
    public static int cmd6012 = 6012;
    public static int cmd6020 = 6020;
    public static int cmd6021 = 6021;
    public static int cmd6023 = 6023;
    public static int cmd6024 = 6024;
    public static int cmd6025 = 6025;
    public static int cmd6026 = 6026;
    public static int cmd6027 = 6027;
    public static int cmd6028 = 6028;
    public static int cmd6029 = 6029;
    public static int cmd6032 = 6032;
    public static int cmd6033 = 6033;
    public static int cmd6034 = 6034;
    public static int cmd6035 = 6035;
    public static int cmd6039 = 6039;
    public static int cmd6044 = 6044;
    public static int cmd6048 = 6048;
    public static int cmd6049 = 6049;
    public static int cmd6050 = 6050;
    public static int cmd6055 = 6055;
    public static int cmd6056 = 6056;
    public static int cmd6057 = 6057;
    public static int cmd6058 = 6058;
    public static int cmd6059 = 6059;
    public static int cmd6060 = 6060;
    public static int cmd6061 = 6061;
    public static int cmd6064 = 6064;
    public static int cmd6068 = 6068;
    public static int cmd6069 = 6069;
    public static int cmd6070 = 6070;
    public static int cmd6071 = 6071;
    public static int cmd6072 = 6072;
    public static int cmd6073 = 6073;
    public static int cmd6074 = 6074;
    public static int cmd6501 = 6501;
    public static int cmd6502 = 6502;
    public static int cmd6503 = 6503;
    public static int cmd6504 = 6504;

    public static int cmd8501 = 8501;
    public static int cmd8502 = 8502;
    public static int cmd8505 = 8505;
    public static int cmd8506 = 8506;
    public static int cmd8507 = 8507;
    public static int cmd8508 = 8508;
    public static int cmd8511 = 8511;

    public static int cmd9001 = 9001;
    public static int cmd9002 = 9002;
    public static int cmd9003 = 9003;
    public static int cmd9004 = 9004;
    public static int cmd9006 = 9006;
    public static int cmd9501 = 9501;
    public static int cmd9502 = 9502;
    public static int cmd9503 = 9503;
    public static int cmd9505 = 9505;

    public static int cmd10001 = 10001;
    public static int cmd10002 = 10002;
    public static int cmd10003 = 10003;
    public static int cmd10004 = 10004;
    public static int cmd10005 = 10005;
    public static int cmd10006 = 10006;
    public static int cmd10009 = 10009;
    public static int cmd10501 = 10501;
    public static int cmd10503 = 10503;
    public static int cmd10504 = 10504;
    public static int cmd10505 = 10505;
    public static int cmd10506 = 10506;
    public static int cmd10507 = 10507;
    public static int cmd10508 = 10508;
    public static int cmd10509 = 10509;
    public static int cmd10510 = 10510;
    public static int cmd10511 = 10511;

    public static int cmd12501 = 12501;
    public static int cmd12502 = 12502;
    public static int cmd12505 = 12505;
    public static int cmd12506 = 12506;
    public static int cmd12507 = 12507;
    public static int cmd12509 = 12509;
    public static int cmd12510 = 12510;
    public static int cmd12512 = 12512;
    public static int cmd12513 = 12513;
    public static int cmd12514 = 12514;
    public static int cmd12515 = 12515;
    public static int cmd12516 = 12516;
    public static int cmd12517 = 12517;
    public static int cmd12518 = 12518;
    public static int cmd12519 = 12519;
    public static int cmd12520 = 12520;
    public static int cmd12521 = 12521;
    public static int cmd12522 = 12522;
    public static int cmd12529 = 12529;
    /**
     * Named ids numbered consecutively from 32001 to 32039, following the alphabetical order of
     * their names.
     */
    public static int LABEL_ACCEPT = 32001;
    public static int LABEL_BACK = 32002;
    public static int LABEL_CAPTURE = 32003;
    public static int LABEL_CLOSE = 32004;
    public static int LABEL_DECLINE = 32005;
    public static int LABEL_DELETE = 32006;
    public static int LABEL_DESCRIPTION = 32007;
    public static int LABEL_FROM = 32008;
    public static int LABEL_PHOTO_NAME = 32009;
    public static int LABEL_SEND = 32010;
    public static int MESSAGES_TITLE = 32011;
    public static int MSG_ACCEPTING = 32012;
    public static int MSG_ACCESS_DENIED = 32013;
    public static int MSG_CAMERA_DENIED = 32014;
    public static int MSG_CAMERA_FAILED = 32015;
    public static int MSG_CONFIRM_DELETE = 32016;
    public static int MSG_DELETING = 32017;
    public static int MSG_FILE_NOTE = 32018;
    public static int MSG_FILE_SENT = 32019;
    public static int MSG_LOADING = 32020;
    public static int MSG_NAME_EMPTY = 32021;
    public static int MSG_NAME_INVALID = 32022;
    public static int MSG_NO_CAMERA = 32023;
    public static int MSG_OPENING_CAMERA = 32024;
    public static int MSG_SEND_COMPLETE = 32025;
    public static int MSG_SEND_FAILED = 32026;
    public static int MSG_SEND_REJECTED = 32027;
    public static int TEXT_DESCRIPTION_HINT = 32028;
    public static int TEXT_FILE_NAME = 32029;
    public static int TEXT_FILE_SIZE = 32030;
    public static int TEXT_OFFERED_BY = 32031;
    public static int TEXT_RECEIVE_HINT = 32032;
    public static int TEXT_SEND_HINT = 32033;
    public static int TITLE_BROWSE = 32034;
    public static int TITLE_CAMERA = 32035;
    public static int TITLE_FILES = 32036;
    public static int TITLE_INCOMING_FILE = 32037;
    public static int TITLE_PHOTO = 32038;
    public static int TITLE_SEND_FILE = 32039;
    /**
     * Notification icons are static, so the cache is shared by every instance.
     * paintNotificationIcon loads each one on first use, and refreshStatus drops the message, auth
     * and chat icons once no notifications remain, so they are loaded again the next time they are
     * drawn.
     */
    private static Image messageIcon;
    private static Image authIcon;
    private static Image chatIcon;
    private static Image fileIcon;
    /**
     * This is the item the user last acted on in the list, a Contact or a ContactGroup. It is set
     * through setPendingObject, and cases 16, 17 and 87 of executeCommand cast it, so the wrong
     * type there throws ClassCastException.
     */
    private Object pendingObject;
    /**
     * Holds the group targeted by the group-options popup of case 17. It is read by the follow-up
     * cases 21 to 23 and by the delete and rename replies in onKeyPressed and onTextEntered.
     * clearSelection resets it to null.
     */
    private ContactGroup selectedAccount;
    /**
     * Holds the contact targeted by the contact-options popup of case 16. It is read by cases 18
     * to 20 and by the removal in onKeyPressed under dialogState 2. clearSelection resets it to
     * null.
     */
    private Contact selectedContact;
    /**
     * The group list taken from the app in buildUi and handed to contactList. onTextEntered
     * inserts newly created groups into it directly, ahead of its last element.
     */
    private Vector accountList;
    /**
     * The list view that fills the content area, created in buildUi. refreshList, refreshView,
     * updateContactEntry and case 83 dereference it without a null check.
     */
    private ContactListView contactList;

    /**
     * Returns 0 until buildUi has created the list.
     */
    public int getContactCount() {
        if (contactList != null) {
            return contactList.getItemCount();
        }
        return 0;
    }

    /**
     * The count comes from AppController and does not depend on the list. contactList only serves
     * as a sign that buildUi has run, so before then this returns 0 even when messages are unread.
     */
    public int getUnreadCount() {
        if (contactList != null) {
            return AppController.getUnreadMessageCount();
        }
        return 0;
    }

    /**
     * Every menu, submenu and popup built in this class routes here, identified by item.id.
     * Entries that open another level pass item on to showSubMenu, showPopup or showTitledPopup,
     * and the ids of those new entries are handled by later cases of this same switch. An id with
     * no case, or a case whose lookup fails, does nothing.
     */
    public void executeCommand(Settings item) {
        switch (item.id) {
            // Two-entry submenu: ids 52 and 54 come back as case 52, which opens contact view 2,
            // and case 54, which opens the name prompt.
            case 1:
                showSubMenu(new Settings[]{
                        new Settings(52, AppController.getString(cmd4001), null, true, false),
                        new Settings(54, AppController.getString(cmd4003), null, true, false)
                }, item, AppController.getString(cmd508));
                return;
            case 3:
                showSubMenu(new Settings[]{
                        new Settings(33, AppController.getString(cmd4062), null, true, true),
                        new Settings(34, AppController.getString(cmd4025), null, true, false),
                        new Settings(35, AppController.getString(cmd4061), null, true, true)
                }, item, AppController.getString(cmd504));
                return;
            case 4:
                // prepareExit is called right after the dialog is put up, without waiting for any
                // reply to it.
                this.app.showDialog(16, null, null, AppController.getString(cmd6006), this);
                Nimbuzz.prepareExit();
                return;
            case 5:
                this.app.showOfflineMessages();
                return;
            case 6: {
                // Looks up the group whose name is the cmd10004 text. When that group is absent
                // the case breaks and nothing is shown. The chat entry reads cmd4017 instead of
                // cmd4016 when the session engine already holds a session under the group's name.
                // The two entries carry the group's session and connection state as their flags.
                if (this.app.findGroup(AppController.getString(cmd10004)) != null) {
                    ContactGroup group = this.app.findGroup(AppController.getString(cmd10004));
                    if (group != null) {
                        // setPendingObject runs before clearSelection. The group therefore stays
                        // as pendingObject, while selectedAccount and selectedContact are cleared
                        // and the engine view's selection is reset.
                        setPendingObject(group);
                        clearSelection();
                        SessionEngine engine = this.app.getSessionEngine();
                        String chatLabel = AppController.getString(cmd4016);
                        if (engine != null && engine.findSession(group.name) != null) {
                            chatLabel = AppController.getString(cmd4017);
                        }
                        boolean hasSession = group.hasSession();
                        boolean connected = group.isConnected();
                        Settings[] items = new Settings[]{
                                new Settings(12, chatLabel, null, hasSession, false),
                                new Settings(94, AppController.getString(cmd4012), null, connected, false)
                        };
                        showPopup(items, item);
                        return;
                    }
                }
                break;
            }
            case 8: {
                // presence choices: online, away, busy
                Images images = this.app.getImages();
                // Each entry's flag is status != its own value, so it is false only for the status
                // already in force: 0 is online, 2 is away and 4 is dnd. All three entries share
                // id 84, and the choice comes back as case 84 with its selectedIndex.
                Image onlineIcon = images.getImage("nimbuzzonline");
                Image awayIcon = this.app.getImages().getImage("away");
                Image dndIcon = this.app.getImages().getImage("dnd");
                // These offsets are the size difference between the base icon and the overlay,
                // passed along with both icons. For example, a 16x16 online icon and a 10x10 away
                // icon give 6 and 6. The code assumes all three images load, because getWidth is
                // called on them without a null check.
                int offsetX = onlineIcon.getWidth() - awayIcon.getWidth();
                int offsetY = onlineIcon.getHeight() - awayIcon.getHeight();
                int status = this.app.getProfile().status;
                Settings[] items = new Settings[3];
                items[0] = new Settings(84, AppController.getString(cmd4080), onlineIcon, status != 0, false);
                items[1] = new Settings(84, AppController.getString(cmd4081), onlineIcon, awayIcon, offsetX,
                        offsetY, status != 2, false);
                items[2] = new Settings(84, AppController.getString(cmd4082), onlineIcon, dndIcon, offsetX,
                        offsetY, status != 4, false);
                showSubMenu(items, item, null);
                return;
            }
            case 9:
                this.app.openContactView(12, null);
                return;
            case 12:
                // Engine 1 is made active before the engine view opens. Cases 13, 94 and 106
                // follow the same order with engine 2, and they also set dialogState 3.
                EngineManager.setActive(1);
                this.app.getEngineView().open();
                return;
            case 13:
                // dialogState 3 makes a later key-3 reply in onKeyPressed call contactsChanged
                // instead of dismissing.
                dialogState = 3;
                EngineManager.setActive(2);
                this.app.getEngineView().open();
                return;
            case 16: {
                // contact options
                selectedContact = (Contact) pendingObject;
                Settings[] items = new Settings[3];
                items[0] = new Settings(18, AppController.getString(cmd4019), null, true, false);
                items[1] = new Settings(19, AppController.getString(cmd4020), null, !selectedContact.isPending(),
                        false);
                items[2] = new Settings(20, AppController.getString(cmd4021), null,
                        !selectedContact.isAuthorized(), false);
                showTitledPopup(items, item, null);
                return;
            }
            case 17:
                // account options
                selectedAccount = (ContactGroup) pendingObject;
                showTitledPopup(new Settings[]{
                        new Settings(21, AppController.getString(cmd4037), null, true, false),
                        new Settings(22, AppController.getString(cmd4039), null, true, false),
                        new Settings(23, AppController.getString(cmd4038), null, true, false),
                        new Settings(24, AppController.getString(cmd4040), null, false, false)
                }, item, null);
                return;
            case 18:
                this.app.openContactView(4, selectedContact);
                return;
            case 19:
                // State 2 makes a confirming result remove selectedContact in onKeyPressed.
                dialogState = 2;
                this.app.showMessage(7, null, AppController.format(cmd4032, selectedContact.displayName), this);
                return;
            case 20:
                this.app.openContactView(5, selectedContact);
                return;
            case 21:
                this.app.openGroupView(1, selectedAccount);
                return;
            case 22:
                // rename the account
                dialogState = 5;
                this.app.showInput(null, this, AppController.getString(cmd549), selectedAccount.name, 25, 0,
                        false, null, null, false);
                return;
            case 23:
                // delete the account
                dialogState = 4;
                this.app.showMessage(7, null, AppController.format(cmd10003, selectedAccount.name), this);
                return;
            case 33: {
                boolean cameraAvailable = this.app.cameraAvailable;

                int arraySize = 6;
                if (cameraAvailable) {
                    arraySize++;
                }
                Settings[] contactGroupItems = new Settings[arraySize];
                int index = 0;
                // Six entries, plus one when a camera is available. The array size must grow
                // with any new entry, and the last write uses index without ++.
                contactGroupItems[index++] = new Settings(36, AppController
                        .getString(cmd4022), null, true, false);
                contactGroupItems[index++] = new Settings(37, AppController
                        .getString(cmd4047), null, true, false);
                if (cameraAvailable) {
                    contactGroupItems[index++] = new Settings(95, AppController
                            .getString(cmd4097), null, true, false);
                }
                contactGroupItems[index++] = new Settings(38, AppController
                        .getString(cmd4041), null, true, true);
                contactGroupItems[index++] = new Settings(40, AppController
                        .getString(cmd4024), null, true, true);
                contactGroupItems[index++] = new Settings(41, AppController
                        .getString(cmd5079), null, true, false);
                contactGroupItems[index] = new Settings(
                        42,
                        new StringBuffer().append(AppController.getString(cmd4026))
                                .append(" ")
                                .append(AppController.getString(cmd1)).toString(),
                        null, true, false);
                showSubMenu(contactGroupItems, item, AppController.getString(cmd580));
                return;
            }
            case 34:
                // Opens category 19 directly, with no submenu.
                this.app.openCategory(19);
                return;
            case 35: {
                // Entries 45 and 96 come back as case 45, which opens network screen 8, and case
                // 96, which starts a connection test.
                Settings[] items = new Settings[2];
                items[0] = new Settings(45, AppController.getString(cmd4023), null, true, false);
                items[1] = new Settings(96, AppController.getString(cmd4099), null, true, false);
                if (false) {
                    setMenu(Settings.withHeader(items, this, this, AppController.getString(cmd506)));
                    return;
                }
                showPopup(items, item);
                return;
            }
            case 36:
                this.app.openSettingsScreen(1);
                return;
            case 37:
                this.app.openSettingsScreen(8);
                return;
            case 38:
                // Submenu entries 43 and 44 open settings screens 7 and 5.
                showSubMenu(new Settings[]{
                        new Settings(43, AppController.getString(cmd4042), null, true, false),
                        new Settings(44, AppController.getString(cmd529), null, true, false)
                }, item, AppController.getString(cmd530));
                return;
            case 40: {
                // Submenu entries 50 and 51 open settings screens 3 and 4.
                Settings[] alertSettingItems = new Settings[2];
                int index = 0;
                alertSettingItems[index++] = new Settings(50, AppController
                        .getString(cmd5009), null, true, false);
                alertSettingItems[index] = new Settings(51, AppController
                        .getString(cmd5010), null, true, false);
                showSubMenu(alertSettingItems, item, AppController.getString(cmd524));
                return;
            }
            case 41:
                // The screen is registered as a connection listener before requestAccountInfo goes
                // out, so it is already listening when the reply arrives. The message box stays up
                // in the meantime. Cases 77 and 96 use the same order.
                this.app.getConnection().addConnectionListener(this);
                this.app.showMessage(1, null, AppController.getString(cmd6044), this);
                this.app.getConnection().requestAccountInfo();
                return;
            case 42:
                this.app.openSettingsScreen(6);
                break;
            case 43:
                this.app.openSettingsScreen(7);
                return;
            case 44:
                this.app.openSettingsScreen(5);
                return;
            case 45:
                this.app.openNetworkScreen(8);
                return;
            case 50:
                this.app.openSettingsScreen(3);
                return;
            case 51:
                this.app.openSettingsScreen(4);
                return;
            case 52:
                this.app.openContactView(2, null);
                return;
            case 54:
                // dialogState 1 is set before the check. The name prompt opens only when at least
                // one account exists, and the home screen, not this instance, receives the typed
                // text.
                dialogState = 1;
                // confirm box that user actually intends to delete the account
                if (this.app.getAccounts().length > 0) {
                    this.app.showInput(null, this.app.getHomeScreen(), AppController.getString(cmd551), null, 25,
                            0, false, null, null, false);
                    return;
                }
                break;
            case 58:
                this.app.openMessages(8);
                return;
            case 59:
                this.app.openMessages(2);
                return;
            case 60:
                this.app.showOfflineMessages();
                return;
            case 61: {
                // With 3 unread chats, the first entry reads the cmd4027 text followed by " (3)".
                // With none, it is the plain text.
                int unreadCount = EngineManager.getUnreadCount(1);
                String label = AppController.getString(cmd4027);
                if (unreadCount > 0) {
                    label = new StringBuffer().append(label).append(" (").append(unreadCount).append(")")
                            .toString();
                }
                showSubMenu(new Settings[]{
                        new Settings(58, label, null, true, false),
                        new Settings(59, AppController.getString(cmd4028), null, true, false)
                }, item, null);
                return;
            }
            case 64:
                this.app.openMessages(5);
                return;
            case 65:
                this.app.openMessages(1);
                return;
            case 76:
                // The current contact is cleared first, so the call screen opens with no contact
                // carried over. Case 104 does the same before opening contact view 17.
                this.app.setCurrentContact(null);
                this.app.openCallScreen();
                return;
            case 77:
                this.app.showMessage(1, null, AppController.getString(cmd6059), this);
                this.app.getConnection().addConnectionListener(this);
                this.app.getConnection().requestStatusUpdate();
                return;
            case 78:
                // A single unread received file, or none, is opened directly. More than one
                // opens the list.
                if (EngineManager.getUnreadCount(6) <= 1) {
                    openReceivedFile();
                    return;
                }
                this.app.showEngine(6, true);
                return;
            case 82:
                this.app.showEngine(6, true);
                return;
            case 83: {
                // hide / reveal contacts in group.
                Object source = contactList.getSelectedItem();
                if (source instanceof ContactGroup) {
                    ContactGroup group = (ContactGroup) source;
                    group.expanded = !group.expanded;
                    refreshView();
                    return;
                }
                break;
            }
            case 84:
                // selectedIndex is the position in the three-entry submenu from case 8. Indexes 0,
                // 1 and 2 send their presence and then set status 0, 2 and 4. Any other index
                // leaves the status unchanged. updatePresenceIcon runs in every case, so the
                // header icon matches the stored status.
                switch (item.selectedIndex) {
                    case 0:
                        this.app.getConnection().sendPresence(2, null, "10", 0);
                        this.app.getProfile().status = 0;
                        break;
                    case 1:
                        this.app.getConnection().sendPresence(2, null, "7", 2);
                        this.app.getProfile().status = 2;
                        break;
                    case 2:
                        this.app.getConnection().sendPresence(2, null, "1", 4);
                        this.app.getProfile().status = 4;
                        break;
                    default:
                        break;
                }
                updatePresenceIcon();
                return;
            case 87:
                // pendingObject is cast to Contact here, so this entry only works after a contact
                // was made pending.
                this.app.openContactList(8, null, false, (Contact) pendingObject);
                return;
            case 93:
                // The alerts submenu is built fresh on each call, so its counts reflect the moment
                // it opens. From the menu the file entry is always included, so the submenu has at
                // least one entry.
                showSubMenu(buildAlertItems(true), item, null);
                return;
            case 94:
                dialogState = 3;
                EngineManager.setActive(2);
                this.app.getEngineView().open();
                return;
            case 95:
                this.app.openSettingsScreen(10);
                return;
            case 96:
                this.app.showDialog(1, null, null, AppController.getString(cmd6070), this);
                this.app.getConnection().addConnectionListener(this);
                this.app.getConnection().testConnection();
                return;
            case 100:
                showSubMenu(buildCentralMenu(), item, AppController.getString(cmd505));
                return;
            case 101:
                this.app.openMessages(8);
                return;
            case 102:
                this.app.showEngine(2, true);
                return;
            case 103: {
                Settings[] items = {
                        new Settings(106, AppController.getString(cmd4094), null, true, false)
                };
                showTitledPopup(items, item, null);
                return;
            }
            case 104:
                this.app.setCurrentContact(null);
                this.app.openContactView(17, null);
                return;
            case 105:
                this.app.openContactView(18, null);
                return;
            case 106: {
                // Like case 6, this acts only when the cmd10004 group exists. It then makes that
                // group pending and repeats the steps of case 94.
                ContactGroup group = this.app.findGroup(AppController.getString(cmd10004));
                if (group != null) {
                    setPendingObject(group);
                    clearSelection();
                    dialogState = 3;
                    EngineManager.setActive(2);
                    this.app.getEngineView().open();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The size is 4, plus 1 with a camera, plus 1 more. That gives 5 or 6, matching 101, 102,
     * separator, 106, 104 and the optional 105.
     */
    private Settings[] buildCentralMenu() {
        boolean cameraAvailable = false;
        int arraySize = 4;
        if (this.app.cameraAvailable) {
            arraySize = 4 + 1;
            cameraAvailable = true;
        }
        arraySize = arraySize + 1;

        // Entries 106, 104 and 105 share one condition: the connection state of the cmd10004
        // group. That state is false when the group does not exist.
        ContactGroup cGroup = this.app.findGroup(AppController.getString(cmd10004));
        boolean offlineSettingsAvailable = false;
        if (null != cGroup) {
            offlineSettingsAvailable = cGroup.isConnected();
        }
        boolean offlineMessagesAvailable = false;
        if (null != cGroup) {
            offlineMessagesAvailable = cGroup.isConnected();
        }

        // For example, a pending count of 2 gives the suffix " (2)", which is appended to the
        // cmd4027 label of entry 101. A count of 0 leaves the label plain.
        String unreadSuffix = "";

        int count = AppController.getPendingCount();
        if (count > 0) {
            unreadSuffix = new StringBuffer().append("").append(" (").append(
                    count).append(")").toString();
        }

        int index = 0;
        Settings[] centralSettingsItems = new Settings[arraySize];
        centralSettingsItems[index++] = new Settings(
                101,
                new StringBuffer().append(AppController
                        .getString(cmd4027))
                        .append(unreadSuffix)
                        .toString(), null, true, false);
        centralSettingsItems[index++] = new Settings(
                102,
                AppController.getString(cmd4028),
                null, true, false);
        // Settings(false) builds the separator entry that splits the two message entries from the
        // rest.
        centralSettingsItems[index++] = new Settings(false);
        centralSettingsItems[index++] = new Settings(
                106,
                AppController.getString(cmd4094),
                null, offlineSettingsAvailable, false);
        if (true) {
            centralSettingsItems[index++] = new Settings(
                    104,
                    AppController.getString(cmd4008),
                    null, offlineMessagesAvailable, false);
        }
        if (cameraAvailable) {
            // With a camera, entry 105 fills the sixth slot. Without one, the array ends at 104
            // and this write is skipped.
            centralSettingsItems[index] = new Settings(
                    105,
                    AppController
                            .getString(cmd4090),
                    null, offlineMessagesAvailable, false);
        }
        return centralSettingsItems;
    }

    /**
     * While the screen is exiting, no menu is built and done is set instead. Otherwise the array
     * holds 14 slots when the session engine has at least one session, which adds entry 5 at the
     * top, and 13 slots when it has none. With no sessions the 13 slots are 100, separator, 8,
     * separator, 6, 77, separator, 1, 9, separator, 3, separator, 4. Any added write must change
     * both sizes.
     */
    public void buildMainMenu() {
        if (!super.exiting) {
            SessionEngine sEngine = this.app.getSessionEngine();
            int index = 0;
            Settings[] mainItems;
            if (sEngine != null
                    && sEngine.getSessions() != null
                    && sEngine.getSessions().size() > 0) {
                mainItems = new Settings[14];
                mainItems[index++] = new Settings(
                        5, AppController
                        .getString(cmd1038));
            } else {
                mainItems = new Settings[13];
            }

            String unreadSuffix = "";
            // getPendingCount is read once for the test and once for the text. For example, 4
            // gives entry 100 the suffix " (4)".
            if (AppController.getPendingCount() > 0) {
                unreadSuffix = new StringBuffer().append("").append(" (").append(
                        AppController.getPendingCount())
                        .append(")").toString();
            }

            mainItems[index++] = new Settings(
                    100,
                    new StringBuffer().append(AppController
                            .getString(cmd4048))
                            .append(unreadSuffix).toString(), null, true,
                    true);
            mainItems[index++] = new Settings(false);
            mainItems[index++] = new Settings(
                    8,
                    AppController.getString(cmd4079), false, true);
            mainItems[index++] = new Settings(false);
            mainItems[index++] = new Settings(
                    6,
                    AppController.getString(cmd1005), false, true);
            mainItems[index++] = new Settings(
                    77,
                    AppController.getString(cmd4073), null, true, false);
            mainItems[index++] = new Settings(false);
            mainItems[index++] = new Settings(
                    1,
                    AppController.getString(cmd1062),
                    false, true);
            mainItems[index++] = new Settings(
                    9,
                    AppController.getString(cmd1082),
                    false, false);
            mainItems[index++] = new Settings(false);
            mainItems[index++] = new Settings(
                    3,
                    AppController.getString(cmd1023),
                    false, true);
            mainItems[index++] = new Settings(false);

            // Exit application
            mainItems[index] = new Settings(
                    4,
                    AppController.getString(cmd1020),
                    false, false);
            setMenu(mainItems);
            return;
        }
        super.done = true;
    }

    /**
     * fromMenu is true when this menu is opened from the menu (id 93) and false when it comes from the
     * notification shortcut. The first pass counts the entries so the array is exact, and the
     * second pass fills it. Each flag set in the first pass must match exactly one write below.
     */
    private Settings[] buildAlertItems(boolean fromMenu) {
        int index = 0;

        // With fromMenu true this stays 0, so the unread-chat entry is never offered from the menu.
        int unreadCount = 0;
        if (!fromMenu) {
            unreadCount = EngineManager.getUnreadCount(1);
        }

        // Requests and files are counted in both modes. Only the chat count depends on fromMenu.
        int requestCount = AppController.getRequestCount();

        int fileCount = EngineManager.getUnreadCount(6);

        // Entry ids depend on the source. Chats use 61 from the menu and 65 from the shortcut, and
        // files use 82 and 78. Case 82 always opens the file list. Case 78 opens a single file
        // directly when at most one is unread.
        int gTalkWhichScreen = 61;

        int requestEntry = 0;
        int fileEntry = 0;
        int isGtalkUnread = 0;
        int offlineEntry = 0;

        if (!fromMenu) {
            gTalkWhichScreen = 65;
        }

        String gTalkMsgString = AppController
                .getString(cmd4048);
        if (unreadCount > 0) {
            gTalkMsgString = new StringBuffer().append(gTalkMsgString).append(
                    " (").append(unreadCount).append(")").toString();

            index++;
            isGtalkUnread = 1;
        }

        String requestLabel = AppController.getString(cmd4098);
        if (requestCount > 0) {
            requestLabel = new StringBuffer().append(requestLabel).append(
                    " (").append(requestCount).append(")").toString();

            requestEntry = 1;
            index++;
        }

        // Offline messages add a single entry, however many there are, because only a boolean is
        // checked.
        if (this.app.hasOfflineMessages()) {
            offlineEntry = 1;
            index++;
        }

        int lStandBy_which_screen = 82;
        if (!fromMenu) {
            lStandBy_which_screen = 78;
        }
        String label = AppController.getString(cmd4074);
        if (fileCount > 0) {
            label = new StringBuffer().append(label).append(
                    " (").append(fileCount).append(")").toString();
        }

        // If the item is to be added
        if (fromMenu
                || (!fromMenu && fileCount > 0)) {
            index++;
            fileEntry = 1;
        }

        // The array can have length 0, for example from the shortcut when nothing is pending.
        // Example with fromMenu false, 2 unread chats, 1 contact request, no offline messages and no
        // files: length 2, holding [65 "... (2)", 64 "... (1)"].
        Settings[] callSettings = new Settings[index];
        index = 0;

        // The fill order is fixed: offline messages, chats, files, contact requests. This differs from
        // the counting order above.
        if (offlineEntry != 0) {
            callSettings[index++] = new Settings(
                    60,
                    AppController.getString(cmd4064),
                    null, true, false);
        }

        if (isGtalkUnread != 0) {
            callSettings[index++] = new Settings(
                    gTalkWhichScreen, gTalkMsgString,
                    null, true, fromMenu);
        }

        if (fileEntry != 0) {
            callSettings[index++] = new Settings(
                    lStandBy_which_screen, label,
                    null, true, false);
        }

        // This last write uses index without ++. Every earlier write advanced it, so it lands in
        // the final slot that was counted above.
        if (requestEntry != 0) {
            callSettings[index] = new Settings(
                    64,
                    requestLabel, null,
                    true, false);
        }

        return callSettings;
    }

    /**
     * Display menu for a ContactGroup.
     *
     * @param g the ContactGroup for the menu.
     * @param isOKMenu
     */
    public void showGroupMenu(ContactGroup g, boolean isOKMenu) {
        // The chat entry reads cmd4017 instead of cmd4016 when the engine already holds a session
        // named after the group. Its flag and the flag of entry 94 come from the group's session
        // and connection state.
        SessionEngine engine = this.app.getSessionEngine();
        String chatLabel = AppController.getString(cmd4016);
        if (engine != null && engine.findSession(g.name) != null) {
            chatLabel = AppController.getString(cmd4017);
        }

        String groupLabel = null;
        boolean hasSession = g.hasSession();
        boolean connected = g.isConnected();
        int index = 0;
        // the hide / reveal entry is only offered for a non-empty group
        if (g.getSize() > 0) {
            // Collapsed groups get the cmd4077 text and expanded ones get cmd4078, each formatted
            // with the group name. Picking this entry comes back as case 83, which flips expanded
            // on the list's selected group.
            if (!g.expanded) {
                groupLabel = AppController.format(cmd4077, g.name);
            } else {
                groupLabel = AppController.format(cmd4078, g.name);
            }
        }

        Settings[] items;
        if (groupLabel != null) {
            // The array has six slots with the toggle and its separator, or four without: 12, 94,
            // separator, 17.
            items = new Settings[6];
            items[index++] = new Settings(83, groupLabel, null, true, false);
            items[index++] = new Settings(false);
        } else {
            items = new Settings[4];
        }

        items[index++] = new Settings(12, chatLabel, null, hasSession,
                false);
        items[index++] = new Settings(94, AppController
                .getString(cmd4012), null, connected, false);
        items[index++] = new Settings(false);
        // Choosing entry 17 runs case 17, which casts pendingObject, not g, to ContactGroup. g
        // must therefore also be set through setPendingObject for that case to act on the same
        // group.
        items[index] = new Settings(17, AppController.getString(cmd4036), null, !isOKMenu, !isOKMenu);

        setMenu(Settings.withHeader(items, this, this, g.name));
    }

    /**
     * Display menu for a Contact.
     *
     * @param c the Contact for the menu.
     */
    public void showContactMenu(Contact c) {
        boolean hasChat = false;
        String chatLabel = AppController.getString(cmd4014);
        // The chat label switches to cmd4015 when the engine already has a chat with c. Without an
        // engine, hasChat stays false and canChat is asked with false.
        SessionEngine engine = this.app.getSessionEngine();
        if (engine != null) {
            hasChat = engine.hasChat(c);
            if (hasChat) {
                chatLabel = AppController.getString(cmd4015);
            }
        }

        // Four fixed entries plus one with a camera, and the array is one larger still. That
        // gives 5 or 6 slots: 12, 13, 76, optional 87, separator, 16.
        int itemCount = 4;
        boolean enableChat = c.canChat(hasChat);
        boolean enableTransfer = c.canSendFile();
        boolean enableVoIP = c.canCall();
        boolean enableCamera = app.cameraAvailable;
        if (enableCamera) {
            itemCount++;
        }
        Settings[] items = new Settings[itemCount + 1];
        int index = 0;

        items[index++] = new Settings(12, chatLabel, null, enableChat, false);
        items[index++] = new Settings(13, AppController.getString(cmd4011), null, enableTransfer, false);

        if (true) {
            //Call Options
            items[index++] = new Settings(76,
                    AppController.getString(cmd4008), null,
                    enableVoIP, false);
        }

        if (enableCamera) {
            // The camera entry 87 reuses the call availability flag. Choosing it comes back as
            // case 87, which reads the contact from pendingObject.
            items[index++] = new Settings(87, AppController.getString(cmd4090), null, enableVoIP, false);
        }

        items[index++] = new Settings(false);
        // Entry 16 leads to case 16, which takes the contact from pendingObject. c must be that
        // pendingObject for the options to act on it.
        items[index] = new Settings(16, AppController.getString(cmd4036), null, true, true);

        setMenu(Settings.withHeader(items, this, this, c.displayName));
    }

    /**
     * Interprets the reply to the last dialog through dialogState, then resets the state to -1 on
     * every path, so a later reply does not repeat the action. Any key other than 3 confirms
     * states 2 and 4. Key 3 reopens the name prompt in state 1 and calls contactsChanged in state
     * 3. Every other combination just dismisses.
     */
    public void onKeyPressed(int keyCode) {
        if (keyCode != 3) {
            if (dialogState != 2) {
                if (dialogState == 4) {
                    // The deleted group's members are collected into three parallel arrays, all
                    // indexed by i, and sent in a single updateContactGroups call.
                    Vector contacts = selectedAccount.getContacts();
                    int size = contacts.size();

                    String[] contactIds = new String[size];
                    String[] contactNames = new String[size];
                    String[][] contactGroups = new String[size][];

                    for (int i = 0; i < size; i++) {
                        Contact contact = (Contact) contacts
                                .elementAt(i);
                        // while you are iterating, add the group identifers
                        contactIds[i] = contact.id;
                        // again along with the identifer add the group type
                        contactNames[i] = contact.getName();
                        // Contacts in several groups get a copy without the deleted name. For
                        // example, {A, B, C} with B deleted gives {A, C}. The copy is one slot
                        // shorter, so the deleted name must appear exactly once in the contact's
                        // groups.
                        if (contact.groups.length >= 2) {
                            int j = 0;
                            int c = 0;
                            // alloc space for the new size
                            contactGroups[i] = new String[contact.groups.length - 1];
                            for (; j < contact.groups.length; j++) {
                                // this is groupID that we want to delete - ignore
                                if (!contact.groups[j].equals(
                                        selectedAccount.name)) {
                                    contactGroups[i][c] = contact.groups[j];
                                    c++;
                                }
                            }
                        } else {
                            // A contact whose only group is being deleted gets no groups at all,
                            // and its contactGroups entry stays null in the update sent below.
                            contact.groups = null;
                        }
                    }

                    this.app.getConnection().updateContactGroups(contactIds,
                            contactNames, contactGroups);
                    // remove the group from the list
                    this.app.getGroups().removeElement(selectedAccount);
                    refreshView();
                    this.app.contactsChanged();
                    this.app.dismiss();
                } else {
                    this.app.dismiss();
                }
            } else {
                // State 2: the contact is removed locally first, then updateRosterItem is sent
                // with its id, and the list and the app are refreshed.
                this.app.removeContact(selectedContact);
                this.app.getConnection().updateRosterItem(selectedContact.id, null, 4, null);
                refreshView();
                this.app.contactsChanged();
            }
        } else if (dialogState == 1) {
            // State 1 follows a duplicate-name message. The name prompt opens again before that
            // message is dismissed, so the user can type another name.
            this.app.showInput(null, this, AppController
                    .getString(cmd551), null,
                    25, 0, false, null, null, false);
            this.app.dismiss();
        } else if (dialogState == 3) {
            this.app.contactsChanged();
        } else {
            this.app.dismiss();
        }

        dialogState = -1;
    }

    /**
     * Receives text from the prompt opened in case 22 (dialogState 5) and from the name prompts
     * opened in case 54 or in onKeyPressed (any other state). Null or empty text changes nothing
     * before closeInput. The two duplicate-name checks return before closeInput is reached.
     */
    public void onTextEntered(String name) {
        if (dialogState == 5) {
            if (name != null && name.length() > 0) {
                String oldName = selectedAccount.name;
                // set the group name
                selectedAccount.name = name;
                this.app.getSessionEngine().rename(oldName, name);
                this.app.getHomeScreen().refreshList();
                this.app.contactsChanged();

                // Get the list of all contacts in this group.
                Vector contacts = selectedAccount.getContacts();
                int size = contacts.size();

                String[] contactIds = new String[size];
                String[] contactNames = new String[size];
                String[][] contactGroups = new String[size][];
                for (int i = 0; i < size; i++) {
                    Contact contact = (Contact) contacts.elementAt(i);
                    // while you are iterating, add the group identifers
                    contactIds[i] = contact.id;
                    // again along with the identifer add the group type
                    contactNames[i] = contact.getName();
                    // rename the group
                    for (int j = 0; j < contact.groups.length; ++j) {
                        if (contact.groups[j].equals(oldName)) {
                            contact.groups[j] = name;
                            break;
                        }
                    }
                    contactGroups[i] = contact.groups;
                }

                this.app.getConnection().updateContactGroups(contactIds,
                        contactNames, contactGroups);
            }
        } else if (name != null && name.length() > 0) {
            // Make sure the name is not the name of an existing account.
            if (name.equals(AppController.getString(cmd10004))) {
                // dialogState 1 makes a key-3 result on this message reopen the name input in
                // onKeyPressed, so the user can type another name.
                dialogState = 1;
                this.app.showMessage(3, null, AppController.getString(cmd10005), this);
                return;
            }
            // Any existing group with the same name shows the second duplicate message. It reopens
            // the prompt in the same way.
            if (null != this.app.findGroup(name)) {
                dialogState = 1;
                this.app.showMessage(3, null, AppController.getString(cmd10006), this);
                return;
            }
            ContactGroup group;
            group = new ContactGroup(name);

            // A new group takes the app's default expand and sort modes before it is listed.
            group.setModes(this.app.getGroupDefaults().expandMode, this.app.getGroupDefaults().sortMode);
            // The group is inserted at size-1, ahead of the current last group, so [A, B, Z]
            // becomes [A, B, New, Z]. The list must hold at least one group, or insertElementAt
            // throws on index -1.
            accountList.insertElementAt(group, accountList.size() - 1);
            contactList.refresh();
            this.app.openGroupView(1, group);
        }

        this.app.closeInput();
    }

    /**
     * Acts on the notification shortcut only when a notification type is set. A single pending
     * item is opened directly, several items from one service open that service's list, and items
     * from two or more services open the alert menu. For example, counts [3,0,0,0] open engine 1's
     * list, [1,1,0,0] build the menu from buildAlertItems(false), and [0,0,0,0] leave which at -1,
     * so nothing happens.
     */
    public void handleShortcut() {
        if (AppController.notificationType != -1) {
            int serviceCount = 0; // number of services with notifications
            int which = -1; // the service for which the notification is displayed
            int num = 0; // total number of notifications
            // From refreshStatus, the slots are 0 unread chats, 1 contact requests, 2 offline
            // messages (0 or 1), 3 unread received files. which ends on the last slot that has a
            // non-zero count, and stays -1 when all are zero.
            for (int i = 0; i < AppController.notificationCounts.length; i++) {
                num += AppController.notificationCounts[i];
                if (AppController.notificationCounts[i] > 0) {
                    serviceCount++;
                    which = i;
                }
            }
            if (num <= 1) {
                switch (which) {
                    case 0: {
                        // The entry is opened and, if it was not yet handled, marked read.
                        // findController returns an already handled entry only when every entry is
                        // handled, and such an entry is opened without marking.
                        AppController entry = findController(1);
                        if (entry != null) {
                            this.app.openController(1, entry, true);
                            if (1 == 1 && !entry.handled) {
                                EngineManager.markRead(1, entry.id, true);
                                return;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // The waiting session is made active before the first waiting contact's
                        // chat opens. With no waiting contacts, nothing happens.
                        Vector waitingContacts = AppController.getWaitingContacts();
                        if (waitingContacts != null && waitingContacts.size() > 0) {
                            Contact contact = (Contact) waitingContacts.elementAt(0);
                            this.app.setActiveController(AppController.getWaitingSession());
                            this.app.openChat(1, contact, true);
                            return;
                        }
                        break;
                    }
                    case 2:
                        this.app.showOfflineMessages();
                        return;
                    case 3:
                        // A single unread file is opened directly through openReceivedFile, which
                        // does nothing when engine 6 has no entries.
                        openReceivedFile();
                        break;
                    default:
                        break;
                }
            } else {
                // more than one service has something pending: show the alerts menu
                if (serviceCount != 1) {
                    // The screen subscribes to status changes, replaces any earlier alert menu and
                    // sets busy, which makes paintNotificationIcon return early.
                    this.app.getConnection().addStatusListener(this);

                    if (alertMenu != null) {
                        alertMenu = null;
                    }

                    Settings[] alertSettings = buildAlertItems(false);

                    alertMenu = new SyncState(alertSettings, -1, this,
                            this, false, -1, 3);
                    busy = true;
                    return;
                }
                // One service with several items: chats open engine 1, requests open engine 5 and
                // files open engine 6, while slot 2 shows the offline messages.
                switch (which) {
                    case 0:
                        this.app.showEngine(1, true);
                        return;
                    case 1:
                        this.app.showEngine(5, true);
                        return;
                    case 2:
                        this.app.showOfflineMessages();
                        return;
                    case 3:
                        this.app.showEngine(6, true);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles Message events only; any other event is ignored. For every id except 4, the
     * message's content is opened as an attachment, a contact list or a link screen. Id 4 instead
     * shows the message body as a notice.
     */
    public void onCallback(Event evt, int id) {
        if (evt instanceof Message) {
            Message m = (Message) evt;
            if (id != 4) {
                if (AppController.isFileMessage(m)) {
                    // we have a file.
                    String fileName = AppController.getFileName(m);
                    // A file message without a file name gets the cmd4034 dialog instead of an
                    // attachment view.
                    if (fileName == null) {
                        this.app.showDialog(3, null, null, AppController.getString(cmd4034), this);
                        return;
                    }
                    this.app.openAttachment(m, fileName);
                    return;
                }
                if (!AppController.isContactMessage(m)) {
                    // A plain message is acted on only when it carries a link, and a null link
                    // opens screen 21 with an empty string. A message with neither a link nor
                    // contacts does nothing.
                    if (AppController.hasLink(m)) {
                        String link = AppController.getLink(m);
                        if (link == null) {
                            link = "";
                        }
                        this.app.openScreen(21, link);
                        this.app.dismiss();
                        return;
                    }
                } else {
                    Vector contacts = AppController.getContacts(m);
                    // A contact message with no contacts shows a notice built from cmd6057 and
                    // cmd12529 instead of the list.
                    if (contacts == null || contacts.size() <= 0) {
                        String destMsg = AppController.getString(cmd12529);
                        this.app.showNotice(AppController.format(cmd6057, destMsg), false, false);
                        return;
                    }
                    this.app.openContactList(7, contacts, false, null);
                    this.app.dismiss();
                }
            } else {
                // For id 4, a file message shows the cmd4034 dialog and then, if it has a body,
                // the notice as well. A contact message with no body falls back to the cmd9501
                // text.
                String s = AppController.getBody(m);
                if (!AppController.isFileMessage(m)) {
                    if (s == null && AppController.isContactMessage(m)) {
                        s = AppController.getString(cmd9501);
                    }
                } else {
                    this.app.showDialog(3, null, null, AppController.getString(cmd4034), this);
                }
                if (s != null) {
                    this.app.showNotice(s, true, false);
                    return;
                }
            }
        }
    }

    /**
     * Paints the notification icon on top of the menu bar.
     *
     * @param graphics
     */
    public void paintNotificationIcon(Graphics graphics) {
        // Nothing is drawn when no notification type is set, while busy or exiting, or while
        // alerts are still queued.
        if (AppController.notificationType == -1 || super.busy || this.exiting
                || (super.pendingAlerts != null
                && !super.pendingAlerts.empty())) {
            return;
        }

        // The message icon is loaded first because its height positions every notification type.
        // If it is missing, iconHeight is 0.
        if (messageIcon == null) {
            messageIcon = this.app.getImages().getImage("notificationmessage");
        }
        int iconHeight = (messageIcon != null) ? messageIcon.getHeight()
                : 0;

        // For example, contentWidth 240 and iconHeight 16 give x = 240 - 5 - 1 - 16 - 1 = 217. The
        // icon height also stands in for its width in this offset.
        int x = this.contentWidth - 5 - 1 - iconHeight - 1;
        // The icon is centred vertically in the bar that ends at contentY. For example, contentY
        // 40, barHeight 20 and iconHeight 16 give 40 - 20 + (20 - 16) / 2 = 22.
        int icony = super.contentY - super.barHeight + (super.barHeight
                - iconHeight) / 2;

        // Types 1 to 4 pick the message, auth, chat and file icons, each loaded once into its
        // static cache. A missing image draws nothing, and so does any other type.
        switch (AppController.notificationType) {
            case 1:
                if (messageIcon == null) {
                    messageIcon = this.app.getImages()
                            .getImage("notificationmessage");
                }
                if (messageIcon != null) {
                    graphics.drawImage(messageIcon, x, icony, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                if (authIcon == null) {
                    authIcon = this.app.getImages().getImage("notificationauth");
                }
                if (authIcon != null) {
                    graphics.drawImage(authIcon, x, icony, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                if (chatIcon == null) {
                    chatIcon = this.app.getImages().getImage("notificationchat");
                }
                if (chatIcon != null) {
                    graphics.drawImage(chatIcon, x, icony, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                if (fileIcon == null) {
                    fileIcon = this.app.getImages().getImage("notificationfile");
                }
                if (fileIcon != null) {
                    graphics.drawImage(fileIcon, x, icony, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
    }

    public void refreshStatus() {
        // The four slots are rewritten before updateState, so notificationCounts matches the
        // engines as of this call.
        AppController.notificationCounts[0] = EngineManager.getUnreadCount(1);
        AppController.notificationCounts[1] = AppController.getRequestCount();
        AppController.notificationCounts[2] = this.app.hasOfflineMessages() ? 1 : 0;
        AppController.notificationCounts[3] = EngineManager.getUnreadCount(6);

        this.app.updateState();

        // With anything pending, a timer of 1000 is set and notifying is switched on. With nothing
        // pending, the cached icons are dropped and the type is reset to -1, which stops
        // paintNotificationIcon, and the screen is invalidated.
        if (AppController.countNotifications() != 0) {
            this.app.setTimer(1000);
            this.app.setNotifying(true);
        } else {
            authIcon = messageIcon = chatIcon = null;
            AppController.notificationType = -1;
            invalidate();
        }

        // The menu is rebuilt only when a MainMenuScreen is the current screen, so its
        // pending-count labels follow the new counts.
        if (this.app.getCurrentScreen() instanceof MainMenuScreen) {
            buildMainMenu();
        }
    }

    /**
     * Only states 1, 2 and 3 trigger a refresh, and only while this very instance is the current
     * screen and not exiting.
     */
    public void onStateChanged(int state) {
        if ((state == 1
                || state == 2
                || state == 3)
                && this.app.getCurrentScreen() == this && !this.exiting) {
            this.refreshStatus();
        }
    }

    /**
     * Entry index 16 exits the application at once. Any other index just dismisses.
     */
    public void onSoftKeyRight(int entryIndex) {
        if (entryIndex == 16) {
            Nimbuzz.exit();
            return;
        }
        this.app.dismiss();
    }

    public void onSoftKeyLeft(int id) {
        // Clearing dialogState first means a dismissed confirmation leaves nothing for
        // onKeyPressed to act on later.
        dialogState = -1;
        this.app.dismiss();
    }

    /**
     * Keeps the item for the later cases of executeCommand and mirrors it as the selection in the
     * engine view.
     */
    public void setPendingObject(Object pendingObject) {
        this.pendingObject = pendingObject;
        this.app.getEngineView().select(pendingObject);
    }

    /**
     * Maps the profile status to an overlay: 2 gives away and 4 gives dnd. Any other value,
     * including 0 for online, sets a null icon. statusChanged then notifies the app.
     */
    private void updatePresenceIcon() {
        Image icon = null;

        switch (app.getProfile().status) {
            case 2:
                icon = this.app.getImages().getImage("away");
                break;
            case 4:
                icon = this.app.getImages().getImage("dnd");
                break;
            default:
                break;
        }

        setStatusIcon(icon);
        this.app.statusChanged();
    }

    /**
     * Each time the screen appears, it subscribes to status changes, refreshes the counts only
     * when the screen is marked dirty, and rebuilds the main menu in either case.
     */
    public void onShow() {
        this.app.getConnection().addStatusListener(this);
        if (isDirty()) {
            this.refreshStatus();
        }
        buildMainMenu();
    }

    /**
     * Subscribes to status changes at construction. The list and menu are not built here but in
     * buildUi.
     */
    public MainMenuScreen() {
        this.app.getConnection().addStatusListener(this);
    }

    /**
     * Used to deselect the current account and contact.
     */
    public void clearSelection() {
        // pendingObject is left as it is. Only the two selection fields and the engine view's
        // selection are reset.
        selectedAccount = null;
        selectedContact = null;
        this.app.getEngineView().clearSelection();
    }

    public void refreshList() {
        // The items are rebuilt, sorted, then rebuilt again with the opposite flag, so the sort
        // sits between the two passes.
        contactList.rebuildItems(false);
        contactList.sort();
        contactList.rebuildItems(true);
    }

    public void refreshView() {
        contactList.refresh();
    }

    public void updateContactEntry(Contact entry) {
        // The entry is updated before the refresh, so the redraw shows its new state.
        contactList.updateContact(entry);
        contactList.refresh();
    }

    /**
     * Initializes the screen.
     */
    public void buildUi() {
        // The title and presence icon are set before the list exists. The list takes the content
        // width and height. accountList is stored before it is handed to the list, so
        // onTextEntered can insert into it later. The menu is built last.
        setTitle(this.app.getProfile().displayName);
        updatePresenceIcon();
        contactList = new ContactListView(contentWidth,
                super.contentHeight, 1, 1, font, this);
        setContent(contactList);
        accountList = this.app.getGroups();
        contactList.setGroups(accountList);

        buildMainMenu();
    }

    /**
     * Opens the first not yet handled received file.
     */
    private void openReceivedFile() {
        // The first unhandled received file entry, or the last one, is marked read, then
        // opened through a copy that carries its type, owner, state and id with the engine's
        // caption.
        AppController entry = findController(6);
        // With no controllers for engine 6, nothing opens. Otherwise the entry is marked read
        // before its copy is shown.
        if (entry != null) {
            EngineManager.markRead(6, entry.id, true);
            String caption = EngineManager.getCaption(6, entry.id);
            AppController copy = new AppController(entry.engineType, false, null,
                    entry.owner, caption);
            copy.state = entry.state;
            copy.id = entry.id;

            this.app.openControllerView(6, copy);
        }
    }

    /**
     * Returns the first not yet handled controller of an engine, or the last one.
     */
    private AppController findController(int engine) {
        // For example, handled flags [true, false, false] return the second entry. [true, true]
        // return the last one, because the loop ends with entry on it. A null or empty vector
        // returns null.
        Vector entries = EngineManager.getControllers(engine);
        if (entries != null
                && entries.size() > 0) {
            AppController entry = null;
            for (int i = 0; i < entries.size(); i++) {
                entry = (AppController) entries.elementAt(i);

                if (!entry.handled) {
                    break;
                }
            }
            return entry;
        }
        return null;
    }

    /**
     * Both lifecycle hooks are empty. Counts and the menu are refreshed in onShow.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Shows the same entries as the submenu of case 100, but as the screen's own menu with the
     * cmd10009 text as its header.
     */
    public void showSettingsMenu() {
        setMenu(Settings.withHeader(buildCentralMenu(), this, this, AppController.getString(cmd10009)));
    }

    public Object getPendingObject() {
        return pendingObject;
    }

    /**
     * Returns false for every action and command index.
     */
    public boolean onPointerAction(int action, int commandIndex) {
        return false;
    }

}
