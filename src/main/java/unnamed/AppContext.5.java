package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements CommandListener, Callback {
   /**
    * When showConfirmDialog returns true, only this call's data is stored. The branch that runs
    * when it returns false applies the object saved earlier, not its own data.
    */
   private Page currentEntry = null;
   private static boolean busy3 = false;
   public static int unsetValue = -99999;
   public int selectedIndex = -1;
   public Vector menuItems = new Vector<>(3);
   public byte mode = 0;
   public WebClient webClient = null;
   public Display display = null;
   public BrowserTab currentView = null;
   public Vector pendingItems = new Vector<>(4);
   public static byte activeKind = -1;
   private int retryCount = 0;
   public static byte layoutMode = 0;
   public static int[] colorTable = null;
   public static byte cursorHidden = 0;
   public static byte viewMode = 0;
   /**
    * 16777215 is 0xFFFFFF in RGB.
    */
   public static int backgroundColor = 16777215;
   public Menu activeMenu = null;
   private Menu activeCanvas = null;
   public byte[] pageBytes = null;
   public Stack navStack = new Stack<>();
   private static long lastTickTime = 0L;
   public static Image[] icons = new Image[25];
   public int scrollOffset = 0;
   public int scrollY = 0;
   private static long startTime2;
   public SoftKey homeItem;
   public SoftKey bookmarkItem;
   public SoftKey bookmarkItem2;
   public SoftKey exitItem;
   public SoftKey backButton;
   public SoftKey exitLabel;
   public SoftKey downButton;
   public SoftKey closeItem;
   public SoftKey historyPanel;
   public SoftKey pasteItem;
   public SoftKey backCommand8;
   private Command backCommand6;
   private Command backCommand7;
   public SoftKey helpCommand;
   public SoftKey aboutItem;
   private static Timer refreshTimer = null;
   public AppConfig browser = null;
   public static String appVersion = "3.1";
   public static String locale = "en-us";
   public static String buildType = "release";
   public static String channel2 = null;
   public static String productCode = "P3W";
   private static String appPropertyKey = "obua";
   public static String buildNumber = "9.1.0.291";
   private static String startSearchUrl;
   private static String labelText;
   public CommandTarget callbackTarget;
   public KeyMappingScreen dialogManager = null;

   // Runs the action bound to the given command code.
   public final void handleEvent(byte cmd, byte arg, Object data) {
      // Negative and positive command codes share this one switch. Unknown codes, and -102, -101
      // and 97, return without doing anything.
      switch(cmd) {
      case -127:
         // When showQuitDialog returns true, nothing else runs on this call. The flags, pending
         // page and quit only happen on a call where it returns false.
         if(this.showQuitDialog()) {
            return;
         }

         this.applyBrowsingFlags();
         this.showPendingPage();
         this.quitApp();
         return;
      case -126:
         Profiles.getInstance().setSavedByte(arg);
         return;
      case -124:
         this.getCurrentTab().applyToItem(this.getCurrentTab().currentItem(), arg);
         return;
      case -122: {
         byte index = getSavedInt();
         TransferScreen.instance.selectByIndex(index);
         return;
      }
      case -121: {
         BrowserTab tab;
         // A tab of kind 1 forwards the selection to its parent tab. In that case the index comes
         // from the saved int and the incoming arg is ignored.
         if((tab = this.getCurrentTab()).kind == 1) {
            tab = tab.parentTab;
            arg = getSavedInt();
         }

         tab.view.setSelectedLink(arg);
         return;
      }
      case -120: {
         // The saved object must be an Object[] holding a Byte command code at [0] and its payload
         // at [1].
         Object[] saved = (Object[])getSavedObject();
         this.sendEvent(((Byte)saved[0]).byteValue(), saved[1]);
         return;
      }
      case -116:
         if(this.dialogManager != null) {
            this.dialogManager.handleKey(arg);
            return;
         }

         return;
      case -109:
         this.buildAdvancedMenu();
         return;
      case -108:
         this.buildHelpMenu();
         return;
      case -104:
         this.restoreView();
         return;
      case -103:
         this.updateLayout();
         return;
      case -102:
         return;
      case -101:
         return;
      case -100:
         if(!this.getCurrentTab().isBusy()) {
            this.openPageMenu();
            return;
         }

         return;
      case -99:
         TransferScreen.instance.clearAll();
         this.showPendingPage();
         return;
      case -98: {
         String[] names;
         // A null name list skips the download handling, but the current tab is still closed.
         if((names = (String[])data) != null) {
            this.handleDownloadCommand(this.getCurrentTab(), names, (byte)1);
         }

         this.closeCurrentTab();
         return;
      }
      case -94:
         this.dispatchEvent(arg, data);
         return;
      case -93:
         this.getCurrentTab().navigate(-2020, 0, (Page)null);
         return;
      case -77:
         this.showInfoMenu();
         return;
      case -56:
         // The current tab is closed only while it is busy. The loading screen in mode 3 is shown
         // either way.
         if(this.getCurrentTab().isBusy()) {
            this.closeCurrentTab();
         }

         this.webClient.activeScreen = new LoadingScreen(this.webClient, 3);
         this.display.setCurrent(this.webClient.activeScreen);
         return;
      case -55:
         this.browser.applyState(true);
         return;
      case -54:
         this.closeCurrentTab();
         this.updateScreen();
         return;
      case -53:
      case -52: {
         BrowserTab tab;
         PageFactory factory = (tab = this.getCurrentTab()).currentPage().content;
         // -52 takes the page's primary action and -53 its secondary one.
         String url = (String)(cmd == -52?factory.primaryAction:factory.secondaryAction).value;
         // The tab is removed for every URL except "ext:close_window". The URL is still passed to
         // openUrl in both cases.
         if(!"ext:close_window".equals(url)) {
            this.removeTab(tab);
         }

         this.openUrl(url);
         this.updateScreen();
         return;
      }
      case -35:
         DeviceInfo.getInstance().reset();
         return;
      case -25:
         this.closeCurrentTab();
         this.openUrl(new StringBuffer().append("ext:CC02:ext:wo:").append(Settings.sessionUrl).toString());
         return;
      case -24:
         this.closeCurrentTab();
         return;
      case -23:
         this.closeCurrentTab();
         this.openUrl((String)data);
         return;
      case -22:
      case -21: {
         Object[] args;
         // data must be an Object[] holding a Page at [0] and a TransferScreen at [1]. Each entry
         // is an Object[] whose [2] is an int[] flag.
         Page page = (Page)(args = (Object[])data)[0];
         TransferScreen screen = (TransferScreen)args[1];
         Vector entries = page.entries;
         boolean checked = false;

         // checked ends as the flag of the last entry, or false when the page has no entries.
         for(int position = 0; position < entries.size(); ++position) {
            checked = ((int[])((Object[])entries.elementAt(position))[2])[0] != 0;
         }

         // -22 marks the selection and -21 applies it.
         if(cmd == -22) {
            screen.markSelection(checked);
         } else {
            screen.applySelection(checked);
         }

         this.closeCurrentTab();
         return;
      }
      case -20:
         AppConfig.enter(true);
         this.closeCurrentTab();
         return;
      case -13:
         AppConfig.selectMode(1);
         return;
      case -12:
         AppConfig.selectMode(0);
         return;
      case 1:
         this.goStartPage();
         return;
      case 2:
         if(!this.getCurrentTab().isBusy()) {
            this.saveHistory();
            return;
         }

         return;
      case 4:
         this.openFavorites();
         return;
      case 5:
         if(!this.getCurrentTab().isBusy()) {
            this.updateStatus();
            return;
         }

         return;
      case 6:
         this.showMenu();
         return;
      case 7:
         this.openHelp();
         return;
      case 8:
         this.openHistory();
         return;
      case 11:
         if(this.getCurrentTab().hasPendingAction()) {
            this.getCurrentTab().runPendingAction();
            return;
         }

         this.stopLoading();
         return;
      case 12:
         this.getCurrentTab().refreshContent();
         return;
      case 13:
         this.startSearch();
         return;
      case 14:
         this.reloadCurrent();
         return;
      case 15:
         this.showPage(data);
         return;
      case 16:
         if(this.showConfirmDialog()) {
            setSavedObject(data);
            return;
         }

         this.applyDecodedMessage(getSavedObject());
         this.showPendingPage();
         return;
      case 17:
         this.openUrl(Strings.get(529));
         return;
      case 18:
         this.buildBackMenu();
         return;
      case 21:
         // Tab stepping needs more than one pending item. With one or none, the code does nothing.
         if(this.pendingItems.size() > 1) {
            this.navigateBack();
            return;
         }

         return;
      case 22:
         if(this.pendingItems.size() > 1) {
            this.navigateForward();
            return;
         }

         return;
      case 23:
         if(!this.getCurrentTab().isBusy()) {
            this.showStartScreen();
            return;
         }

         return;
      case 24:
         this.closeCurrentView();
         return;
      case 25:
         if(!this.getCurrentTab().isBusy()) {
            this.reloadDisplay();
            return;
         }

         return;
      case 28:
         this.openSecondaryEntry();
         return;
      case 29:
         this.openDefaultEntry();
         return;
      case 33:
         if(!this.getCurrentTab().isBusy()) {
            this.showAttributes();
            return;
         }

         return;
      case 34:
         buildSettings();
         return;
      case 35: {
         this.callbackTarget = new CommandTarget(this.getCurrentTab().currentPage());
         boolean supported = Platform.isSupported();
         // In debug builds the profile must also be ready before start is called with supported
         // set.
         if(Platform.isDebug()) {
            supported = supported && Profiles.isReady();
         }

         this.callbackTarget.start(supported, null);
         return;
      }
      case 36:
         this.showZoomMenu();
         return;
      case 38:
         this.showPageListAt(1);
         return;
      case 41:
         this.openFromArray(data);
         return;
      case 42:
         this.toggleSyncMode();
         return;
      case 43:
         this.applyUpdateInfo((Object[])data);
         return;
      case 44:
         this.openDownloadList();
         return;
      case 45:
         if(!this.getCurrentTab().isBusy()) {
            this.openMainPage();
            return;
         }

         return;
      case 46:
         if(this.showDeleteDialog()) {
            return;
         }

         this.reloadState(false);
         this.showPendingPage();
         return;
      case 47:
         this.downloadCurrentLink();
         return;
      case 48:
         this.sendSaveToRequest();
         return;
      case 50:
         this.handleDownloadCommand(this.getCurrentTab(), (String[])data, (byte)0);
         return;
      case 51: {
         String label = (String)((Object[])data)[1];
         this.getSettings().label = label;
         this.recordUrl(this.getTitle2());
         return;
      }
      case 52:
         if(this.showExitDialog()) {
            return;
         }

         this.showPendingPage();
         this.reloadState(true);
         return;
      case 53:
         this.nextTheme();
         return;
      case 54:
         this.maybeShowAd(0);
         return;
      case 55:
         this.display.setCurrent(null);
         return;
      case 56:
         this.setDisplayMode(2);
         return;
      case 57:
         this.setDisplayMode(1);
         return;
      case 58:
         this.setDisplayMode(0);
         return;
      case 61:
         this.handleDownload();
         return;
      case 62:
         this.stopLoading();
         return;
      case 63:
         this.showBrowserInfo();
         return;
      case 64:
         this.savePage();
         return;
      case 66:
         if(Sleeper.isSet(Settings.sessionUrl)) {
            this.openUrl(Settings.sessionUrl);
            return;
         }

         return;
      case 67:
         this.applyDefaultTheme(0);
         return;
      case 68:
         this.applyDefaultTheme(1);
         return;
      case 71:
         this.pushListScreen(0, 1);
         return;
      case 74:
         if(this.showUrlDialog()) {
            return;
         }

         TransferScreen.instance.addTask((TransferTask)data);
         this.showPendingPage();
         return;
      case 81:
         this.showUrlInput2();
         return;
      case 82:
         this.openEntry((byte)1);
         return;
      case 83:
         this.moveSelectedBookmarkDown();
         return;
      case 84:
         this.deleteSelectedBookmark();
         return;
      case 85:
         this.disableSelectedBookmark();
         return;
      case 86:
         this.removeSelectedBookmark();
         return;
      case 87:
         this.enableSelectedBookmark();
         return;
      case 88:
         this.layoutOverlay(true);
         return;
      case 89:
         this.toggleNotifications();
         return;
      case 91:
         this.handleAction(1);
         return;
      case 94:
         this.handleAction(4);
         return;
      case 95:
         this.closeCurrentTab();
         if(Sleeper.isSet(AppConfig.startUrl)) {
            this.openUrl(AppConfig.startUrl);
            return;
         }

         return;
      case 96:
         DialogManager.getInstance().show();
         return;
      case 97:
         return;
      case 98:
         this.selectTab(arg);
         return;
      case 99:
         this.resetAll();
         return;
      case 100:
         this.applySettings(data);
         return;
      case 101:
         AppConfig.clearCache();
         return;
      case 102:
         this.refreshMenu();
         this.redisplay();
         return;
      case 103:
         startRefreshTimer();
         return;
      case 105:
         this.saveFileToDisk();
         return;
      case 106:
         this.showUrlInput();
         return;
      case 107: {
         // The page is read before closeCurrentTab, so the flag 3 check applies to the page being
         // closed.
         Page page = this.getCurrentTab().currentPage();
         this.closeCurrentTab();
         if(!page.hasFlag(3)) {
            Page current;
            (current = this.getCurrentTab().currentPage()).selectedEntry = FileBrowser.entryIndex;
            // The page under it reopens its content at FileBrowser.entryIndex in mode 2.
            current.content.open(current.location, current.selectedEntry, 2);
            return;
         }

         return;
      }
      case 108:
         this.startDownload();
         return;
      case 109:
         FileBrowser.nextEntry();
         return;
      case 110:
         this.closeCurrentTab();
         // The full path is the current directory followed by the selected entry name. The two
         // strings are joined with no separator added.
         FileBrowser.renameEntry(new StringBuffer().append(FileBrowser.currentPath).append(FileBrowser.entryNames[FileBrowser.entryIndex]).toString());
         return;
      case 111:
         // Codes 111 to 115 match the showZoomMenu items: 115 sets zoom 0 (100%), 111 sets 1
         // (300%), 112 sets 2 (500%), and 113 and 114 set 3 and 4.
         this.setZoom(1);
         return;
      case 112:
         this.setZoom(2);
         return;
      case 113:
         this.setZoom(3);
         return;
      case 114:
         this.setZoom(4);
         return;
      case 115:
         this.setZoom(0);
         return;
      case 116:
         this.buildSettingsMenu();
         return;
      case 117:
         this.buildSpeedMenu();
         return;
      case 118:
         this.buildLanguageMenu();
         return;
      case 119:
         this.buildDisplayMenu();
         return;
      case 120:
         this.drawBadge(this.getCurrentTab());
         return;
      case 121:
         this.applyPageResult(data);
         this.closeCurrentTab();
         return;
      case 122:
         this.getCurrentTab().currentPage().resetState();
         this.updateScreen();
         return;
      case 123:
         if(this.getCurrentTab().hasContent()) {
            this.showStatusMessage();
            return;
         }

         return;
      case 124:
         if(this.getCurrentTab().hasContent()) {
            this.toggleMode();
            return;
         }

         return;
      case 125:
         FileBrowser.previousEntry();
         return;
      case 127:
         this.replaceWithNewTab();
         return;
      default:
         return;
      }
   }

   private void toggleSyncMode() {
      // Only 0 counts as off. Any other value, including one that differs from syncOnValue, takes
      // the else branch and is reset to 0.
      if(Settings.syncMode == 0) {
         Settings.syncMode = Settings.syncOnValue;
         Settings.save();
         SettingsStore.getInstance().save();
         this.showScreen(Strings.get(559), (Displayable)null);
      } else {
         Settings.syncMode = 0;
         Settings.save();
         SettingsStore.getInstance().reset();
         this.pushMenuWithCode(new String[]{Strings.get(560)}, (byte)127);
      }
   }

   public static boolean isSyncEnabled() {
      return Settings.syncMode == Settings.syncOnValue;
   }

   private void toggleNotifications() {
      // The message is chosen from the state before the toggle: 141 while enabled, 142 while
      // disabled.
      this.showScreen(Strings.get(DialogManager.getInstance().enabled?141:142), (Displayable)null);
      DialogManager.getInstance().toggle();
   }

   private void enableSelectedBookmark() {
      int bookmarkIndex;
      // findIndex returns -1 when the current page is not a bookmark entry. The same guard in the
      // next four methods makes each a no-op then.
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().setEnabled(bookmarkIndex, 1);
      }

   }

   private void removeSelectedBookmark() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().removeAt(bookmarkIndex);
      }

   }

   private void disableSelectedBookmark() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().setEnabled(bookmarkIndex, 0);
      }

   }

   private void deleteSelectedBookmark() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().deleteAt(bookmarkIndex);
      }

   }

   private void moveSelectedBookmarkDown() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().moveDown(bookmarkIndex);
      }

   }

   private void applyPageResult(Object data) {
      Object[] result;
      // Null data does nothing. Layout: [0] is the request array, [1] holds the task arguments,
      // [2] is an optional string and [3] is stored into request[0].
      if((result = (Object[])data) != null) {
         Object[] request;
         (request = (Object[])result[0])[0] = result[3];
         if(result.length > 2 && result[2] != null) {
            // The extra string is appended to the list at request[13], and that slot is then
            // cleared.
            PageFactory.appendEntry((Object[])request[13], (String)result[2]);
            request[13] = null;
         }

         // The task starts only when the value copied from result[3] is set.
         if(Sleeper.isSet((String)request[0])) {
            this.startTask(request, (Object[])result[1]);
         }
      }

   }

   private void applyDecodedMessage(Object data) {
      // data must be a String. The locale string is set before Settings.reloadAll so that the
      // reload sees it.
      Strings.setLocaleString(Sleeper.toKey((String)data));
      Settings.reloadAll();
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void openSecondaryEntry() {
      this.openEntry((byte)1);
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void applySettings(Object data) {
      BrowserTab tab = this.getCurrentTab();
      // Null data means the settings come from the current tab's page.
      Page page = data == null?tab.currentPage():(Page)data;
      boolean reloadPage = false;
      if(page != null) {
         // values[0] holds the keys and values[1] the matching values at the same index. Checkbox
         // keys read an empty string as off.
         String[][] values = page.content.getValues();
         boolean tabsChanged = false;

         for(int index = 0; index < values[0].length; ++index) {
            if("1".equals(values[0][index])) {
               byte parsed;
               // Only a real change to key 1 sets needsReload and triggers reloadCurrent at the
               // end. Rewriting the same value does neither.
               if((parsed = Byte.parseByte(values[1][index])) != Settings.pref1) {
                  Settings.needsReload = true;
                  reloadPage = true;
                  Settings.pref1 = parsed;
               }
            } else if("3".equals(values[0][index])) {
               // lastNonZeroPref3 keeps the last non-zero choice, so setting 0 does not overwrite
               // it.
               if(Byte.parseByte(values[1][index]) != 0 && Settings.lastNonZeroPref3 != Byte.parseByte(values[1][index])) {
                  Settings.lastNonZeroPref3 = Byte.parseByte(values[1][index]);
               }

               Settings.pref3 = Byte.parseByte(values[1][index]);
            } else if("12".equals(values[0][index])) {
               Settings.pref12 = Byte.parseByte(values[1][index]);
            } else if("13".equals(values[0][index])) {
               Settings.pref13 = Byte.parseByte(values[1][index]);
            } else if("2".equals(values[0][index])) {
               Settings.pref2 = Byte.parseByte(values[1][index]);
            } else if("21".equals(values[0][index])) {
               if("".equals(values[1][index])) {
                  Settings.setOptionAlt(0);
               } else {
                  Settings.setOption(0);
               }
            } else if("22".equals(values[0][index])) {
               if("".equals(values[1][index])) {
                  Settings.setOptionAlt(1);
               } else {
                  Settings.setOption(1);
               }
            } else if("23".equals(values[0][index])) {
               Settings.pref23 = (byte)(values[1][index].equals("")?0:1);
            } else if("39".endsWith(values[0][index])) {
               Settings.pref39 = (byte)(values[1][index].equals("")?0:1);
            } else if("24".equals(values[0][index])) {
               Settings.pref24 = !values[1][index].equals("");
            } else if("6".equals(values[0][index])) {
               Settings.pref6 = !values[1][index].equals("");
            } else if("7".equals(values[0][index])) {
               Settings.pref7 = (byte)(values[1][index].equals("")?0:1);
            } else if("ext:bh_bt".equals(values[0][index])) {
               Settings.prefBhBt = Byte.parseByte(values[1][index]);
            } else if("14".equals(values[0][index])) {
               // The stored value is one more than the submitted index, for example "0" becomes 1.
               Settings.pref14 = (byte)(Byte.parseByte(values[1][index]) + 1);
            } else if("12".equals(values[0][index])) {
               Settings.pref12 = Byte.parseByte(values[1][index]);
            } else if("20".equals(values[0][index])) {
               Settings.pref20 = (byte)(values[1][index].equals("")?0:1);
            } else if("25".equals(values[0][index])) {
               // This flag is inverted: an empty value makes pref25 true.
               Settings.pref25 = values[1][index].equals("");
            } else if("ext:bh_uz".equals(values[0][index])) {
               Settings.prefBhUz = !values[1][index].equals("");
            } else if("15".equals(values[0][index])) {
               Settings.pref15 = values[1][index].equals("")?(byte)0:(byte)1;
            } else if("16".equals(values[0][index])) {
               // Submitting the default label stored under string 247 saves an empty string
               // instead. Key 17 does the same with string 251.
               Settings.pref16 = Strings.get(247).equals(values[1][index])?"":values[1][index];
            } else if("17".equals(values[0][index])) {
               Settings.pref17 = Strings.get(251).equals(values[1][index])?"":values[1][index];
            } else if("18".equals(values[0][index])) {
               byte previous = Settings.pref18;
               Settings.pref18 = Byte.parseByte(values[1][index]);
               // pref18Changed is only ever set here, never cleared.
               if(previous != Settings.pref18) {
                  Settings.pref18Changed = true;
               }
            } else if("26".equals(values[0][index])) {
               Settings.pref26 = !values[1][index].equals("");
            } else if("29".equals(values[0][index])) {
               Settings.pref29 = Byte.parseByte(values[1][index]);
            } else if("30".equals(values[0][index])) {
               Settings.pref30 = !values[1][index].equals("");
            } else if("10".equals(values[0][index])) {
               byte parsed;
               // Stored as index plus one. A change refreshes DeviceInfo and makes the start page
               // reload after saving.
               if((parsed = (byte)(Byte.parseByte(values[1][index]) + 1)) != Settings.pref10) {
                  tabsChanged = true;
                  Settings.pref10 = parsed;
                  DeviceInfo.getInstance().refresh(true);
               }
            } else if("33".equals(values[0][index])) {
               Settings.pref33 = values[1][index].equals("")?(byte)0:(byte)1;
            } else if("28".equals(values[0][index])) {
               Settings.pref28 = Byte.parseByte(values[1][index]);
            } else if("34".equals(values[0][index])) {
               byte parsed = Byte.parseByte(values[1][index]);
               // The key table is rebuilt only when the mode actually changes.
               if(KeyMappingScreen.getMode() != parsed) {
                  KeyMappingScreen.setMode(parsed);
                  KeyMappingScreen.ensureKeyTable();
               }
            } else if("37".equals(values[0][index])) {
               // Empty maps to 2 and anything else to 0. Key 38 maps empty to 2 and anything else
               // to 1.
               Settings.pref37 = (byte)(values[1][index].equals("")?2:0);
            } else if("35".equals(values[0][index])) {
               String languageIndex;
               if(Sleeper.isSet(languageIndex = values[1][index])) {
                  int position = Integer.parseInt(languageIndex);
                  String[] languages;
                  // The pages list holds triples with the name first. With 9 strings, valid
                  // positions are 0 to 2 and the name is at position*3.
                  if((languages = Strings.getPages()) != null && position >= 0 && position < languages.length / 3) {
                     String language;
                     // strip a leading byte order mark
                     if((language = languages[position * 3].trim()).charAt(0) == '\ufeff') {
                        char[] chars = language.toCharArray();
                        language = new String(chars, 1, chars.length - 1);
                     }

                     // Choosing the current locale clears languageName. Any other language is
                     // queued and forces a reload.
                     if(Sleeper.matches(language, locale)) {
                        Settings.languageName = null;
                     } else {
                        Settings.languageChanged = true;
                        Strings.setPendingPage(language);
                        Settings.languageName = language;
                        Settings.needsReload = true;
                     }
                  }
               }
            } else if("36".equals(values[0][index])) {
               Settings.pref36 = Byte.parseByte(values[1][index]);
            } else if("11".equals(values[0][index])) {
               Settings.applyMode(Byte.parseByte(values[1][index]));
            } else if("38".equals(values[0][index])) {
               Settings.pref38 = values[1][index].equals("")?(byte)2:(byte)1;
            } else if("40".equals(values[0][index])) {
               // Keys 40 and 42 store syncOnValue when checked, so isSyncEnabled reports true for
               // key 40.
               Settings.syncMode = values[1][index].equals("")?(byte)0:Settings.syncOnValue;
            } else if("42".equals(values[0][index])) {
               Settings.pref42 = values[1][index].equals("")?(byte)0:Settings.syncOnValue;
            }
         }

         // Settings are saved once after the whole loop. The start page is only opened after that
         // save.
         Settings.save();
         this.clearIconCache();
         this.closeSession();
         if(tabsChanged) {
            this.goStartPage();
         }

         Sleeper.saveAll();
         Effects.getInstance().apply();
      }

      // The confirmation, tab close and screen event run even when there was no page to read.
      this.showScreen(Strings.get(217), (Displayable)null);
      this.closeCurrentTab();
      if(reloadPage) {
         this.reloadCurrent();
      }

      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void showZoomMenu() {
      Page source = this.getCurrentTab().currentPage();

      Page imagePage;
      try {
         byte[] bytes;
         // A page without bytes returns before any menu is pushed.
         if((bytes = source.getBytes()) == null) {
            return;
         }

         (imagePage = FileBrowser.buildImageScreen(source.getUrl(), bytes)).cacheFlag = source.cacheFlag;
         imagePage.title = source.title;
      } catch (OutOfMemoryError error) {
         imagePage = FileBrowser.buildLoadingScreen();
      }

      Menu menu = new Menu(5);
      menu.addTextItem("100%", 115);
      menu.addTextItem("300%", 111);
      menu.addTextItem("500%", 112);
      menu.addTextItem(Strings.get(102), 113);
      menu.addTextItem(Strings.get(101), 114);
      // The item with code 61 runs handleDownload. It is offered only when the platform is
      // enabled.
      if(Platform.isEnabled()) {
         menu.addPlainItem(Strings.get(303), 61);
      }

      // The soft key sends code 107, which closes this view and reopens the file entry underneath.
      SoftKey zoomKey = new SoftKey(Strings.get(72), (short)107);
      this.pushPageFull(imagePage, this.homeItem, zoomKey, menu, null);
      // The caption is set after the push, on the page that was just shown.
      imagePage.setCaption(Strings.get(39));
   }

   private void openDefaultEntry() {
      this.openEntry((byte)0);
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void reloadDisplay() {
      // Each navigation helper runs its tab action first and then posts the same screen event.
      this.closeOtherTabs();
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void closeCurrentView() {
      this.closeCurrentTab();
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void showStartScreen() {
      this.createTab((byte)1, null, (byte)0);
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void navigateForward() {
      this.selectNextTab();
      ((BaseScreen2)this).postScreenEvent(2359418);
   }

   private void navigateBack() {
      this.selectPreviousTab();
      ((BaseScreen2)this).postScreenEvent(2359418);
   }
}
