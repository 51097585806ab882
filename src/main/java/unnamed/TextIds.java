/*
 * Integer ids of dialog, form and command texts, numbered one by one from 30001 to 30065. They are
 * passed to the controller's text lookups, as SessionEngine does with NEW_FILE through
 * AppController.format. The range lies below the 31001 start of TextKeys, so an id from one class
 * never equals one from the other.
 */
package unnamed;

/**
 * Text ids of the dialogs, forms and common labels; each one has a line in /text.txt.
 */
public class TextIds
{
    /**
     * The list is in name order, apart from OFFLINE at the end.
     */
    public static final int ACCOUNT_IN_USE = 30001;
    public static final int ACCOUNT_IN_USE_HINT = 30002;
    public static final int ACTIVE = 30003;
    public static final int ADDING_SERVICE = 30004;
    public static final int ADD_SERVICE_TITLE = 30005;
    public static final int ALERT_TITLE = 30006;
    public static final int BACK = 30007;
    public static final int CALLING = 30008;
    public static final int CALL_TITLE = 30009;
    public static final int CHAT_TITLE = 30010;
    public static final int CHECKING_SERVICE = 30011;
    public static final int CLOSE = 30012;
    public static final int CLOSING_MESSAGE = 30013;
    public static final int CLOSING_TITLE = 30014;
    /**
     * The CMD_ and DIALOG_ ids each have their own OK, NO and YES, so changing the text behind one
     * set leaves the other set unchanged.
     */
    public static final int CMD_BACK = 30015;
    public static final int CMD_DONE = 30016;
    public static final int CMD_NEXT = 30017;
    public static final int CMD_NO = 30018;
    public static final int CMD_OK = 30019;
    public static final int CMD_YES = 30020;
    public static final int CONNECTION_LOST = 30021;
    public static final int CONNECTION_OK = 30022;
    public static final int CONTACT_TITLE = 30023;
    public static final int CONTACT_US_TEXT = 30024;
    public static final int DIALOG_CANCEL = 30025;
    public static final int DIALOG_NO = 30026;
    public static final int DIALOG_OK = 30027;
    public static final int DIALOG_YES = 30028;
    public static final int ENTER_CREDENTIALS = 30029;
    public static final int ERROR_GENERIC = 30030;
    public static final int ERROR_NOT_ACCEPTABLE = 30031;
    public static final int ERROR_TITLE = 30032;
    public static final int EXIT_TITLE = 30033;
    public static final int FIELD_REQUIRED = 30034;
    public static final int FILE_SAVED = 30035;
    public static final int FILE_SAVE_FAILED = 30036;
    public static final int GROUP_TITLE = 30037;
    public static final int INVALID_NICKNAME = 30038;
    public static final int MENU = 30039;
    public static final int MESSAGES_EMPTY = 30040;
    /**
     * Used as a format with the offered file's name; SessionEngine.getText then puts the session
     * caption and a colon in front of it.
     */
    public static final int NEW_FILE = 30041;
    public static final int NEW_MESSAGE = 30042;
    public static final int NICKNAME = 30043;
    public static final int NICKNAME_INFO = 30044;
    public static final int NICKNAME_TITLE = 30045;
    public static final int NOT_SUPPORTED = 30046;
    public static final int PASSWORD = 30047;
    public static final int PLEASE_WAIT = 30048;
    public static final int REDIRECT_TEXT = 30049;
    public static final int REMOVING_SERVICE = 30050;
    public static final int SAVING_NICKNAME = 30051;
    public static final int SELECT = 30052;
    public static final int SEND = 30053;
    public static final int SERVER_ERROR = 30054;
    public static final int SERVICES_TITLE = 30055;
    public static final int SERVICE_ADDED = 30056;
    public static final int SERVICE_ADD_FAILED = 30057;
    public static final int SERVICE_REMOVED = 30058;
    public static final int SERVICE_REMOVE_FAILED = 30059;
    public static final int SIGNING_IN = 30060;
    public static final int SIGN_IN_FAILED = 30061;
    public static final int UPLOADING = 30062;
    public static final int USERNAME = 30063;
    public static final int WRITE = 30064;
    /**
     * The highest id here, out of name order; a new id must differ from every value above, for
     * example 30066, or two texts would share one line.
     */
    public static final int OFFLINE = 30065;
}
