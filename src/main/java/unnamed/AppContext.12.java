package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

// This file holds one part of the AppContext class: tab bar painting, soft-key and
// bottom-bar handling, menu placement and display, and key dispatch. Members declared
// in other parts that this code uses:
//   private void layoutOverlay(boolean interactive)
//   private static void addMenuItems(Menu menu, int[] items)
//   public final BrowserTab getCurrentTab()
//   public final void refreshLayout()
//   public final void updateButtonStates()
//   private void setLayoutState(int state)
//   public final int scrollLeft()
//   public final int scrollRight()
//   public final void sendKey(byte key)
public final class AppContext extends BaseScreen2 implements CommandListener, Callback
{
  public static int unsetValue = -99999;
  public static byte layoutMode = 0;
  public static byte cursorHidden = 0;
  public static byte viewMode = 0;
  public static int backgroundColor = 16777215;
  public Vector pendingItems = new Vector(4);
  private Menu activeCanvas = null;
  public Menu contextMenu = null;
  public Vector itemList = null;
  public int scrollOffset = 0;
  private static boolean busy = false;
  private Page currentEntry = null;
  private static Object savedState = null;
  public static boolean pendingMenuBuild;
  public static String buildType = "release";
  public static String channel2 = null;
  public int selectedIndex = -1;
  public byte mode = 0;
  public Display display = null;
  public BrowserTab currentView = null;
  public byte focusIndex = -1;
  public static byte activeKind = -1;
  public Stack pageStack = new Stack();
  public KeyMappingScreen dialogManager = null;
  public Menu overlayMenu = null;
  public static String lastUrl = "";
  public Hashtable attributeMap = null;
  public static boolean busy2 = false;
  public byte barLayout = 2;
  private boolean hasTitle = false;
  private short availableWidth;
  public short contentHeight;
  private int activeRow = 0;
  private int lastRowHeight = 0;
  public Bar keyHandler;
  private byte savedViewState = 2;
  public Bar bottomBar;
  private short bottomInset;
  private boolean dirty;
  public SoftKey exitLabel;
  public SoftKey backCommand8;
  public Command exitCommand;
  public SoftKey bottomButton;
  public SoftKey aboutPanel;
  public SoftKey homeItem;
  public SoftKey bookmarkLabel;
  public SoftKey bookmarkItem;
  public SoftKey backLabel;
  public SoftKey downButton;
  public SoftKey pasteItem;
  private Command backCommand7;
  private Command homeCommand;
  public Command confirmCommand;
  private Command cancelCommand;
  private Command clearAllCommand;
  public SoftKey helpCommand;
  private Menu currentMenu;
  private static int menuWidth;

  private void paintItems(ActionItem paramActionItem)
  {
    if ((barLayout == 0) || (barLayout == 1)) {
      short s3;

      int itemCount = pendingItems.size();
      s3 = contentHeight;
      short barWidth = availableWidth;
      int tileWidth;
      int colWidth; 

      if (itemCount == 2)
      {
        tileWidth = barWidth - 4;
        colWidth  = 2;
      }
      else
      {
        tileWidth = 3 * (barWidth - 4);
        colWidth  = itemCount * 3 + 3;
      }

      // The focused tab gets the leftover width and the others share the rest. For three tabs on a
      // 240-wide bar, 3*236/12 = 59 each for the unfocused tabs and 236 - 59*2 = 118 for the
      // focused one, so the widths add up to 236. With two tabs both get 118. The divisor 3n+3 is
      // never zero, so an empty list only skips the loop.
      tileWidth /= colWidth;
      colWidth = barWidth - 4 - tileWidth * (itemCount - 1);
      lastRowHeight = colWidth;
      //起始位置
      int startX = 2;
      String tileIndex = null;

      paramActionItem.begin();
      paramActionItem.reset();
      paramActionItem.fillRect(0, 0, barWidth, s3);
      paramActionItem.setOrigin(0, 0);
      paramActionItem.setStyle(11);
      paramActionItem.drawRect(0, 0, barWidth, s3);
      String label = null;
      for(int i=0;i<itemCount;i++)
      {
        int isFocused = (i == focusIndex) ? 1 : 0;
        int tileWidth2 = isFocused != 0 ? colWidth : tileWidth;
        BrowserTab tab = (BrowserTab)pendingItems.elementAt(i);
        if (barLayout == 0) {
          label = tab.getLabel();
          // When the tile cannot fit the font size, the ellipsis and 4 pixels, the 1-based tab
          // number is shown instead of the label. In layout 1 no text is chosen, so tileIndex
          // stays null.
          if (tileWidth2 <= Sleeper.fontSize(activeKind) + Sleeper.textWidth(activeKind, "...") + 4)
            tileIndex = String.valueOf(i + 1);
          else if (Sleeper.needsIcon(label))
            tileIndex = Strings.get(153);
          else {
            tileIndex = label;
          }
        }
        int isBusy = (((BrowserTab)pendingItems.elementAt(i)).isBusy()) ? 1 : 0;

        if (itemCount > 1)
        {
          if (isFocused != 0)
          {
            // Records the x of the focused tab. The tab bar is painted left to right, so this
            // holds once the loop reaches that tab.
            activeRow = startX;
            if (!hasTitle)
              paintItem(paramActionItem, startX, tileIndex, colWidth, s3, 93);
            else
              paintItem(paramActionItem, startX, tileIndex, colWidth, s3, 79);
          }
          else if (isBusy != 0) {
            // The last argument is an index into Settings.icons. paintItem also draws the entries
            // 10 and 11 above it, so each of these codes needs two icons after it.
            paintItem(paramActionItem, startX, tileIndex, tileWidth, s3, 119);
          } else {
            paintItem(paramActionItem, startX, tileIndex, tileWidth, s3, 107);
          }

        }
        else
        {
          BrowserTab.drawLabel(paramActionItem, barWidth, s3, tileIndex);
        }
        // Advances by the width this tab was drawn with, so tabs after the focused one shift right
        // by its wider tile.
        startX += tileWidth2;//按钮宽度
      }

      paramActionItem.drawIcon(Settings.icons[0]);

      paramActionItem.drawLine(0, s3, barWidth, s3);
      paramActionItem.setOrigin(0, 0);
      paramActionItem.flush();
      paramActionItem.end();

      AppContext canvas = WebClient.canvas;
      tileBackground(paramActionItem, 0, 0, barWidth, s3);
    }
  }

  private static void paintItem(ActionItem paramActionItem, int paramInt1, String paramString, int paramInt2, int paramInt3, int paramInt4)
  {
    paramActionItem.begin();
    paramActionItem.reset();
    paramActionItem.fillRect(paramInt1, 2, paramInt2, paramInt3);
    paramActionItem.drawIcon(Settings.icons[(paramInt4 + 10)]);
    paramActionItem.fillRoundRect(paramInt1, 2, paramInt2 - 1, paramInt3 - 1, 0);
    paramActionItem.tileImage(Settings.icons, paramInt1 + 1, 3, paramInt2 - 3, paramInt3 - 3, paramInt4, 8);
    paramActionItem.drawIcon(Settings.icons[(paramInt4 + 11)]);
    paramActionItem.setFont(Sleeper.getFont(activeKind));
    paramActionItem.drawText(paramString, paramInt1 + 1, 2, paramInt2 - 2, paramInt3, 2, 2, "...", false, 1);
    paramActionItem.flush();
    paramActionItem.begin();
  }

  private void handleKey(int paramInt1, int paramInt2, int[] paramArrayOfInt)
  {
    if (keyHandler.mode == 0)
    {
      // Key -2003 with no sub-state in mode 0 builds the default menu instead of the page menu.
      // Flag 4 is cleared so the key goes no further.
      if ((paramInt1 == -2003) && (keyHandler.subState == 0)) {
        pendingMenuBuild = true;
        showCurrentMenu(50, keyHandler.getMode() + keyHandler.getHeight(), true);
        postEvent(128);
        paramArrayOfInt[0] = Sleeper.clearFlag(paramArrayOfInt[0], 4);
        return;
      }if (keyHandler.handleKey(paramInt1, paramInt2, paramArrayOfInt)) {
        postEvent(4);
      }
      // Scrolls left only while the cursor is shown, the current tab is idle and flag 2 is set.
      if (paramInt1 == 6)
        if ((cursorHidden == 0) && (!getCurrentTab().isBusy()) && (Sleeper.hasFlag(paramArrayOfInt[0], 2)))
          scrollLeft();
    }
    else {
      if (Sleeper.hasFlag(paramArrayOfInt[0], 4))
      {
        if (paramInt1 == 1)
          scrollRight();
      }
      else if (keyHandler.mode != 2) {
        paramArrayOfInt[0] = Sleeper.clearFlag(paramArrayOfInt[0], 1);
        return;
      }return;
    }
  }

  public final void setViewState(int paramInt)
  {
    // The value 3 means "restore the saved mode". Any other value first saves the current mode, so
    // two calls with 3 in a row restore the same value.
    if (paramInt == 3)
      paramInt = savedViewState;
    else {
      savedViewState = (byte)keyHandler.mode;
    }
    // Repaints only when setMode reports a change.
    if (keyHandler.setMode(paramInt)) {
      postEvent(112);
      dirty = true;
    }
  }

  public final int getContentHeight()
  {
    int i = 0;
    if ((barLayout == 0) || (barLayout == 1)) {
      i += contentHeight;
    }
    // The key bar adds height only in mode 0. The tab bar adds height only in layouts 0 and 1.
    if (keyHandler.mode == 0) {
      i += keyHandler.getHeight();
    }
    return i;
  }

  private void updateSoftKeys2()
  {
    AppContext localAppContext = this;

    if ((layoutMode == 0) || (layoutMode == 4) || ((layoutMode == 1) && (BrowserState.isReady())))
    {
      localAppContext.bottomBar.setMode(0);
    }
    else localAppContext.bottomBar.setMode(2);

    localAppContext = this;
    // Bar height is the font height plus 6, plus 11 more on compact devices. For example, a
    // 14-pixel font gives 20, or 31 on a compact device.
    int i = Sleeper.getFontHeight(activeKind) + 6;
    if (Platform.isCompact()) i += 11;
    localAppContext.bottomBar.setHeight(i);
    localAppContext.bottomBar.setWidth(WebClient.canvas.getWidth());
  }

  private void buildCommandBar()
  {
    bottomBar = new Bar(this, 0, 3);

    bottomBar.addCommand(homeItem);

    bottomBar.addEntry(1, null, -1);

    bottomBar.addCommand(bottomButton);
  }

  private void buildTabBar()
  {
    bottomBar = new Bar(this, 3, 5);

    bottomBar.addEntry(78, null, 12);
    bottomBar.addEntry(79, null, 11);
    bottomBar.addEntry(87, null, 104);
    bottomBar.addEntry(81, null, -86);
    bottomBar.addEntry(88, null, 1);
  }

  private void setTabIndex(int paramInt)
  {
    if (paramInt == 3)
      paramInt = bottomInset;
    else {
      // Same save/restore rule as setViewState, but for the bottom bar. setInteractive(true) saves
      // the mode and setInteractive(false) restores it, so the two calls must stay paired.
      bottomInset = (short)bottomBar.mode;
    }
    if (bottomBar.setMode(paramInt)) {
      postEvent(8);
      dirty = true;
    }
  }


  private static int mapSoftKey(int paramInt)
  {
    // Soft-key positions 1..3 map to bar slots 0..2. Any other value falls back to slot 0.
    switch (paramInt)
    {
      case 1:
        return 0;
      case 2:
        return 1;
      case 3:
        return 2;
    }
    return 0;
  }

  private void setSoftKey(SoftKey paramSoftKey, int paramInt) {
    // Only a type-0 bar holds soft keys. On other bars this does nothing and getSoftKey returns
    // null.
    if (bottomBar.type == 0) {
      // A null middle key empties its slot. For the other slots a null is passed on to setItem.
      if ((paramInt == 2) && (paramSoftKey == null)) {
        bottomBar.clearItem(mapSoftKey(paramInt));
        return;
      }if (getSoftKey(paramInt) != paramSoftKey)
        bottomBar.setItem(mapSoftKey(paramInt), paramSoftKey);
    }
  }

  public final SoftKey getSoftKey(int paramInt)
  {
    if (bottomBar.type == 0) {
      Object localObject = bottomBar.getItem(mapSoftKey(paramInt));
      if ((localObject instanceof SoftKey)) return (SoftKey)localObject;
    }
    return null;
  }

  public final void setSoftKeys(SoftKey paramSoftKey1, SoftKey paramSoftKey2)
  {
    setSoftKey(paramSoftKey1, 1);
    // The two-key form always clears the middle slot.
    setSoftKey((SoftKey)null, 2);
    setSoftKey(paramSoftKey2, 3);
    bottomBar.commit();
    postEvent(8);
  }

  public final void setThreeSoftKeys(SoftKey paramSoftKey1, SoftKey paramSoftKey2, SoftKey paramSoftKey3)
  {
    setSoftKey(paramSoftKey1, 1);
    setSoftKey(paramSoftKey2, 2);
    setSoftKey(paramSoftKey3, 3);
    bottomBar.commit();
    postEvent(8);
  }

  private void paintCommandBar(ActionItem paramActionItem)
  {
    bottomBar.paint(paramActionItem);
  }

  public final boolean isPopupVisible()
  {
    if ((dialogManager != null) && (KeyMappingScreen.visible)) {
      return true;
    }return false;
  }

  public final void setActiveMenu(Menu paramMenu)
  {
    Page page = getCurrentTab().getPage();
    Menu localMenu = paramMenu;
    AppContext localAppContext = this;

    // This test must stay the same as the one in getActiveMenu. Otherwise a menu stored in one
    // place would be looked up in the other.
    if ((page == null) || (!page.isSettled()) || (BrowserState.isReady()) || (localAppContext.isPopupVisible()))
      currentMenu = localMenu;
    else
      page.menu.parent = localMenu;
  }

  public final Menu getActiveMenu() {
    Page page;
    // With no page this returns null, even if currentMenu is set.
    if ((page = getCurrentTab().getPage()) == null) return null;
    boolean bool1 = page.isSettled();
    boolean bool2 = BrowserState.isReady();
    boolean bool3 = isPopupVisible();
    if ((page == null) || (!bool1) || (bool2) || (bool3)) {
      return currentMenu;
    }
    return page.menu.parent;
  }

  public final boolean hasVisibleMenu()
  {
    Menu menu;
    if (((menu = getActiveMenu()) != null && (menu.visible)) || ((overlayMenu != null) && (overlayMenu.visible)))  {
      return true;
    }
    return false;
  }

  public final void layoutMenu(Menu paramMenu)
  {
    if (paramMenu != null) {
      // The side menu is limited to the screen height above the bottom bar.
      paramMenu.showAtSide(WebClient.canvas.getHeight() - bottomBar.getHeight());
      relayout(); 
    }
  }

  public final void showMenuAt(Menu paramMenu, int paramInt1, int paramInt2)
  {
    overlayMenu = paramMenu;
    overlayMenu.showAt(paramInt1, paramInt2);
  }

  private static Menu buildDefaultMenu()
  {
    Menu localMenu = new Menu(-126);
    if (pendingMenuBuild) {
      localMenu.addPlainItem(Strings.get(182), 4);
    }
    else {
      localMenu.addPlainItem(Strings.get(526), 11);
      localMenu.addPlainItem(Strings.get(295), 9);
      localMenu.addPlainItem(Strings.get(340), 10);
      localMenu.addPlainItem(Strings.get(182), 4);
      localMenu.addPlainItem(Strings.get(68), 2);
    }
    return localMenu;
  }

  private void refreshMenu()
  {
    showCurrentMenu(-1, -1, true);
  }

  public final void showCurrentMenu(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    int[] arrayOfInt = { 0 };
    // The tab sees the menu key first. A result of 4 means it handled the key, so no menu opens.
    getCurrentTab().dispatchKey(-2003, 0, arrayOfInt);

    if (arrayOfInt[0] == 4) return;

    Page page;
    BrowserTab tab = getCurrentTab();
      page = tab.getPage();
    // Tabs of kind 2 never get a menu from here.
    if (tab.kind != 2) 
    {
      if ((page == null) || (page.isLoading())) {
        return;
      }

      Object localObject = null;
      boolean bool = paramBoolean;

      if (pendingMenuBuild)
      {
        localObject = buildDefaultMenu();
        // The flag is reset so only this one request gets the default menu. The menu is not
        // anchored to the focused entry.
        pendingMenuBuild = false;
        BrowserState.get().post((byte)2, null, 4, 1024, false);
        bool = false;
      }
      else {
        bool = paramBoolean;
        // A second press while a popup or page menu is open closes it instead of opening a new
        // one.
        if (tab.popup != null && tab.popup.isOpen()) {
          tab.popup.close();
          return;
        }
        if (page.menu != null && page.menu.isOpen()) {
          //关闭当前菜单
          page.menu.close();
          return;
        }
      }

      openMenu((Menu)localObject, page, paramInt1, paramInt2, bool);
    }
  }

  public final void showMenu(Menu paramMenu, Page paramPage)
  {
    openMenu(paramMenu, paramPage, -1, -1, true);
  }

  private void openMenu(Menu paramMenu, Page paramPage, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    BrowserTab tab = getCurrentTab();
    boolean bool1 = paramPage == null ? false : paramPage.hasEntryAt(paramPage.row, paramPage.col);
    byte[] arrayOfByte = null;
    Menu localMenu = null;
    int paramY = paramInt2;
    if (bool1)
    {
      arrayOfByte = Page.getRowData(paramPage.row, paramPage.col);
  
      if (paramBoolean)
      {
        int[] arrayOfInt = (int[])((Object[])paramPage.getEntries(paramPage.row, paramPage.col).elementAt(0))[1];

        // The anchor is the horizontal centre of the focused entry, or -1 when the entry spans the
        // full canvas width. y is the entry's bottom edge in screen terms. For a rect {10, 300,
        // 60, 20}, scrollY 200 and topOffset 30, this gives x 40 and y 150.
        if (arrayOfInt[2] == WebClient.canvas.getWidth()) paramInt1 = -1; else
          paramInt1 = arrayOfInt[0] + (arrayOfInt[2] > 0 ? arrayOfInt[2] >> 1 : 0);
        paramY = arrayOfInt[1] - paramPage.scrollY + tab.topOffset + arrayOfInt[3];
      }
    }
    else if ((paramInt1 == -1) && (paramY == -1)) {
      // With no focused entry and no position given, the menu is centred on the canvas.
      paramInt1 = (WebClient.canvas.canvasWidth - AppContext.menuWidth >> 1);
      paramY = WebClient.canvas.getHeight() >> 1;
    }
    int pageX = paramInt1;

    if (paramMenu != null) {
      localMenu = paramMenu;
    } else if (bool1) {
      // The menu depends on the type byte of the focused entry. A link entry of type 14 gets the
      // same layout as type 17.
      if ((arrayOfByte[0] == 17)||(arrayOfByte[0] == 14 && paramPage.isLinkAt(paramPage.row, paramPage.col))) {
        localMenu = new Menu(1);
        addMenuItems(localMenu, getMenuLayout(0));
      }
      else if (arrayOfByte[0] == 14) {
        localMenu = new Menu(1);
        addMenuItems(localMenu, getMenuLayout(1));
      }
      else if (arrayOfByte[0] == 60) {
        localMenu = new Menu(1);
        addMenuItems(localMenu, new int[] { 28, 24 });
      }
      else if (arrayOfByte[0] == 54) {
        int i = Resource.readIndex(arrayOfByte, BrowserTab.offsets, 0);
        int index = ((Integer)paramPage.ids.elementAt(i)).intValue();
        // Codes other than 0..2 leave the menu null, so the generic layout below is used.
        switch (DeviceInfo.getInstance().getCode(index))
        {
          case 0:
            localMenu = new Menu(1);
            addMenuItems(localMenu, new int[] { 82, 84, 87, 86 });
            break;
          case 1:
            localMenu = new Menu(1);
            addMenuItems(localMenu, new int[] { 82, 83, 87 });
            break;
          case 2:
            localMenu = new Menu(1);
            addMenuItems(localMenu, new int[] { 85 });
        }

      }
      else if (arrayOfByte[0] == 7){
        paramPage = getCurrentTab().getPage();
        paramPage.codec.decode(arrayOfByte);
        //返回到默认菜单
        localMenu = buildDefaultMenu();
      }
    }

    // This covers every case that chose no menu above, including an unfocused page.
    if (localMenu == null) {
      localMenu = new Menu(1);
      addMenuItems(localMenu, getMenuLayout(2));
    }

    //显示
    showMenuAt(localMenu, pageX, paramY);
  }

  /**
   * Only 0..2 are handled; any other value returns null. Compact devices get the shortest lists.
   * Layout 2 is the same for both non-compact kinds.
   */
  private static int[] getMenuLayout(int paramInt) {
    int[] r = null;
    if (Platform.isCompact())
    {

      switch (paramInt)
      {
        case 0:
          r = new int[] { 28, 60, 36, 30, 63 };
          break;
        case 1:
          r = new int[] { 28, 47, 5, 30, 63 };
          break;
        case 2:
          r = new int[] { 30, 33, 63, 64 };
      }

    }

    else if (Settings.layoutKind == 1){
      switch (paramInt)
      {
        case 0:
          r = new int[] { 28, 24, 60, 36, 30, 63 };
          break;
        case 1:
          r = new int[] { 28, 24, 47, 5, 30, 63 };
          break;
        case 2:
          r = new int[] { 23, 24, 30, 13, 33, 63, 64 };
      }

    }
    else {
      switch (paramInt)
      {
        case 0:
          r = new int[] { 28, 24, 60, 36, 30, 13, 33, 63, 64 };
          break;
        case 1:
          r = new int[] { 28, 24, 47, 5, 30, 13, 33, 63, 64 };
          break;
        case 2:
          r = new int[] { 23, 24, 30, 13, 33, 63, 64 };
      }

    }

    return r;
  }

  public final void onMenuShown(Menu paramMenu)
  {
    Menu localMenu = paramMenu;
    AppContext localAppContext = this;

    localMenu.font = activeKind;
    // Menus are sized to the screen minus the bottom bar.
    Menu.setScreenSize(WebClient.canvas.getWidth(), WebClient.canvas.getHeight() - localAppContext.bottomBar.getHeight());
    Menu.compactMode = Platform.isCompact();
    Menu.updateEnabledStates(localMenu);
    if ((localMenu.type == 1) || (localMenu.type == 4)) {
      Menu.setHelpTexts(localMenu);
    }
    cursorHidden = 1;
    // While the tab is not ready, the soft keys are replaced for the time the menu is open.
    if (!getCurrentTab().isReady()) {
      setSoftKeys(bookmarkItem, backLabel);
    }
    setInteractive(true);
    WebClient.canvas.postEvent(128);
  }

  public final void onMenuHidden(Menu paramMenu)
  {
    if ((layoutMode == 2) && (paramMenu.type == 4)) {
      setLayoutState(2);
    }
    setInteractive(false);
    WebClient.canvas.postEvent(112);
  }

  public final void onMenuItemSelected(Menu menu, Object o)
  {
    int selected = menu.selectedIdx;
    menu.dismiss();
    byte paramByte = (byte)Menu.getId(o);
    Menu localMenu = menu;
    AppContext localAppContext;
    switch (localMenu.type)
    {
    case -126:
    case -124:
    case -121:
    case -116:
      handleEvent(((byte)localMenu.type), paramByte, o);
      break;
    case -122:
    case -115:
      TransferScreen.instance.onAction(paramByte);
      break;
    case -120:
      sendMessage(paramByte, null);
      break;
    case 4:
    {
      Menu.none();
      // For type-4 menus a negative selection is passed on as the event argument. Every other case
      // passes -128.
      if (selected < 0) {
        handleEvent(paramByte, (byte)selected, o);
      }
      else {
        localAppContext = this;
        localAppContext.handleEvent(paramByte, (byte)-128, o);
      }
      break;
    }
    default:
      localAppContext = this;
      localAppContext.handleEvent(paramByte, (byte)-128, o);
    }

    // Usage hints are shown only for type-0 menus.
    if (localMenu.type == 0)
      KeyMappingScreen.showHintOnce(paramByte);
  }

  public final void onMenuKey(Menu paramMenu, int paramInt)
  {
    Menu menu = paramMenu;

    if (menu.type == 4) {
      // Type-4 menus turn the key into a key code: 22 for key 0 and 21 for any other key.
      WebClient.canvas.sendKey((byte)(paramInt == 0 ? 22 : 21));
      layoutOverlay(false);
      return;
    }
    if (paramInt == 0) {
      // In a submenu, key 0 closes only that level and gives focus back to its parent.
      if (menu.hasParent()) {
        menu.hide();
        menu.parent.setFocus(true);
        WebClient.canvas.postEvent(112);
        return;
      }
      menu.dismiss();
    }

    if ((paramInt == 1) && (Menu.hasSubmenu(menu.getSelectedItem())))
      menu.positionSubmenu();
  }

  private void setInteractive(boolean paramBoolean)
  {
    if (paramBoolean) {
      cursorHidden = 1;
      setTabIndex(0);
      keyHandler.reset();
      updateButtonStates();
    }
    else {
      cursorHidden = 0;
      setTabIndex(3);
      refreshLayout();
      WebClient.canvas.postEvent(2359418);
    }
  }

  private void toggleMenu(boolean paramBoolean)
  {
    // The layout state changes only in layout modes 0 and 2. The view state and interactivity
    // change in every mode.
    if ((layoutMode == 2) || (layoutMode == 0))
    {
      setLayoutState(paramBoolean ? 0 : 3);
    }
    setViewState(paramBoolean ? 0 : 3);
    setInteractive(paramBoolean);
  }

  public final boolean hasSelectedItem() {
    Object localObject = null;
    boolean bool = false;
    int i = pendingItems.size();
    for (int j = 0; j < i; j++) {
      // Returns true as soon as one tab reports busy. An empty list gives false.
      if (((localObject = (BrowserTab)pendingItems.elementAt(j)) != null) && (((BrowserTab)localObject).isBusy()))
      {
        bool = true; break;
      }
    }
    return bool;
  }
}
