package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements CommandListener, Callback {

	private Page currentEntry = null;
	private static Object sharedObject = null;
	private static boolean globalFlag = false;
	public static int markerValue = -99999;

	public int selectedIndex = -1;
	public Vector menuItems = new Vector(3);
	public byte modeIndex = 0;
	private int cachedScale = 0;

	public WebClient webClient = null;
	public Display display = null;

	public BrowserTab currentView = null;
	public byte focusIndex = -1;
	public Vector pendingItems = new Vector(4);

	public static byte activeKind = -1;
	private int retryCount = 0;
	public byte activeKind2;
	public static byte layoutMode = 0;

	public static int[] colorTable2 = null;
	public static byte cursorHidden = 0;
	public static int backgroundColor = 0xFFFFFF;

	public Menu activeMenu = null;
	public Vector history = null;
	public byte[] dataBuffer = null;

	private static boolean dialogShown = false;

	public Hashtable attributeTable = null;
	public int scrollX = 0;
	public int scrollY = 0;
	public int[] touchPoint = new int[2];

	public static boolean busy = false;
	public static long elapsedTime;

	public SoftKey homeItem;
	public SoftKey bottomButton;
	public SoftKey bookmarkLabel;
	public SoftKey bookmarkItem;
	public SoftKey backLabel;
	public SoftKey bookmarkItem2;
	public SoftKey exitItem;
	public SoftKey backKey;
	public SoftKey backButton;
	public SoftKey exitLabel;
	public SoftKey helpLabel;
	public SoftKey downButton;
	public SoftKey aboutPanel;
	public SoftKey pasteItem;
	private Command backCommand6;
	private Command backCommand7;
	public Command addCommand;
	public SoftKey helpCommand;
	private boolean dirty;

	private static char[][] glyphTable = null;
	public AppConfig browser = null;
	public static String buildType = "release";
	public static String prefixText = null;

	private static String startSearchUrl;
	private static String labelText;
	private static String extraText;
	public Bar alertScreen;
	private Button errorHandler;
	private Button closeButton;

	private Button menuStyle;
	private Button floatButton;
	public Request buttonGroup;
	private Button scrollUpButton;
	private Button scrollDownButton;
	public byte barLayout = 2;

	private byte menuStyle2 = 2;
	private boolean hasTitle = false;
	private static short cachedWidth;
	public short contentHeight;
	public Bar keyHandler;
	public short scrollOffset;
	public Bar bottomBar;
	public KeyMappingScreen dialogManager = null;

	public final void stepScrolling() {
		switch (modeIndex) {
		case 1:
			// The target is a quarter of scrollOffset; each call adds 20 until it is reached, then
			// clamps. With scrollOffset 100 the target is 25: calls give 20, 40, then clamp to 25
			// and mode 2.
			if (cachedScale >= scrollOffset >>> 2) {
				modeIndex = 2;
				cachedScale = scrollOffset >>> 2;
			} else {
				cachedScale = cachedScale + 20;
			}
			break;
		default:
			break;
		}
	}

	public final boolean isSettled() {
		if (modeIndex == 2) {
			return true;
		}
		return false;
	}

	public final boolean isScrolling() {
		if (modeIndex == 1) {
			return true;
		}
		return false;
	}

	public final boolean isIdle() {
		if (modeIndex == 0) {
			return true;
		}
		return false;
	}

	private void dispatchEvent(ActionItem actionItem) {
		// keyHandler sees the event before alertScreen.
		keyHandler.handleEvent(actionItem);
		alertScreen.handleEvent(actionItem);
	}

	public final void restartSession() {
		Platform.getInstance().dispatch(18);

		// browsingMode must be set before layout and save so both see the new mode.
		Settings.browsingMode = 1;
		refreshLayout2();
		// Key mapping is initialised only when no mode is set yet, keeping a user choice.
		if (KeyMappingScreen.isModeUnset()) {
			KeyMappingScreen.setMode(0);
			KeyMappingScreen.ensureKeyTable();
		}
		Settings.save();
		layoutComponents(true);

		refreshLayout();
		postEvent(2359418);
	}

	public static boolean hitTest(Bar bar, int x, int y) {
		// A null bar never hits.
		if (bar != null && bar.contains(x, y)) {
			return true;
		}
		return false;
	}

	public final void processEventInput(int keyCode) {
		// In mode 4 a handled nonzero key closes the menu, and key 0 reopens it with command 13
		// enabled only for a non-start page with a nonblank name. Command 14 is refreshed whether
		// or not the key was handled.
		if (alertScreen.mode == 4) {
			if (alertScreen.handleKey(keyCode)) {

				if (keyCode != 0) {
					postEvent(112);
					alertScreen.close();
					toggleMenu(false);

				} else {

					final BrowserTab currentTab = getCurrentTab();

					final int buttonIndex = alertScreen.indexOfCommand((byte) 13);
					if (buttonIndex != -1) {

						final Page browserPage = currentTab.getPage();
						final boolean bEdit = browserPage.name != null
								&& !StreamUtil.isBlank(browserPage.name)
								&& currentTab.isStartPage() == false;

						alertScreen.setEnabled(buttonIndex, bEdit);

					}
					toggleMenu(true);
				}

				dirty = true;
			}

			// Address bar jump button is enabled everywhere except on the start page
			final int jumpButtonIndex = alertScreen.indexOfCommand((byte) 14);
			if (jumpButtonIndex != -1) {

				final BrowserTab currentTab = getCurrentTab();
				alertScreen.setEnabled(jumpButtonIndex,
						currentTab.isStartPage() == false);
			}

		} else if (alertScreen.mode == 2) {
			// In mode 2 key 0 sets back, forward and jump states before switching to mode 4, so
			// the menu opens with current enablement.
			if (alertScreen.handleKey(keyCode)) {
				if (keyCode == 0) {

					final BrowserTab currentTab = getCurrentTab();
					final int backIndex = alertScreen.indexOfCommand((byte) 12);
					final int forwardIndex = alertScreen.indexOfCommand((byte) 11);
					final int jumpIndex = alertScreen.indexOfCommand((byte) 14);

					if (backIndex != -1) {
						alertScreen.setEnabled(backIndex, currentTab.canGoBack());
					}
					if (forwardIndex != -1) {
						alertScreen.setEnabled(forwardIndex, currentTab.canGoForward());
					}
					if (jumpIndex != -1) {
						alertScreen.setEnabled(jumpIndex, currentTab.isStartPage() == false);
					}
					alertScreen.setMode(4);

					setSoftKey(bookmarkItem, 1);
					setSoftKey(backLabel, 3);
					bottomBar.refresh();
					postEvent(8);
					toggleMenu(true);
				} else {
					toggleMenu(false);
					alertScreen.close();
					postEvent(112);
				}
				dirty = true;
			}
		}
		// Key 0 hides the cursor; updateButtonStates shows buttons only while cursorHidden is 0.
		cursorHidden = keyCode == 0 ? (byte) 1 : (byte) 0;
	}

	private void downloadCurrentPage() {
		final Page page = WebClient.instance.getCurrentTab().getPage();
		String url = page.getUrl();

		if (url.length() >= 9 && !page.hasFlag(3)
				&& (!StreamUtil.isUrl(url) || !StreamUtil.startsWith(url, "https://"))) {
			final Page currentPage = WebClient.instance.getCurrentTab().getPage();
			final String url3 = currentPage.getUrl();
			if (!StreamUtil.isInternalUrl(url3)) {
				final String fileName3 = extractFileName(url3);

				WebClient.instance.openUrl(joinFields("ext:add_dl/", new String[] {
						url3, currentPage.name, null, fileName3, null, null }), 0);
			}
			return;
		}

		// Otherwise the already loaded bytes are saved under a name with a matching extension
		try {
			byte[] data;
			{
				final Page browserPage = this.getCurrentTab().getPage();
				// Flag 3 pages save their first entry, with its URL decoded from entries.
				if (browserPage.hasFlag(3)) {
					final short idx = 0;
					data = browserPage.content.getData(idx);
					url = browserPage.decodeUrl((byte[]) browserPage.entries
							.elementAt(idx));
				} else {
					data = browserPage.getData();
					url = browserPage.getUrl();
				}
			}
			// Nothing is offered when there is no data; any exception also ends the method without
			// a form.
			if (data == null || data.length == 0) {
				return;
			}

			String fileName = extractFileName(url);

			if (fileName != null && fileName.length() > 0) {

				// Names already ending in .png, .jpg or .gif are kept. Otherwise the type is
				// sniffed from the bytes and appended, so "a.php" holding JPEG bytes becomes
				// "a.php.jpg". Unknown bytes lose their last extension (when the dot is not the
				// first character) and get ".png", so "a.php" becomes "a.png".
				if (!(fileName.endsWith(".png") || fileName
						.endsWith(".jpg") || fileName.endsWith(".gif"))) {
					String extension;
					if (StreamUtil.isPng(data)) {
						extension = ".png";
					} else if (StreamUtil.isJpeg(data)) {
						extension = ".jpg";
					} else if (StreamUtil.isGif(data)) {
						extension = ".gif";
					} else {
						final int lastDot = fileName.lastIndexOf('.');
						if (lastDot > 0) {
							fileName = fileName.substring(0, lastDot);
						}
						extension = ".png";
					}

					fileName = StreamUtil.concat(fileName, extension);
				}
			}

			final String fileName2 = fileName;

			final byte[] suggestedFilename = StreamUtil.getBytes(fileName2);

			// The bytes are parked on the tab before the form is built.
			getCurrentTab().downloadData = data;
			buildDownloadForm(StreamUtil.getBytes(Strings.get(613)),
					suggestedFilename, TransferScreen.saveMode,
					"ext:ds", new SoftKey(Strings.get(613), (short) 105),
					new SoftKey(Strings.get(324), (short) 24),
					false, null);

		} catch (Exception e) {
		}
	}

	private int indexOfWindow(int windowId) {
		return StreamUtil.indexOf(pendingItems, focusIndex,
				windowId, true);
	}

	public final void updateSoftKeys() {

		final BrowserTab currentTab = getCurrentTab();
		if (currentTab == null) {
			return;
		}

		if (currentTab.isBrowsing()) {

			// The bar is rebuilt only when its mode does not match browsing, and the old selection
			// is put back afterwards.
			if (bottomBar.mode == 0) {
				final byte oldSelection = bottomBar.selectedIndex;
				buildTabBar();
				updateSoftKeys2();
				setTabIndex(oldSelection);
				dirty = true;
			}

			final BrowserTab currentTab2 = getCurrentTab();
			if (currentTab2 != null) {

				bottomBar.setEnabled(0, true);
				final Object[] backItem = (Object[]) bottomBar.getItem(0);
				final Page page;
				// A ready page with content keeps slot 0 enabled with the alternative values in
				// elements 2 and 3; otherwise slot 0 is back and is enabled only when going back
				// is possible off the start page.
				if ((page = currentTab2.getPage()) != null
						&& page.hasContent()
						&& page.isReady()) {

					backItem[2] = new Integer(89);
					backItem[3] = new Byte((byte) (-84));
				} else {
					backItem[2] = new Integer(78);
					backItem[3] = new Byte((byte) 12);
					bottomBar.setEnabled(0,
							currentTab2.canGoBack() && !currentTab2.isStartPage());
				}

				bottomBar.setEnabled(1, true);
				final Object[] forwardItem = (Object[]) bottomBar.getItem(1);

				// On the start page slot 1 gets the alternative values, sets element 4 to true and
				// stays enabled.
				if (currentTab2.isStartPage() == false) {
					forwardItem[2] = new Integer(79);
					forwardItem[3] = new Byte((byte) 11);
					bottomBar.setEnabled(1,
							currentTab2.canGoForward()
									&& currentTab2.isStartPage() == false);
				} else {
					forwardItem[2] = new Integer(82);
					forwardItem[3] = new Byte((byte) -83);
					forwardItem[4] = new Boolean(true);
				}
			}

		} else {
			if (bottomBar.mode == 3) {

				final byte oldSelection = bottomBar.selectedIndex;
				buildCommandBar();
				updateSoftKeys2();
				setTabIndex(oldSelection);
				dirty = true;
			}

			// The menu, BrowserState, popup and dialog branches return before postEvent(8).
			if (isMenuShown()) {
				return;
			}

			if (BrowserState.isActive()) {
				final SoftKey leftSk = BrowserState.getInstance().leftKey;
				final SoftKey cancelSk = BrowserState.getInstance().rightKey;

				setThreeSoftKeys(leftSk, BrowserState.getInstance().middleKey, cancelSk);

				return;
			} else if (isPopupVisible()) {
				setThreeSoftKeys(dialogManager.leftSoftKey, null,
						dialogManager.rightSoftKey);
				return;
			} else if (DialogManager.getInstance().isShowing()) {

				setSoftKeys(DialogManager.getInstance().leftKey,
						DialogManager.getInstance().rightKey);
				return;
			} else {

				SoftKey leftSk = currentTab.leftSoftKey;
				SoftKey rightSk = currentTab.rightSoftKey;
				SoftKey middleSk = currentTab.middleSoftKey;

				// On the home tab both keys are replaced unless the page is "lp_navi_useterms",
				// which keeps the tab's own keys.
				if (currentTab != WebClient.instance.browser.homeTab) {
					if (!currentTab.isStartPage()) {

						if (currentTab.overlay == null) {

							final Page page;
							if ((page = currentTab.getPage()) != null) {

								if (page.screen != null) {
									leftSk = ((BaseScreen) page.screen).leftKey;
									rightSk = page.screen.rightKey;
								}

								if (page.hasContent() && page.isReady()) {
									rightSk = helpLabel;
								}

								if (page.content != null
										&& page.content.rightSoftKey != null) {

									leftSk = page.content.leftSoftKey;
									rightSk = page.content.rightSoftKey;
								}

								// Right key fallback: a returnable previous page wins; with no
								// dialog shown, back if possible, else exit unless exactly one
								// pending item remains.
								if (rightSk == null) {
									final Page page2;
									if ((page2 = currentTab.getPreviousPage()) != null
											&& page2.isReturnable()) {
										rightSk = bottomButton;
									} else if (!isDialogShown()) {
										if (currentTab.canGoBack()) {
											rightSk = backButton;
										} else if (WebClient.instance.pendingItems.size() != 1) {
											rightSk = exitLabel;
										}
									}
								}
							}
						} else {
							leftSk = ((BaseScreen) currentTab.overlay).leftKey;
							rightSk = currentTab.overlay.rightKey;
						}

					} else {
						leftSk = homeItem;
						rightSk = bookmarkItem2;
					}

				} else if (!"lp_navi_useterms"
						.equals(currentTab.getPage().name)) {
					leftSk = null;
					rightSk = backButton;
				}
				setThreeSoftKeys(leftSk, middleSk, rightSk);
				// The overlay updates its keys after the three soft keys are set.
				if (currentTab.overlay != null) {
					currentTab.overlay.updateKeys();
				}
			}
		}
		postEvent(8);
	}

	public final void refreshLayout() {

		updateSoftKeys();
		updateButtonStates();
		updateScrollIndicator();

	}

	private Button createButton(int top, int bottom, int left,
			int right, int id, int y, Image bmn, boolean isMenuSetup) {
		final Button btn = new Button();
		btn.setBounds(top, bottom, left, right);
		btn.setMargins(0, 0, 0, 0);
		btn.fillColor = id;
		btn.borderColor = y;
		btn.image = bmn;
		btn.selected = isMenuSetup;
		btn.listener = this;
		return btn;
	}

	public final void createFloatButton() {

		if (browser.hasFloatButton() == false) {
			return;
		}

		if (this.buttonGroup == null) {
			this.buttonGroup = new Request();

			this.buttonGroup.setBounds(0, 0, WebClient.instance.getWidth(), WebClient.instance
					.getHeight());
			this.buttonGroup.init();
		}

		// The old button is removed first so repeated calls never stack float buttons.
		if (this.floatButton != null) {
			this.buttonGroup.remove(this.floatButton);
			this.floatButton = null;
		}
		this.floatButton = new Button();

		// The button is square, a sixth of the width: at 240 by 320 it is 40 by 40, placed on
		// touch devices at x 198 and y 320 - 1 - 34 - 40 - 1 = 244.
		int img_width = WebClient.instance.getWidth() / 6;
		int img_height = WebClient.instance.getWidth() / 6;

		Image img = Strings.loadImage(54);

		this.floatButton.setMargins(0, 0, 0, 0);
		this.floatButton.image = img;
		this.floatButton.listener = this;

		int x;
		int top;
		int pading_y;

		if (Platform.isTouchDevice()) {
			int fillColor = StreamUtil.setBits(Settings.values[422], 671088640);
			int borderColor = StreamUtil.setBits(fillColor, 335544320);

			this.floatButton.fillColor = fillColor;
			this.floatButton.borderColor = borderColor;
			x = WebClient.instance.getWidth() - 2 - img_width;
			top = WebClient.instance.getHeight() - 1
					- WebClient.instance.getWidth() / 7 - img_height;
			pading_y = 1;
		} else {
			this.floatButton.fillColor = 16777216;
			// Without touch the image is centred by its own size, but the bounds still use the
			// sixth-width size.
			x = (WebClient.instance.getWidth() - img.getWidth()) / 2;
			top = WebClient.instance.getHeight() - img.getHeight();
			pading_y = 3;
		}

		this.floatButton.setBounds(x, top - pading_y, img_width,
				img_height);

		this.buttonGroup.add(this.floatButton);
	}

	public final void updateButtonStates() {
		final BrowserTab currentTab = getCurrentTab();
		if (currentTab == null) {
			return;
		}

		final boolean isVisble = cursorHidden == 0;
		if (layoutMode == 1) {

			final boolean havePage = isVisble && currentTab.isBrowsing()
					&& !isLoadingPage()
					&& !DialogManager.getInstance().isShowing();
			// Selection 2 needs a usable page and no open pages; running effects always force 2.
			int newSelection = havePage && !hasOpenPages() ? 2 : 0;
			if (Effects.isRunning()) {
				newSelection = 2;
			}

			Request.setVisible(menuStyle, havePage);
			Request.setVisible(errorHandler, havePage
					&& currentTab.canGoBack());
			Request.setVisible(closeButton, havePage);
			setTabIndex(newSelection);

		} else if (layoutMode == 2) {
			int newSelection = isVisble && !hasOpenPages() ? 2 : 0;
			setTabIndex(newSelection);
		}

		if (Settings.browsingMode == 1) {
			final boolean isStand = cursorHidden == 0
					&& currentTab.isBrowsing()
					&& !isLoadingPage()
					&& !DialogManager.getInstance().isShowing();

			Request.setVisible(scrollUpButton, isStand);
			Request.setVisible(scrollDownButton, isStand);
		}

		if (browser.hasFloatButton()) {
			boolean isVisible = !isLoadingPage()
					&& 0 != alertScreen.selectedIndex && cursorHidden == 0
					&& !currentTab.isEditing();

			Request.setVisible(floatButton, isVisible);
		}

		// The start page shows menuStyle in the slot of errorHandler; other pages show
		// errorHandler.
		swapButtons(currentTab.isStartPage() ? (byte) 0 : (byte) 1);
	}

	public final void updateScrollIndicator() {

		final BrowserTab currentTab = getCurrentTab();
		if (currentTab == null) {
			return;
		}

		final Page activePage;
		if ((activePage = currentTab.getPage()) == null) {
			return;
		}

		final boolean hasInputBox = currentTab.isStartPage();

		if (!hasInputBox) {
			// Flag 23 records that the offset was shifted by getWidth() / 7 + 2, e.g. 36 at width
			// 240. It is added once on entering layoutMode 1 and taken back on leaving, so
			// repeated calls never accumulate; the return keeps the undo branch from running in
			// the same call.
			if (layoutMode == 1 && !activePage.hasFlag(23)) {
				final int d = getWidth() / 7 + 2;
				activePage.setOffset(0, activePage.offsetY + d);
				activePage.setFlag(23);
				return;
			}
			if (layoutMode != 1 && activePage.hasFlag(23)) {
				final int d = getWidth() / 7 + 2;
				activePage.setOffset(0, activePage.offsetY - d);
				activePage.clearFlag(23);
			}
		}
	}

	/**
	 * Requires buttonGroup, which only createFloatButton creates.
	 */
	public final void hideFloatButton() {

		this.buttonGroup.remove(this.floatButton);
	}

	// Puts one of the two toolbar buttons in the place of the other
	private void swapButtons(byte kind) {
		if (layoutMode != 1) {
			return;
		}
		Button current;
		Button replacement;
		switch (kind) {
		case 0:
			current = this.errorHandler;
			replacement = this.menuStyle;
			break;
		case 1:
			current = this.menuStyle;
			replacement = this.errorHandler;
			break;
		default:
			return;
		}
		int indexOf;
		if ((indexOf = buttonGroup.children.indexOf(current)) >= 0) {
			buttonGroup.children.setElementAt(replacement, indexOf);
		}
	}

	public final boolean onButtonEvent(Request button, int event) {
		switch (event) {
		case 0: {
			if (button != scrollUpButton && button != scrollDownButton) {
				break;
			}
			// Pressing a scroll button schedules a task after 1200 ms; releasing it scrolls one
			// step and cancels the timer.
			Object[] task = TaskTimer.createTask((byte) 2, new Object[] { button });
			TaskTimer.getInstance().schedule(task, 1200L);
			break;
		}
		case 2: {
			if (button == errorHandler) {
				runAction((byte) 12);
				break;
			}
			if (button == closeButton) {
				closeButton.selected = false;
				processEventInput(0);
				break;
			}
			if (button == menuStyle) {
				swapButtons((byte) 1);
				getCurrentTab().reload();
				break;
			}
			if (button == floatButton) {
				browser.showFloatMenu();
				break;
			}
			if (handleScrollButton(button)) {
				TaskTimer.getInstance().cancel();
				break;
			}
			byte actionId;
			if (button instanceof Button && (actionId = ((Button) button).actionId) != -1) {
				performAction(actionId, (byte) -1, ((Button) button).actionArg);
			}
			break;
		}
		default:
			break;
		}
		// Every event counts as consumed.
		return true;
	}

	public final void onTimer(int id) {
		switch (id) {
		case 0:
			TaskTimer.getInstance().cancel();
			break;
		default:
			break;
		}
	}

	public final boolean handleScrollButton(Request button) {
		if (button == scrollUpButton) {
			if (getCurrentTab().getPage().scroll(0, -1)) {
				postEvent(2359418);
			}
			// Returns true for a scroll button even if the page did not move; the repaint is
			// posted only when it moved.
			return true;
		}
		if (button == scrollDownButton) {
			if (getCurrentTab().getPage().scroll(0, 1)) {
				postEvent(2359418);
			}
			return true;
		}
		return false;
	}

	private void setLayoutState(int state) {

		// barLayout never becomes 3, so state 3 always posts 114.
		if (barLayout != state) {
			postEvent(114);
		}

		// state 3 restores the previous layout
		if (state == 3) {
			barLayout = menuStyle2;
		} else {
			menuStyle2 = barLayout;
			barLayout = (byte) state;
		}

		switch (barLayout) {
		case 0:
			contentHeight = (short) (cachedWidth);
			break;
		case 1:
			contentHeight = 0;
			break;
		default:
			break;
		}
		dirty = true;
	}

	public final int scrollLeft() {
		if (getCurrentTab().getPage().hasFlag(14)) {
			return 0;
		}
		final BrowserTab currentTab = getCurrentTab();
		int offset = 0;
		// Switching to view state 1 moves the tab up by the bar height and grows it by the same
		// amount, keeping its bottom edge. Top 40, bar 30, limit 10: top 10, height plus 30. The
		// move is skipped if top would drop below the limit, but the offset is still returned.
		if (keyHandler.selectedIndex == 0) {
			setViewState(1);
			offset = 0 - keyHandler.getHeight();
		}
		short contentWidth = cachedWidth;
		// In layoutMode 4 the limit is 0 instead of cachedWidth.
		if (layoutMode == 4) {
			contentWidth = 0;
		}
		if (currentTab.top + offset >= contentWidth) {
			currentTab.setTop(currentTab.top + offset);
			currentTab.setHeight(currentTab.height - offset);
		}
		dirty = true;
		return offset;
	}

	public final int scrollRight() {
		final BrowserTab currentTab;
		if ((currentTab = getCurrentTab()).isStartPage()) {
			return 0;
		}
		int offset = 0;
		if (keyHandler.selectedIndex == 1) {
			setViewState(0);
			offset = 0 + keyHandler.getHeight();
		}
		short contentWidth = cachedWidth;
		if (layoutMode == 4) {
			contentWidth = 0;
		}
		// The reverse move applies only when the tab sits exactly at the limit.
		if (currentTab.top == contentWidth) {
			currentTab.setTop(currentTab.top + offset);
			currentTab.setHeight(currentTab.height - offset);
		}
		dirty = true;
		return offset;
	}

	/**
	 * Acts only with at least two pending items, no menu, no active BrowserState and
	 * alertScreen.selectedIndex not 0; otherwise it returns without refreshing. Keys 1 or 50 enter
	 * the hasTitle mode only if bit 2 of keyFlags[0] is set, clearing it; otherwise they set bit 1
	 * unless barLayout is 2.
	 */
	private void processKeyFlags(int keyCode, int keyState, int[] keyFlags) {
		if (pendingItems.size() >= 2 && !isMenuShown()
				&& alertScreen.selectedIndex != 0 && !BrowserState.isActive()) {

			if (hasTitle) {
				switch (keyCode) {

				case -2003:
				case 8:
				case 49:
				case 53:
					// Key 8 acts here only when keyState is 2; any other state leaves hasTitle
					// set.
					if (keyCode == 8 && keyState != 2) {
						break;
					}
					layoutOverlay(true);
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
					postEvent(2359418);
					break;

				case -8:
					break;

				case 1:
				case 50:
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
					if (pendingEvents != 0) {
						postEvent(2);
					}
					break;

				case 2:
				case 52:
					selectPreviousTab();
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
					postEvent(2359418);
					break;

				case 5:
				case 51:
				case 54:
					selectNextTab();
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
					// 0x24007a equals 2359418, the value the other branches pass to postEvent.
					pendingEvents |= 0x24007a;
					break;

				case 6:
				case 56:
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 2);
					hasTitle = false;
					postEvent(2);
					break;

				// Any key not listed ends the hasTitle mode; -8 is ignored and keeps it.
				default:
					hasTitle = false;
					break;
				}

			} else if (keyCode == 1 || keyCode == 50) {
				if (StreamUtil.hasBits(keyFlags[0], 2)) {
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
					keyFlags[0] = StreamUtil.clearBits(keyFlags[0], 2);
					hasTitle = true;
					postEvent(2);
				} else if (barLayout != 2) {
					keyFlags[0] = StreamUtil.setBits(keyFlags[0], 1);
				}
			}
			refresh();
			return;
		}
	}
}
