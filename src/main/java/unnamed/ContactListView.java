/*
 * Draws and navigates a scrollable roster: a fixed messages entry in row 0, then each non-empty
 * contact group, then the contacts of every expanded group. setGroups must run first, because it
 * creates the rows vector and calls rebuildItems. rebuildItems flattens the groups into rows, lays
 * out labels lazily through formatGroupLabel and layoutResourceIcons, restores the selection and
 * adjusts scrollY. paintItems draws only the rows that overlap the viewport and picks service,
 * status and resource icons for each contact. handleKey moves the selection, scrolls, expands or
 * collapses groups and opens menus on the owning MainMenuScreen, and connection callbacks rebuild
 * the rows with a full relayout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ContactListView extends ImageItem implements ConnectionListener {
  /** Displayed rows: the messages entry, groups and the contacts of expanded groups. */
  private Vector rows;

  /** Contact groups. */
  private Vector groups;

  /** Selected item. */
  private int selectedIndex = 0;

  /** Selected object. */
  private Object selectedItem;

  /** Away status icon. */
  private Image awayIcon;

  /** Vertical offset of the row text. */
  private int textOffset;

  /** X position of contact names. */
  private int textX;

  /** List item height. */
  private int rowHeight;

  /** List font. */
  private Font font;

  /** Icons. */
  private Image unknownIcon;

  /**
   * Drawn for status 4, both as the contact overlay and as the overlay on a resource icon.
   */
  private Image dndIcon;

  /**
   * Must be present in the image store: its width and height set the row height, the text start
   * and the icon offsets in the constructor.
   */
  private Image nimbuzzOnlineIcon;

  /**
   * Service icons start as null and are loaded the first time a contact of that service is
   * painted, then kept for later paints.
   */
  private Image gtalkOnlineIcon;

  /**
   * Offline variants are built once from the matching online icon by
   * AppController.createOfflineImage, loading the online icon first if needed.
   */
  private Image gtalkOfflineIcon;

  private Image msnOnlineIcon;

  private Image msnOfflineIcon;

  private Image yahooOnlineIcon;

  private Image yahooOfflineIcon;

  private Image aimOnlineIcon;

  private Image aimOfflineIcon;

  private Image icqOnlineIcon;

  private Image icqOfflineIcon;

  private Image skypeOnlineIcon;

  private Image skypeOfflineIcon;

  private Image xmppOnlineIcon;

  private Image xmppOfflineIcon;

  private Image hyvesOnlineIcon;

  private Image hyvesOfflineIcon;

  /**
   * Used for disabled off-line icon rendering.
   */
  private Image nimbuzzOfflineIcon;

  /**
   * Must be present in the image store, since its width sets groupIconSpace.
   */
  private Image groupCollapsedIcon;

  private Image groupExpandedIcon;

  /** Height of the viewport. */
  private int viewportHeight;

  private Image resourcePcIcon;

  private Image resourceMobileIcon;

  private Image resourceWebIcon;

  private Image messagesIcon;

  private Image newMessageIcon;

  /**
   * Static, so every instance shares one value, and each constructor call overwrites it from its
   * own nimbuzz icon width.
   */
  private static int iconGap;

  /**
   * Shift of the away or dnd overlay so that it sits at the right edge of a service icon, centred
   * vertically on it.
   */
  private int statusIconOffsetX;
  private int statusIconOffsetY;

  /**
   * Group count at the last rebuildItems that found a non-empty group list; updateContact relabels
   * only this many groups.
   */
  private int groupCount;

  /**
   * Horizontal space kept for the group and messages icons: the collapsed icon width plus 4
   * pixels.
   */
  private int groupIconSpace;

  private Settings settings = App.getSettings();

  /**
   * Row height comes from the nimbuzz icon plus 4, raised to the font height plus 4 if the font is
   * taller. Example: a 16x16 icon, an 8x8 away icon and a 13-pixel font give iconGap 4, rowHeight
   * 20, textX 24, statusIconOffsetX 8 and statusIconOffsetY 4. The viewport height is kept apart
   * from the content height, which grows with the rows.
   */
  public ContactListView(int width, int height, int x, int y, Font font,
      BaseCanvas canvas) {
    super(0, 20, 0, 0, 0, 0, canvas);
    super.width = width;
    super.maxWidth = super.width;
    updateBounds();
    this.viewportHeight = height;
	super.posX = x;
	super.posY = y;
    // A null font falls back to the application default, so every later measurement has a font to
    // use.
    if (font == null) {
      this.font = AppController.defaultFont;
    } else {
      this.font = font;
    }

    textOffset = AppController.getTextOffset(this.font);

    awayIcon = App.getImageStore().getImage("away");
    dndIcon = App.getImageStore().getImage("dnd");
    unknownIcon = App.getImageStore().getImage("unknown");
    nimbuzzOnlineIcon = App.getImageStore().getImage("nimbuzzonline");
    // Built once from the online icon, and used for offline contacts of any service not matched by
    // name.
    this.nimbuzzOfflineIcon = AppController.createOfflineImage(nimbuzzOnlineIcon);
    resourceMobileIcon = App.getImageStore().getImage("resourcemobile");
    resourcePcIcon = App.getImageStore().getImage("resourcepc");
    resourceWebIcon = App.getImageStore().getImage("resourceweb");
    messagesIcon = App.getImageStore().getImage("messages");
    newMessageIcon = App.getImageStore().getImage("new");
    groupCollapsedIcon = App.getImageStore().getImage("groupcollapsed");
    groupExpandedIcon = App.getImageStore().getImage("groupexpanded");

    iconGap = nimbuzzOnlineIcon.getWidth() / 4;
    rowHeight = nimbuzzOnlineIcon.getHeight() + 4;
    groupIconSpace = groupCollapsedIcon.getWidth() + 4;
    textX = nimbuzzOnlineIcon.getWidth() + 4 + iconGap;
    statusIconOffsetX = nimbuzzOnlineIcon.getWidth() - awayIcon.getWidth();
    statusIconOffsetY = nimbuzzOnlineIcon.getHeight() / 2
        - awayIcon.getHeight() / 2;
    if (rowHeight < this.font.getHeight() + 4) {
      rowHeight = this.font.getHeight() + 4;
    }
  }

  /**
   * Shows the menu for the row at selectedIndex, not for the argument. It records the group as the
   * screen's pending object and clears the screen selection before showing the menu. The flag
   * passed on is true when the group is the last element of the application's group list.
   */
  private void openGroupMenu(ContactGroup group) {
    ContactGroup selectedGroup = (ContactGroup) rows.elementAt(selectedIndex);
    ((MainMenuScreen) canvas).setPendingObject(selectedGroup);
    ((MainMenuScreen) canvas).clearSelection();
    Vector allGroups = App.getContactGroups();
    ((MainMenuScreen) canvas)
        .showGroupMenu(selectedGroup, allGroups.indexOf(selectedGroup) == allGroups.size() - 1);
  }

  /**
   * Maps contact status 2 or 3 to the away overlay and 4 to the dnd overlay. Any other status
   * returns null, and callers then draw no overlay.
   */
  private Image getStatusIcon(Contact contact) {
    switch (contact.getStatus()) {
    case 2:
    case 3:
      return awayIcon;
      
    case 4:
      return dndIcon;

    default:
      return null;
    }
  }

  /**
   * Returns the first resource whose flags equal 2 and that has either PC feature. If none
   * matches, it falls back to the first resource, but only for a nimbuzz contact with serviceType
   * 2 and neither mobile nor web features. It returns null when the contact has no resources or an
   * empty list.
   */
  private PathNavigator findPrimaryResource(Contact contact) {
    PathNavigator primary = null;
    Vector resources = contact.getResources();
    if (resources != null) {
      int count = resources.size();
      if (count > 0) {
        for (int i = 0; i < count; i++) {
          PathNavigator resource = (PathNavigator) resources.elementAt(i);
          if (resource.flags == 2
              && (resource.hasFeature(AppController.PC_FEATURE) || resource
                  .hasFeature(AppController.PC_FEATURE_2))) {
            primary = resource;
            break;
          }
        }

        // if no primary resource was found, fall back to the first resource
        if (primary == null && !hasMobileFeature(contact) && !hasWebFeature(contact)
            && contact.serviceType == 2
            && contact.service.equals("nimbuzz")) {
          primary = (PathNavigator) resources.elementAt(0);
        }
      }
    }

    return primary;
  }

  /**
   * Places the resource icons from the right edge leftwards (PC, then mobile, then web) and
   * truncates the name to the space left of the leftmost icon. Example: width 240 and PC, mobile
   * and web icons 12, 10 and 14 wide give pcIconX 226, mobileIconX 216 and webIconX 202, so the
   * name gets 202 - textX pixels.
   */
  private void layoutResourceIcons(Contact contact) {
    PathNavigator info = contact.getDisplayInfo();

    // The flags are cleared first so that a resource that has gone away since the last layout
    // loses its icon; paintItems reads bit 1 for PC, 2 for mobile and 4 for web.
    info.flags = 0;
    boolean hasPc = false;

    // Contacts with status 5 or 0 never get a PC icon. hasMobileFeature and hasWebFeature apply the
    // same rule to the other two icons.
    if (contact.getStatus() != 5
        && contact.getStatus() != 0) {
      PathNavigator primary = findPrimaryResource(contact);
      if (primary != null) {
        hasPc = true;
      }
    }

    boolean hasMobile = hasMobileFeature(contact);
    boolean hasWeb = hasWebFeature(contact);

    // With no resource icons, the name may run up to 2 pixels from the right edge.
    int textRight = super.width - 2;

    if (hasPc) {
      info.flags |= 1;
      info.pcIconX = super.width - 2
          - resourcePcIcon.getWidth();
      textRight = info.pcIconX;
    }

    if (hasMobile) {
      info.flags |= 2;
      if (hasPc) {
        info.mobileIconX = super.width - 2
            - resourcePcIcon.getWidth() - resourceMobileIcon.getWidth();
      } else {
        info.mobileIconX = super.width - 2
            - resourceMobileIcon.getWidth();
      }
      textRight = info.mobileIconX;
    }

    if (hasWeb) {
      info.flags |= 4;
      if (!hasPc && !hasMobile) {
        info.webIconX = super.width - 2
            - resourceWebIcon.getWidth();
      } else if (hasPc && hasMobile) {
        info.webIconX = super.width - 2
            - resourcePcIcon.getWidth() - resourceMobileIcon.getWidth()
            - resourceWebIcon.getWidth();
      } else {
        info.webIconX = super.width - 2
            - resourcePcIcon.getWidth() - resourceWebIcon.getWidth();
      }
      textRight = info.webIconX;
    }

    info.label = AppController.truncate(
        font, textRight - textX, contact.name);
  }

  /**
   * Builds the group title as the truncated name followed by an online/total suffix, for example "
   * (3/10)" for 3 of 10 contacts online. The suffix width is taken off the available space first,
   * so only the name is ever shortened. The group must already have display info, which callers
   * create.
   */
  private void formatGroupLabel(ContactGroup group) {
    StringBuffer counts = new StringBuffer();
    counts.append(" (");
    counts.append(group.getOnlineCount());
    counts.append("/");
    counts.append(group.getContactCount());
    counts.append(")");
    String suffix = counts.toString();
    int suffixWidth = font.stringWidth(suffix);
    String label = AppController.truncate(font,
        super.width - left - groupIconSpace - suffixWidth,
        group.name);
    label = label + suffix;
    group.getDisplayInfo().title = label;
  }

  /**
   * Must be called with a non-null vector before painting, key handling or updateContact. Those
   * methods lock on rows and groups, and locking on null throws.
   */
  public void setGroups(Vector groups) {
    // A fresh rows vector replaces the old one, so any thread still locked on the old vector no
    // longer shares a monitor with the new rows.
    this.groups = groups;
    rows = new Vector();
    // rebuildItems always adds the messages row, so rows holds at least one element after this
    // call.
    rebuildItems(false);
    if (rows.size() > 0) {
      selectedIndex = 0;
      selectedItem = rows.elementAt(0);
    }
    // Set here as well because rebuildItems updates contentHeight only when the group list is
    // non-empty.
    super.contentHeight = rows.size() * rowHeight;
  }

  /**
   * Lays out the given contact again and refreshes the labels of all groups.
   *
   * @param contact The changed contact.
   */
  public void updateContact(Contact contact) {
    // Display info is created lazily, so a contact first seen here gets it before layout writes
    // its flags and label.
    if (contact.getDisplayInfo() == null) {
      contact.createDisplayInfo();
    }
    // Runs without the rows lock, so a paint can read the contact's label and icon positions while
    // they are being rewritten.
    layoutResourceIcons(contact);
    synchronized (groups) {
      // groupCount is the number of groups at the last rebuild. Groups added after it are not
      // relabelled here.
      for (int i = 0; i < groupCount; i++) {
        // Every group is relabelled because a single status change can alter the online count of
        // any group that holds this contact.
        ContactGroup group = (ContactGroup) groups.elementAt(i);
        if (group.getDisplayInfo() == null) {
          group.createDisplayInfo();
        }
        formatGroupLabel(group);
      }
    }
  }
  
  /**
   * Return whether the menu has an highlighted item.
   * 
   * @return True if there is a highlighted item.
   */
  public boolean isHighlightEnabled() {
    // Always false for this view, although paintItems draws its own selection bar for the row at
    // selectedIndex.
    return false;
  }

  /**
   * Renders the menu items.
   *
   * @param g The <code>Graphics</code> context.
   */
  public void paintItems(Graphics g) {
    synchronized (rows) {
      if (rows == null
          || rows.size() <= 0) {
        return;
      }

      // y is the screen position of row 0; scrollY is zero or negative, so scrolling down moves
      // every row up by the same amount.
      int y = super.top + super.scrollY + super.posY;
      for (int i = 0; i < rows.size(); i++) {
        // Only rows that overlap the band from top to top plus viewportHeight are drawn, but y
        // still advances for every row so that later rows keep their positions.
        if (y + rowHeight > super.top
            && y < super.top + viewportHeight) {
          // The selected row gets a selection bar and white text; every other row is drawn in
          // black.
          if (i == selectedIndex) {
            AppController.drawSelection(g, left + 1, y,
                super.width - 2, rowHeight - 2);
            g.setColor(0xFFFFFF);
          } else {
            g.setColor(0x00000000);
          }
          int textLeft = left + groupIconSpace;
          // textY centres the font vertically in the row and moves to the baseline by textOffset,
          // which suits BASELINE anchoring.
          int textY = y + textOffset
              + (rowHeight - font.getHeight()) / 2;
          Object element = rows.elementAt(i);
          // Row 0 is always the messages entry. Its text comes from the localized title and the
          // live unread count, never from the string stored in the row. Example: 3 unread messages
          // give the title followed by " (3)".
          if (i == 0) {
            String countText = "";
            if (AppController.getUnreadMessageCount() > 0) {
              countText = countText + " ("
                  + AppController.getUnreadMessageCount() + ")";
            }
            g.drawImage(messagesIcon, left + 2, y
              + rowHeight / 2
              - 1, Graphics.LEFT | Graphics.VCENTER);
            g.setFont(font);
            g.drawString(
                AppController.getText(MainMenuScreen.MESSAGES_TITLE)
                + countText, textLeft, textY, Graphics.LEFT
                    | Graphics.BASELINE);

            if (AppController.getUnreadMessageCount() > 0) {
              // The new-message icon is drawn over the messages icon at the same left edge,
              // top-anchored and centred on the messages icon height.
              if (newMessageIcon != null) {
                g.drawImage(newMessageIcon, left + 2, y
                  + (rowHeight - messagesIcon.getHeight()) / 2,
                  Graphics.LEFT | Graphics.TOP);
              }
            }
          } else if (element instanceof ContactGroup) {
            ContactGroup cg = (ContactGroup) element;
            Image groupIcon = null;
            if (cg instanceof ContactGroup) {
              if (!cg.expanded) {
                groupIcon = groupCollapsedIcon;
              } else {
                groupIcon = groupExpandedIcon;
              }
            }
            if (groupIcon != null) {
              g.drawImage(groupIcon, left + 2, y
                + rowHeight / 2
                - 1, Graphics.LEFT | Graphics.VCENTER);
            }
            g.setFont(font);
            // The title set by formatGroupLabel is drawn, so the group must have display info,
            // which rebuildItems creates before adding the group.
            g.drawString(
                cg.getDisplayInfo().title, textLeft, textY, Graphics.LEFT
                    | Graphics.BASELINE);
          } else if (element instanceof Contact) {
            Contact contact = (Contact) element;
            if (contact != null) {

              int iconX = left + 2
                  + iconGap;

              Image serviceIcon = null;
              // Statuses 1 to 4 use a service's online icon; any other status, including 0 and 5,
              // uses the offline icon. A service name that matches none of the listed names falls
              // back to the nimbuzz icons.
              switch (contact.getStatus()) {
              case 1:
              case 2:
              case 3:
              case 4:
                if (contact.service.equals("gtalk")) {
                  if (gtalkOnlineIcon == null) {
                    gtalkOnlineIcon = App.getImageStore().getImage("gtalkonline");
                  }
                  serviceIcon = gtalkOnlineIcon;
                } else if (contact.service
                    .equals("msn")) {
                  if (msnOnlineIcon == null) {
                    msnOnlineIcon = App.getImageStore().getImage("msnonline");
                  }
                  serviceIcon = msnOnlineIcon;
                } else if (contact.service.equals("yahoo")) {
                  if (yahooOnlineIcon == null) {
                    yahooOnlineIcon = App.getImageStore().getImage("yahooonline");
                  }
                  serviceIcon = yahooOnlineIcon;
                } else if (contact.service
                    .equals("aim")) {
                  if (aimOnlineIcon == null) {
                    aimOnlineIcon = App.getImageStore().getImage("aimonline");
                  }
                  serviceIcon = aimOnlineIcon;
                } else if (contact.service
                    .equals("icq")) {
                  if (icqOnlineIcon == null) {
                    icqOnlineIcon = App.getImageStore().getImage("icqonline");
                  }
                  serviceIcon = icqOnlineIcon;
                } else if (contact.service
                    .equals("skype")) {
                  if (skypeOnlineIcon == null) {
                    skypeOnlineIcon = App.getImageStore().getImage("skypeonline");
                  }
                  serviceIcon = skypeOnlineIcon;
                } else if (contact.service
                    .equals("xmpp")) {
                  if (xmppOnlineIcon == null) {
                    xmppOnlineIcon = App.getImageStore().getImage("xmpponline");
                  }
                  serviceIcon = xmppOnlineIcon;
                } else if (contact.service
                    .equals("hyves")) {
                  if (hyvesOnlineIcon == null) {
                    hyvesOnlineIcon = App.getImageStore().getImage("hyvesonline");
                  }
                  serviceIcon = hyvesOnlineIcon;
                } else {
                  serviceIcon = nimbuzzOnlineIcon;
                }
                break;
              default:
                if (contact.service.equals("gtalk")) {
                  if (gtalkOfflineIcon == null) {
                    if (gtalkOnlineIcon == null) {
                      gtalkOnlineIcon = App.getImageStore().getImage("gtalkonline");
                    }
                    gtalkOfflineIcon = AppController
                        .createOfflineImage(gtalkOnlineIcon);
                  }
                  serviceIcon = gtalkOfflineIcon;
                } else if (contact.service
                    .equals("msn")) {
                  if (msnOfflineIcon == null) {
                    if (msnOnlineIcon == null) {
                      msnOnlineIcon = App.getImageStore().getImage("msnonline");
                    }
                    msnOfflineIcon = AppController.createOfflineImage(msnOnlineIcon);
                  }
                  serviceIcon = msnOfflineIcon;
                } else if (contact.service
                    .equals("yahoo")) {
                  if (yahooOfflineIcon == null) {
                    if (yahooOnlineIcon == null) {
                      yahooOnlineIcon = App.getImageStore()
                          .getImage("yahooonline");
                    }
                    yahooOfflineIcon = AppController
                        .createOfflineImage(yahooOnlineIcon);
                  }
                  serviceIcon = yahooOfflineIcon;
                } else if (contact.service
                    .equals("aim")) {
                  if (aimOfflineIcon == null) {
                    if (aimOnlineIcon == null) {
                      aimOnlineIcon = App.getImageStore().getImage("aimonline");
                    }
                    aimOfflineIcon = AppController.createOfflineImage(aimOnlineIcon);
                  }
                  serviceIcon = aimOfflineIcon;
                } else if (contact.service
                    .equals("icq")) {
                  if (icqOfflineIcon == null) {
                    if (icqOnlineIcon == null) {
                      icqOnlineIcon = App.getImageStore().getImage("icqonline");
                    }
                    icqOfflineIcon = AppController.createOfflineImage(icqOnlineIcon);
                  }
                  serviceIcon = icqOfflineIcon;
                } else if (contact.service
                    .equals("skype")) {
                  if (skypeOfflineIcon == null) {
                    if (skypeOnlineIcon == null) {
                      skypeOnlineIcon = App.getImageStore().getImage("skypeonline");
                    }
                    skypeOfflineIcon = AppController
                        .createOfflineImage(skypeOnlineIcon);
                  }
                  serviceIcon = skypeOfflineIcon;
                } else if (contact.service
                    .equals("xmpp")
                    ) {
                  if (xmppOfflineIcon == null) {
                    if (xmppOnlineIcon == null) {
                      xmppOnlineIcon = App.getImageStore().getImage("xmpponline");
                    }
                    xmppOfflineIcon = AppController
                        .createOfflineImage(xmppOnlineIcon);
                  }
                  serviceIcon = xmppOfflineIcon;
                } else if (contact.service
                    .equals("hyves")
                    ) {
                  if (hyvesOfflineIcon == null) {
                    if (hyvesOnlineIcon == null) {
                      hyvesOnlineIcon = App.getImageStore().getImage("hyvesonline");
                    }
                    hyvesOfflineIcon = AppController
                        .createOfflineImage(hyvesOnlineIcon);
                  }
                  serviceIcon = hyvesOfflineIcon;
                } else {
                  serviceIcon = nimbuzzOfflineIcon;
                }
                break;
              }

              // The away or dnd overlay is drawn at the icon's right edge; for status 0 the
              // unknown icon is drawn over the service icon instead, 1 pixel lower.
              Image statusIcon = getStatusIcon(contact);
              Image unknownStatusIcon = null;

              if (contact.getStatus() == 0) {
                unknownStatusIcon = unknownIcon;
              }

              if (serviceIcon != null) {
                g.drawImage(serviceIcon, iconX, y
                  + rowHeight / 2 - 1,
                  Graphics.LEFT | Graphics.VCENTER);
              }

              if (statusIcon != null) {
                g.drawImage(statusIcon, iconX + statusIconOffsetX, y
                    + rowHeight / 2 - 1 + statusIconOffsetY,
                    Graphics.LEFT | Graphics.VCENTER);
              } else {
                if (unknownStatusIcon != null) {
                  g.drawImage(unknownStatusIcon, iconX, y
                    + rowHeight / 2,
                    Graphics.LEFT | Graphics.VCENTER);
                }
              }

              // Icon positions and the truncated label come from the last layoutResourceIcons run,
              // so they reflect the width and resources at that time.
              PathNavigator info = contact.getDisplayInfo();

              boolean hasPc = ((info.flags & 1) == 1);
              boolean hasMobile = ((info.flags & 2) == 2);
              boolean hasWeb = ((info.flags & 4) == 4);

              if (hasPc && resourcePcIcon != null) {
                g.drawImage(resourcePcIcon, info.pcIconX, y
                  + rowHeight / 2 - 1,
                  Graphics.LEFT | Graphics.VCENTER);
                // The overlay on the PC icon comes from that resource's own status, not from the
                // contact's overall status.
                statusIcon = getResourceStatusIcon(contact, 1);
                if (statusIcon != null) {
                  g.drawImage(statusIcon, info.pcIconX + statusIconOffsetX, y
                    + rowHeight / 2 - 1 + statusIconOffsetY,
                    Graphics.LEFT | Graphics.VCENTER);
                }
              }

              if (hasMobile && resourceMobileIcon != null) {
                g.drawImage(resourceMobileIcon, info.mobileIconX, y
                  + rowHeight / 2 - 1,
                  Graphics.LEFT | Graphics.VCENTER);
                statusIcon = getResourceStatusIcon(contact, 2);
                if (statusIcon != null) {
                  g.drawImage(statusIcon, info.mobileIconX + statusIconOffsetX, y
                    + rowHeight / 2 - 1 + statusIconOffsetY,
                    Graphics.LEFT | Graphics.VCENTER);
                }
              }

              if (hasWeb && resourceMobileIcon != null) {
                g.drawImage(resourceWebIcon, info.webIconX, y
                  + rowHeight / 2 - 1,
                  Graphics.LEFT | Graphics.VCENTER);
              }

              // The name starts at textX, which leaves room for the service icon and its gap.
              g.setFont(font);
              g.drawString(info.label, textX, textY, Graphics.LEFT | Graphics.BASELINE);
            }
          }
        }
        // Advanced for hidden rows too, so that y always equals the position of row i plus one
        // row.
        y += rowHeight;

      }
    }
  }

  /**
   * Chooses the overlay for a resource icon: kind 1 uses the resource from findPrimaryResource,
   * and kind 2 uses the first resource with flags 2 and a mobile feature. The resource's
   * mobileIconX value is read as a status code: 4 gives the dnd icon, and 2 or 3 give the away
   * icon. Any other kind finds no resource and returns null.
   */
  private Image getResourceStatusIcon(Contact contact, int kind) {
    Image icon = null;
    if (contact.getStatus() != 5
        && contact.getStatus() != 0) {
      PathNavigator resource = null;
      if (contact.getResources() != null) {
        switch (kind) {
        case 1:
          resource = findPrimaryResource(contact);
          break;
        case 2:
          Vector resources = contact.getResources();
          if (resources != null) {
            int count = resources.size();
            if (count > 0) {
              for (int i = 0; i < count; i++) {
                PathNavigator candidate = (PathNavigator) resources.elementAt(i);
                if (candidate.flags == 2
                    && (candidate.hasFeature(AppController.MOBILE_FEATURE) || candidate
                        .hasFeature(AppController.MOBILE_FEATURE_2))) {
                  resource = candidate;
                  break;
                }
              }
            }
          }
        }
        if (resource != null) {
          if (resource.mobileIconX == 4) {
            icon = dndIcon;
          } else if (resource.mobileIconX == 2
              || resource.mobileIconX == 3) {
            icon = awayIcon;
          }
        }
      } else {
        icon = getStatusIcon(contact);
      }
    }
    return icon;
  }

  /**
   * True when the contact has either web feature and its status is neither 5 nor 0.
   */
  private boolean hasWebFeature(Contact contact) {
    boolean result = false;
    if (contact.getStatus() != 5
        && contact.getStatus() != 0) {
      if (contact.hasFeature(AppController.WEB_FEATURE)
          || contact.hasFeature(AppController.WEB_FEATURE_2)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * True when the contact has either mobile feature and its status is neither 5 nor 0;
   * findPrimaryResource also uses it to refuse its fallback.
   */
  private boolean hasMobileFeature(Contact contact) {
    boolean result = false;
    if (contact.getStatus() != 5
        && contact.getStatus() != 0) {
      if (contact.hasFeature(AppController.MOBILE_FEATURE)
          || contact.hasFeature(AppController.MOBILE_FEATURE_2)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Follows the same sequence as openGroupMenu: it records the pending object, clears the screen
   * selection, then shows the menu.
   */
  private void openContactMenu(Contact contact) {
    ((MainMenuScreen) canvas).setPendingObject(contact);
    ((MainMenuScreen) canvas).clearSelection();
    ((MainMenuScreen) canvas).showContactMenu(contact);
  }

  /**
   * Handles event for the given input key.
   *
   * @param keyCode  The input key.
   * @param type Refer to Canvas key constants.
   * @return True if the key was handled.
   */
  public boolean handleKey(int keyCode, int type) {
    // Key handling holds the rows lock, so a rebuild from another thread cannot change the rows
    // while the selection moves.
    synchronized (rows) {
      if (rows == null || rows.size() <= 0) {
        return false;
      }
      // A local copy, so limiting the scroll step for the last partial row never changes the field
      // used for layout.
      int rowHeight = this.rowHeight;
      int nextIndex = 0;
      // Each branch also rejects the digit key that can produce the same game action, so only the
      // navigation keys move the selection.
      if (type == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
        // Down Arrow:
        nextIndex = selectedIndex + 1;
        if (nextIndex < rows.size()) {
          selectedIndex++;
          selectedItem = rows.elementAt(selectedIndex);

          if (!isRowVisible(nextIndex)) {
            // remaining is the content still hidden below the viewport. Example: contentHeight
            // 300, viewportHeight 200 and scrollY -90 give 10, so the list scrolls by 10 to -100
            // instead of a full row.
            int remaining = (super.contentHeight - (-super.scrollY + viewportHeight));
            if (rowHeight > remaining) {
              rowHeight = remaining;
            }
            super.scrollY -= rowHeight;
          }
        } else {
          // Moving down from the last row wraps to the first row and resets the scroll to the top.
          super.scrollY = 0;
          selectedIndex = 0;
          selectedItem = rows.elementAt(selectedIndex);
        }

        return true;

      } else if (type == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
        // Up Arrow:
        nextIndex = selectedIndex - 1;
        if (nextIndex >= 0) {
          selectedIndex--;
          selectedItem = rows.elementAt(selectedIndex);

          if (!isRowVisible(nextIndex)) {
            // remaining is how far the list is scrolled down. Example: scrollY -10 with 20-pixel
            // rows scrolls by only 10, back to 0.
            int remaining = -super.scrollY;
            if (rowHeight > remaining) {
              rowHeight = remaining;
            }
            super.scrollY += rowHeight;
          }
        } else {
          // Moving up from the first row wraps to the last row and scrolls to the bottom. Example:
          // 300 pixels of content in a 200-pixel viewport give scrollY -100; content that fits
          // gives 0 after the clamp.
          super.scrollY
            = viewportHeight - super.contentHeight;
          if (super.scrollY > 0) {
            super.scrollY = 0;
          }
          selectedIndex = rows.size() - 1;
          selectedItem = rows.elementAt(selectedIndex);
        }

        return true;


      } else if (type == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
        // Left Arrow: collapse the enclosing expanded group

        for (int i = selectedIndex; i >= 0; i--) {
          // Walks upward from the selection to the nearest expanded group, collapses it and
          // selects it. Because selectedItem still holds the old row, rebuildItems keeps index i,
          // which is now the group's row.
          Object row = rows.elementAt(i);
          if (row instanceof ContactGroup) {
            ContactGroup cg = (ContactGroup) row;
            if (cg.expanded) {
              cg.expanded = false;
              selectedIndex = i;
              // rebuildItems locks rows again; Java monitors are reentrant, so this thread does
              // not block on itself.
              rebuildItems(false);
              break;
            }
          }
        }

      } else if (type == Canvas.RIGHT
          && keyCode != Canvas.KEY_NUM6) {
        // Right Arrow:

        Object row = rows.elementAt(selectedIndex);

        // Right on row 0 opens the settings menu, on a contact opens its menu, and on a group
        // either expands it or opens its menu.
        if (selectedIndex != 0) {
          if (row instanceof Contact) {
            openContactMenu((Contact)row);
          } else {
            {

              row = rows.elementAt(selectedIndex);
              if (row != null && row instanceof ContactGroup) {
                ContactGroup cg = (ContactGroup) row;
                // Only a collapsed group with contacts expands; an expanded or empty group opens
                // its menu instead.
                if (cg.getContactCount() > 0
                    && !cg.expanded) {
                  // With the option to open one group at a time, every group is collapsed before
                  // this one expands.
                  if (settings.fourthGeneralOption) {
                    int size = groups.size();
                    for (int i = 0; i < size; i++) {
                      ((ContactGroup) groups.elementAt(i)).expanded = false;
                    }
                  }
                  // selectedItem is this group, so the rebuild finds it by indexOf and keeps it
                  // selected above its new contacts.
                  cg.expanded = true;
                  rebuildItems(false);
                } else {
                  openGroupMenu((ContactGroup) row);
                }
              }
            }
          }
        } else {
          ((MainMenuScreen) canvas).showSettingsMenu();
        }

        return true;

      } else if (type == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
        // Fire:

        if (selectedIndex != 0) {
          // Fire opens the same menus as Right, but never expands a group.
          Object row = rows.elementAt(selectedIndex);
          if (row instanceof ContactGroup) {
            openGroupMenu((ContactGroup) row);
          } else if (row instanceof Contact) {
              openContactMenu((Contact) row);
          }
        } else {
          ((MainMenuScreen) canvas).showSettingsMenu();
        }

        return true;
      }
    }
    // Reached by unhandled keys and by Left, whose branch has no return of its own.
    return false;
  }

  /**
   * Rebuilds the rows from the contact groups and restores the selection.
   *
   * @param relayoutAll true to lay out the labels of all rows again
   */
  public void rebuildItems(boolean relayoutAll) {
    // Rows are locked before groups, so callers must not hold the groups lock while calling
    // this.
    synchronized (rows) {
      synchronized (groups) {
        rows.removeAllElements();
        // A placeholder for row 0; paintItems draws the messages entry itself and ignores this
        // string's content.
        rows.addElement("Messages"+" (" + "3" + ")");

        if (groups != null && groups.size() > 0) {
          // groupCount is updated only when the group list is non-empty, so it keeps its old value
          // after a rebuild with no groups.
          groupCount = groups.size();
          for (int index = 0; index < groupCount; index++) {
            Object groupObj = groups.elementAt(index);

            if (groupObj instanceof ContactGroup) {
              ContactGroup cg = (ContactGroup) groupObj;

              // Groups without contacts get no row, and elements that are not ContactGroup
              // instances are skipped entirely.
              if (cg.getContactCount() > 0) {
                rows.addElement(cg);

                // Labels are laid out only for new display info unless relayoutAll is set. This
                // keeps rebuilds cheap, but a width or count change shows only after a full
                // relayout.
                boolean format = (cg.getDisplayInfo() == null);

                if (format) {
                  cg.createDisplayInfo();
                }

                if (format || relayoutAll) {
                  formatGroupLabel(cg);
                }
              }

              if (cg.expanded) {
                Vector groupContacts = cg.getContacts();
                int size = groupContacts.size();
                for (int i = 0; i < size; i++) {
                  Contact contact = (Contact) groupContacts.elementAt(i);
                  rows.addElement(contact);

                  boolean layout = (contact.getDisplayInfo() == null);
                  if (layout) {
                    contact.createDisplayInfo();
                  }

                  if (layout || relayoutAll) {
                    layoutResourceIcons(contact);
                  }
                }
              }
            }
          }

          // Update viewport size
          super.contentHeight = rows.size() * rowHeight;
        }
        if (rows.size() > 0) {
          // A contact or the messages row is kept by index, clamped to the last row. Example:
          // index 12 with 10 rows becomes 9. A group is kept by identity through indexOf, and row
          // 0 is selected if the group has disappeared.
          if (!(selectedItem instanceof ContactGroup)) {

            if (selectedIndex > 0) {
              if (selectedIndex > rows.size() - 1) {
                selectedIndex = rows.size() - 1;
              }
            }

            selectedItem = rows.elementAt(selectedIndex);

          } else {
            // try to retain selected item
            // if older selected object is not in list then
            // select first element in list

            selectedIndex = rows.indexOf(selectedItem);
            if (selectedIndex == -1) {
              selectedIndex = 0;
              selectedItem = rows.elementAt(0);
            }
          }

          // scroll the selected row into view
          if (!isRowVisible(selectedIndex)) {
            // selectY is the selected row's offset from the viewport top. If it is at or below the
            // top, the list scrolls so that the row's bottom meets the viewport bottom; otherwise
            // it scrolls down until the row's top is at the viewport top.
            int selectY = super.top + super.scrollY
                + (selectedIndex * rowHeight);
            if (selectY >= 0) {
              super.scrollY -= selectY + rowHeight - viewportHeight;
            } else {
              super.scrollY += (-selectY) + super.top;
            }
          }
          // keep the last row at the bottom of the viewport
          if (!isRowVisible(0)
              && isRowVisible(rows.size() - 1)) {
            // This sets scrollY to viewportHeight - contentHeight, so no empty space remains below
            // the last row. Example: 12 rows of 20 in a 200-pixel viewport give -40. The value is
            // clamped to 0 when all content fits in the viewport.
            int lastRowY = (super.top + super.scrollY
                + (rows.size() - 1) * rowHeight);
            // The existing row positions are re-based so that the last row ends exactly at the
            // viewport bottom.
            super.scrollY = (super.top + viewportHeight
                - lastRowY - rowHeight + super.scrollY);
            if (super.scrollY > 0) {
              super.scrollY = 0;
            }
          } else if (isRowVisible(0)) {
            // When row 0 is fully visible, scrollY is reset to 0 so that no gap remains above the
            // first row.
            super.scrollY = 0;
          }

        }
      }
    }

    // Called outside both locks, so a repaint can take the rows lock right away.
    invalidate();
  }

  /**
   * The visible height given to the constructor; contentHeight can be larger, and the difference
   * is the scroll range.
   */
  public int getViewportHeight() {
    return viewportHeight;
  }

  /**
   * Rebuilds without forcing a relayout, so only new groups and contacts get labels.
   */
  public void refresh() {
    rebuildItems(false);
  }

  /** A roster change from the connection: the rows and their labels are laid out again. */
  public void onCallback(Event event, int kind) {
    // The event and kind are not read; every callback forces a full relayout because any name,
    // status or count may have changed.
    rebuildItems(true);
  }

  /**
   * Includes the messages row, and needs setGroups to have created the rows vector.
   */
  public int getItemCount() {
    return rows.size();
  }

  /** Puts the contacts of each group in the group's sort order again. */
  public void sort() {
    // Rows keep their previous order until the next rebuildItems, because they hold the contacts
    // in the order they were added.
    for (int i = 0; i < groups.size(); i++) {
      ((ContactGroup) groups.elementAt(i)).sort();
    }
  }

  /**
   * True only when the whole row lies within the viewport height after scrolling. Example: with
   * scrollY -40, 20-pixel rows and a 200-pixel viewport, rows 2 to 11 are visible, while row 1, at
   * -20, is not.
   */
  private boolean isRowVisible(int index) {
    if (super.scrollY + index
        * rowHeight >= 0
        && super.scrollY + index
            * rowHeight + rowHeight <= viewportHeight) {
      return true;
    }
    return false;

  }

  /**
   * Holds the messages placeholder string when row 0 is selected, and null until setGroups has
   * selected a row.
   */
  public Object getSelectedItem() {
    return selectedItem;
  }

}
