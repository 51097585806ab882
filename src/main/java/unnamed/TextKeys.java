/*
 * Integer ids of the settings page texts, numbered one by one from 31001 to 31045 and kept in name
 * order. They are looked up through the controller's text lookups, as PreviewLoader does with
 * CAMERA_ERROR. This range lies above every TextIds value (30001 to 30065), so an id from this
 * class never equals one from TextIds.
 */
package unnamed;

/**
 * Text ids of the settings pages; each one has a line in /text.txt.
 */
public class TextKeys
{
    public static final int ABOUT = 31001;
    public static final int APP_NAME = 31002;
    public static final int ATTACHMENT_LIMIT = 31003;
    /**
     * Shown by PreviewLoader in dialog 40 when taking the snapshot or building the image from it
     * throws.
     */
    public static final int CAMERA_ERROR = 31004;
    public static final int CAMERA_TITLE = 31005;
    public static final int CANCEL = 31006;
    public static final int CAPTURE_HINT = 31007;
    public static final int CAPTURE_NOTICE = 31008;
    public static final int CAPTURE_OPTION = 31009;
    public static final int CONNECTING = 31010;
    public static final int CONNECTION = 31011;
    public static final int CONNECTION_TITLE = 31012;
    public static final int CONNECTION_TYPE_LABEL = 31013;
    public static final int CONTACT_US = 31014;
    public static final int COPYRIGHT = 31015;
    public static final int DATA_RECEIVED = 31016;
    public static final int DATA_SENT = 31017;
    /**
     * The FIRST_ to FOURTH_ ids are numbered by name order, not by the place of their options on a
     * page.
     */
    public static final int FIRST_CONNECTION_OPTION = 31018;
    public static final int FIRST_GENERAL_OPTION = 31019;
    public static final int FIRST_NETWORK_CHOICE = 31020;
    /**
     * There is no FOURTH_CONNECTION_OPTION or FOURTH_NETWORK_CHOICE id; only the general options
     * go up to four.
     */
    public static final int FOURTH_GENERAL_OPTION = 31021;
    public static final int GENERAL_TITLE = 31022;
    public static final int GPRS_LABEL = 31023;
    public static final int LIMITS_LABEL = 31024;
    public static final int LIMITS_TITLE = 31025;
    public static final int NETWORK_TITLE = 31026;
    public static final int NO_CAMERA = 31027;
    public static final int OK = 31028;
    public static final int OTHER_LIMITS_LABEL = 31029;
    public static final int PLATFORM = 31030;
    public static final int RESET = 31031;
    public static final int RESET_QUESTION = 31032;
    public static final int SAVE = 31033;
    public static final int SECOND_CONNECTION_OPTION = 31034;
    public static final int SECOND_GENERAL_OPTION = 31035;
    public static final int SECOND_NETWORK_CHOICE = 31036;
    public static final int SYNC_CONTACTS_OPTION = 31037;
    /**
     * TEXT_LIMIT and ATTACHMENT_LIMIT share their names with the limit fields of the Settings
     * record; both fields default to 50 and 1000.
     */
    public static final int TEXT_LIMIT = 31038;
    public static final int THIRD_CONNECTION_OPTION = 31039;
    public static final int THIRD_GENERAL_OPTION = 31040;
    public static final int THIRD_NETWORK_CHOICE = 31041;
    public static final int USAGE_SINCE = 31042;
    public static final int USAGE_TITLE = 31043;
    public static final int VERSION = 31044;
    /**
     * The highest id here; a new id must differ from every value above, for example 31046, or two
     * texts would share one line.
     */
    public static final int WLAN_LABEL = 31045;
}
