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
import javax.microedition.lcdui.TextBox;

public final class AppContext extends BaseScreen2 implements CommandListener,
		Callback {
	public static int unsetValue = -99999;

	private Page savedPage = null;

	public int selectedIndex = -1;

	public WebClient webClient = null;

	public Display display = null;

	public BrowserTab currentView = null;

	private byte mode = -1;

	public byte viewState = -1;

	public Vector entries = new Vector(4);

	public int retryCount = 0;

	public static byte activeKind = -1;

	public static byte layoutMode = 0;

	public static byte viewMode = 0;

	public static int[] colorTable = null;

	public static int[] colorTable2 = null;

	public Menu activeMenu = null;

	private Menu activeCanvas = null;

	private static long lastTickTime = 0L;

	public short fontSize = 0;

	public static Image[] icons = new Image[25];

	private boolean destroyed = false;

	public static boolean autoLoad = true;

	public static boolean disableSounds = true;

	public static long startTime = 0L;

	private static long startTime2;

	public Command2 homeItem;

	public Command2 backButton;

	private Command backCommand4;

	public Command2 downButton;

	public Command2 historyPanel;

	public Command2 backCommand8;

	public Command openCommand;

	public Command clearCommand;

	public Command backCommand2;

	public Command backCommand3;

	private Command closeCommand;

	public Command2 helpCommand;

	public Command2 aboutItem;

	private boolean dirty;

	public int pageCount = 0;

	public boolean busy2 = false;

	private static Timer refreshTimer = null;

	public Stack pageStack = new Stack();

	public static String buildType = "release";

	public Bar alertScreen;

	private Button closeButton;

	public short downloadFlags;

	public final void retryDownload() {
		Page page = getCurrentTab().currentPage();
		try {
			if (this.saveFiles(getCurrentTab().pendingDownload, page)) {
				this.resetDownloadState();
				this.showPage(2);
				TransferScreen.instance.refresh();
			}
		} catch (Exception e) {
			// A plain Exception whose message is "exist" gets its own message. Every other failure
			// falls through to the generic error page.
			if (e.toString().trim().equals("java.lang.Exception: exist")) {
				this.showScreen(Strings.get(616), null);
			} else {
				this.showErrorPage();
			}

		}
	}

	public final void showErrorPage() {
		this.showConfirm(Strings.get(617),
				new String[] { Strings.get(614), Strings.get(615) });
		((BaseScreen2) this).fireEvent(2359418);
	}

	private boolean saveFiles(Object data, Page page) {
		this.showPage(1);
		if (TransferScreen.instance != null) {
			if (data instanceof String[]) {
				if (page != null) {
					String[][] pageField = page.form.getFields();
					data = applySavePath(PageFactory.findValue(pageField[0],
							pageField[1], "dwfn"), data);
				}
				TransferScreen.enqueue((String[]) data, TransferScreen.savePath,
						(byte) 0);
				return true;
			} else if ((data instanceof String[][]) && page != null) {
				String[][] pageField = page.form.getFields();
				boolean newFile = false;
				Exception error = null;

				// The index must match the "file" + i checkbox names built in showBatchPage. A
				// non-empty value marks the file as selected.
				for (int idx = 0; idx < ((String[][]) data).length; ++idx) {
					try {
						if (!PageFactory.findValue(pageField[0], pageField[1],
								Sleeper.concat("file", "" + idx)).equals("")) {
							TransferScreen.enqueue(((String[][]) data)[idx],
									TransferScreen.savePath, (byte) 0);
							newFile = true;
						}
					} catch (Exception e) {
						// Only the first failure is kept, and the remaining files are still tried.
						// The method returns true if any file was queued, even when an error was
						// also shown.
						if (error == null) {
							error = e;
						}
					}

				}

				if (error != null) {
					if (error.toString().trim().equals("java.lang.Exception: exist")) {
						this.showScreen(Strings.get(381),  (Displayable) null);
					} else {
						this.showErrorPage();
					}
				} else if (!newFile) {
					this.showScreen(Strings.get(382), (Displayable) null);
				}

				return newFile;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Puts sp into slot 3 of the passed array in place and returns that same array. Arrays of
	 * exactly three elements reach the empty catch and come back unchanged.
	 */
	private static Object applySavePath(String sp, Object data) {
		Object result = data;
		if (sp != null && sp.length() > 0) {
			String[] p;
			if ((p = (String[]) data).length < 3) {
				return result;
			}

			try {
				if (p[3] != sp) {
					p[3] = sp;
				}
			} catch (Exception e) {
			}

			return data;
		} else {
			return result;
		}
	}

	/**
	 * The tab is closed first, so the fields cleared below belong to whichever tab becomes current
	 * afterwards.
	 */
	public final void resetDownloadState() {
		this.closeCurrentTab();
		((BaseScreen2) this).fireEvent(2359418);
		if (this.getCurrentTab() != null) {
			this.getCurrentTab().pendingDownload = null;
			this.getCurrentTab().formData = null;
		}

		Platform.refresh();
	}

	private final void saveFileToDisk() {
		String[][] a = this.getCurrentTab().currentPage().form.getFields();
		String url = PageFactory.findValue(a[0], a[1], "dwfn");
		TransferScreen t = new TransferScreen(this);
		byte[] d = this.getCurrentTab().download.data;
		int l = d.length;
		t.writeFile(TransferScreen.savePath, url, d);
		TransferScreen.instance.addEntry(TransferScreen.savePath, url, l, (byte) 0);
	}

	private final void showUrlInput() {
		int length = Platform.getInstance().clampSize(512);
		TextBox sc = new TextBox(Strings.get(656), "", length, 4);
		sc.addCommand(this.backCommand4);
		sc.addCommand(this.backCommand3);
		sc.addCommand(this.clearCommand);
		sc.addCommand(this.backCommand2);
		sc.addCommand(this.openCommand);
		sc.setCommandListener(this);
		this.display.setCurrent(sc);
	}

	private final boolean startDownload(String url) {
		Page p = Page.create();
		String[] info = new String[] { url, null, null, null, null, null, null };
		info = Sleeper.normalizeInfo(info[0], info[1], info[2], info[3], info[4], info[5],
				info[6]);
		this.buildDownloadPage(p, info, (byte) 1);
		this.createTab((byte) 2, p, (byte) 0);
		return true;
	}

	public final void downloadWithInfo(BrowserTab tab, String[] info) {
		this.handleDownloadInfo(tab, info);
	}

	private void handleDownloadInfo(BrowserTab tab, String[] info) {
		try {
			if (tab == null) {
				tab = this.getCurrentTab();
			}

			// Copying into seven slots means normalizeInfo always gets seven arguments, with the
			// absent tail left null. An info array longer than seven throws, and the outer catch
			// drops it silently.
			String[] infoArr = new String[7];
			System.arraycopy(info, 0, infoArr, 0, info.length);
			String[] di;
			// Names ending in ".uct" are queued directly as kind 3 and only produce a message.
			// Everything else gets a download page in the tab.
			if ((di = Sleeper.normalizeInfo(infoArr[0], infoArr[1], infoArr[2], infoArr[3],
					infoArr[4], infoArr[5], infoArr[6]))[3] != null
					&& di[3].endsWith(".uct")) {
				String[] dInfo = di;
				String msg;
				if (Settings.getLevel() >= 5) {
					msg = Sleeper.concat3(Strings.get(112), ",", Strings.get(49));
				} else if (this.busy2) {
					msg = Strings.get(50);
				} else {
					this.busy2 = true;
					TransferScreen.enqueue(dInfo,  null, (byte) 3);
					msg = Strings.get(53);
					TransferScreen.instance.refresh();
				}

				WebClient.appContext.showScreen(msg, (Displayable) null);
			} else {
				Page page = Page.create();
				this.buildDownloadPage(page, di, (byte) 0);
				tab.loadPage(page);
			}

			((BaseScreen2) this).fireEvent(2359418);
		} catch (Exception e) {
		}

	}

	private void buildDownloadPage(Page page, String[] info, byte act) {
		try {
			String targetUrl = info[3];
			page.reset();
			page.beginContent();
			page.setTitle(Strings.get(89));
			page.addText(" ");
			StyleBuilder st = new StyleBuilder();
			st.set(10, 38, (byte) 16);
			page.setStyle(st);
			String label = Strings.get(103);
			page.addText(Sleeper.concat(label, ": "));
			page.addText(targetUrl);
			page.newLine();
			String downLinkBy;
			short type;
			// Base type is 3 for jar/jad or descriptor types and 5 otherwise. The add-to-list link
			// later ORs in 32 for installable items or 8 for the rest, and AppConfig.apply
			// receives the result.
			if (!isJarOrJad(info[0]) && !isDescriptorType(info[5])) {
				downLinkBy = Strings.get(105);
				type = 5;
			} else {
				downLinkBy = Strings.get(104);
				type = 3;
			}

			page.addText("  ");
			if ((isJarOrJad(info[0]) || isDescriptorType(info[5]))
					&& Platform.supportsInstall()) {
				page.beginLink(Sleeper.concat3("ext:dwbywap:", "||", info[0]), null);
				page.addText(Sleeper.concat(downLinkBy, Strings.get(115)));
			} else {
				page.beginLink(Sleeper.concat3("ext:dwbywap:", "||", info[0]), null);
				page.addText(downLinkBy);
			}

			page.endLink();
			page.newLine();
			if (Platform.supportsDownloadList()) {
				String addDownload = Strings.get(106);
				page.addText("  ");
				if (Platform.supportsInstall()
						&& (isJarOrJad(info[0]) || isDescriptorType(info[5]))) {
					type = (short) (type | 32);
					page.beginLink(joinFields("ext:add_dl/", info), null);
					page.addText(Sleeper.concat(addDownload, Strings.get(116)));
					page.endLink();
				} else {
					page.beginLink(joinFields("ext:add_dl/", info), null);
					page.addText(addDownload);
					page.endLink();
					type = (short) (type | 8);
				}

				page.newLine();
			}

			// Only act 0 adds a back link; startDownload passes 1.
			if (act == 0) {
				String back = Strings.get(107);
				page.addText("  ");
				page.beginLink("ext:back", null);
				page.addText(back);
				page.endLink();
			}

			this.getSettings();
			AppConfig.apply(page, type);
			page.finishLayout();
			page.commit();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns null for null parts. Each part is encoded and joined with "||" with no trailing
	 * separator, so parts {a, b} give prefix + "a||b" when encoding leaves them as is.
	 * parseAddDlParams splits on the same separator.
	 */
	public static String joinFields(String prefix, String[] parts) {
		if (parts == null) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer((parts.length << 1) + 1);
			sb.append(prefix);

			for (int idx = 0; idx < parts.length; ++idx) {
				sb.append(Sleeper.encode(parts[idx])).append(
						idx == parts.length - 1 ? "" : "||");
			}

			return sb.toString();
		}
	}

	private static String[] parseAddDlParams(String url) {
		final String splitCmd = "ext:add_dl/";
		String params = url.substring(splitCmd.length());
		return Sleeper.split(params, "||");
	}

	private void handleUcDwUrl(BrowserTab tab, String url) {
		if (Sleeper.isEmpty(url)) {
			return;
		}

		String dwStr = null;

		try {
			final String cmd = "ext:uc_dw:";
			// A url shorter than the prefix throws here. The empty catch leaves dwStr null, and
			// the next check then returns.
			dwStr = url.substring(cmd.length());
		} catch (Exception e) {
		}

		if (Sleeper.isEmpty(dwStr)) {
			return;
		}

		String[] infoArr;
		if ((infoArr = parseDwParams(dwStr)) == null) {
			return;
		}

		this.handleDownloadInfo(tab, infoArr);
	}

	/**
	 * Splits on "|" and returns null when the first field is empty. Only the first four fields are
	 * copied, then slots 1 and 3 are swapped, so "u|a|b|c|d" gives {u, c, b, a, null, null}; slots
	 * 4 and 5 are always null.
	 */
	private static String[] parseDwParams(String params) {
		String[] result = new String[6];
		String[] arr;
		if (Sleeper.isEmpty((arr = Sleeper.splitTokens(params, "|", true))[0])) {
			return null;
		} else {
			int numParams = arr.length;

			// copy at most the first four fields
			for (int i = 0; 4 >= numParams && i < numParams
					|| 4 < numParams && i < 4; ++i) {
				result[i] = arr[i];
			}

			// swap fields 1 and 3
			String tmp = result[3];
			result[3] = result[1];
			result[1] = tmp;
			return result;
		}
	}

	private void handleBatchDownload(BrowserTab tab, String url) {
		if (Sleeper.isEmpty(url)) {
			return;
		}

		String paramStr = null;

		try {
			final String cmd = "ext:uc_dw_batch:";
			paramStr = url.substring(cmd.length());
		} catch (Exception e) {
		}

		if (Sleeper.isEmpty(paramStr)) {
			return;
		}

		String[] infoArr;
		// "^" separates the entries. Entries whose first field is empty are dropped by
		// parseDwParams.
		if ((infoArr = Sleeper.splitTokens(paramStr, "^", true)) == null) {
			return;
		}

		final Vector allParams = new Vector();

		for (int i = 0; i < infoArr.length; ++i) {
			String[] singleParam;
			if ((singleParam = parseDwParams(infoArr[i])) != null) {
				allParams.addElement(singleParam);
			}
		}

		String[][] batchParams = new String[allParams.size()][];
		boolean changeName = false;

		for (int i = 0; i < allParams.size(); ++i) {
			batchParams[i] = (String[]) allParams.elementAt(i);
			// When both slot 2 and slot 3 are empty, the entry is rebuilt from its url and slot 1.
			if (batchParams[i][2] == null && batchParams[i][3] == null) {
				batchParams[i] = Sleeper.buildInfo(batchParams[i][0],
						batchParams[i][1]);
			}

			if (batchParams[i].length > 3 && Sleeper.needsSanitizing(batchParams[i][3])) {
				String safeName = sanitizeName(batchParams[i][3]);
				if (!safeName.equals(batchParams[i][3])) {
					batchParams[i][3] = safeName;
					// Set when any name changed, so the page can show the renamed-files notice.
					changeName = true;
				}
			}
		}

		showBatchPage(tab, Strings.get(608), "ext:dwsave", changeName, batchParams);
	}

	private void showBatchPage(BrowserTab tab, String topBarTitle,
			String cmdUrl, boolean changeName, Object extraDataObj) {
		try {
			Page page;
			(page = Page.create()).isForm = true;
			page.setType(7);
			page.setTitle(topBarTitle);
			page.setAction(cmdUrl);
			String saveLabel;
			int maxIndex;
			// Only a String[][] builds content. Any other value still pushes an empty form page.
			if (extraDataObj instanceof String[][]) {
				String[][] extraData = (String[][]) extraDataObj;
				// saveFiles later reads this array back from the tab, so its order must match the
				// checkbox indices below.
				tab.pendingDownload = extraData;
				page.reset();
				page.beginContent();
				maxIndex = Sleeper.lengthFor(activeKind) + 4;
				int nameItemId = page.addForm(Sleeper.toBytes(cmdUrl), 1, 0, null, null);
				page.addText(Strings.get(611));
				byte[] dwUrlName = Sleeper.toBytes("dwurl");
				byte[] saveToUrl = Sleeper.toBytes((saveLabel = TransferScreen.savePath) == "/" ? Strings.get(612) : saveLabel);
				page.addInput(nameItemId, dwUrlName, dwUrlName, saveToUrl,
						saveToUrl, null, -1, this.downloadFlags, maxIndex, 2, 0);
				page.newLine();
				saveLabel = Strings.get(40);
				page.addText(Sleeper.concat(saveLabel, ":"));
				page.newLine();

				for (int i = 0; i < extraData.length; ++i) {
					String fieldName = Sleeper.concat("file", "" + i);
					page.addCheckbox(nameItemId, fieldName, fieldName, fieldName);
					page.addText(extraData[i][3]);
					page.newLine();
				}

				page.addSubmit(nameItemId, "down", topBarTitle, activeKind);
				StyleBuilder st = new StyleBuilder();
				st.set(4, 16711680, (byte) 17);
				page.setStyle(st);
				page.newLine();
				page.newLine();
				page.newLine();
				saveLabel = Strings.get(632);
				page.addText(Sleeper.concat("  ", saveLabel));
				page.newLine();
				if (changeName) {
					page.setStyle(st);
					page.addText(Sleeper.concat(Strings.get(619), Strings.get(620)));
					page.newLine();
				}

				page.setStyle(st);
				page.addText(Strings.get(636));
				page.newLine();
				page.finishLayout();
				page.commit();
			}

			this.pushPage(
					page,
					new Command2(topBarTitle, (short) 103),
					new Command2(Strings.get(324),
							(short) 24));
		} catch (Exception e) {
		}

	}

	public final void handleDownloadCommand(BrowserTab tab, String[] info,
			byte act) {
		switch (act) {
		case 0: {
			String[] fileInfo = info;
			try {
				// Same rebuild as in the batch path when no name fields are present.
				if (fileInfo[2] == null && fileInfo[3] == null) {
					fileInfo = Sleeper.buildInfo(fileInfo[0], fileInfo[1]);
				}
			} catch (Exception e) {
			}
			tab.pendingDownload = fileInfo;
			byte[] title = Sleeper.toBytes(Strings.get(608));
			boolean changeName = false;
			String fileName;
			if (tab.pendingDownload != null && tab.pendingDownload instanceof String[]) {
				String[] pending;
				if ((pending = (String[]) tab.pendingDownload).length > 3 && pending[3] != null
						&& pending[3].length() > 0) {
					// changeName drives the notice on the form that the sanitized name differs
					// from the one offered.
					if (!(fileName = sanitizeName(pending[3])).equals(pending[3])) {
						changeName = true;
					}
				} else {
					fileName = Strings.get(610);
				}
			} else {
				fileName = Strings.get(610);
			}
			this.buildDownloadForm(title, Sleeper.toBytes(fileName),
					TransferScreen.savePath, "ext:dwsave", new Command2(
							Strings.get(325), (short) 103), new Command2(
							Strings.get(324), (short) 24), changeName,
					tab.pendingDownload);
			return;
		}
		case 1:
			this.openExternal(info[0]);
			break;
		default:
			break;
		}
	}

	private final void sendSaveToRequest() {
		BrowserTab tab;
		if ((tab = this.getCurrentTab()) == null) {
			return;
		}

		Page p;
		if ((p = tab.currentPage()) == null) {
			return;
		}

		int image;
		// Needs a focused element on a page with a usable url. Only image elements or kind 14 go
		// on.
		if ((image = p.focusIndex) == -1 || p.url == null
				|| Sleeper.isInvalidUrl(p.url)) {
			return;
		}

		byte[] iii = Page.getElementInfo(p.elements, image);
		if (!Page.isImageType(iii[0]) && iii[0] != 14) {
			return;
		}

		// keys and values are parallel lists and must grow together before being copied into the
		// request arrays.
		Vector keys = new Vector();
		Vector values = new Vector();
		keys.addElement("command");
		values.addElement("saveto");
		keys.addElement("page_url");
		values.addElement(p.url);
		String link = p.getLinkUrl();
		byte[] image_type;
		if (Page.isImageType((image_type = (byte[]) ((Object[]) p.getElements(
				p.elements, p.focusIndex).elementAt(0))[0])[0])) {
			// For images, the image url is used unless it is null or at most four characters, in
			// which case the link url is used.
			if ((link = p.getImageUrl()) == null || link.length() <= 4) {
				link = p.getLinkUrl();
			}

			if (link != null) {
				keys.addElement("img_url");
				values.addElement(link);
			}
		} else if (link != null) {
			if (Sleeper.isInvalidUrl(link)) {
				keys.removeAllElements();
				values.removeAllElements();
				return;
			}

			keys.addElement("link_url");
			values.addElement(link);
		}

		// For direct pages the cookies go along; the link cookie is labelled as an image or a link
		// cookie by the element kind.
		if (p.isWapDirect()) {
			keys.addElement("wap_direct");
			values.addElement("");
			CookieManager.getInstance();
			String a1 = CookieManager.getCookie(link);
			keys.addElement(Page.isImageType(image_type[0]) ? "img_cookie"
					: "link_cookie");
			values.addElement(a1);
			CookieManager.getInstance();
			String a2 = CookieManager.getCookie(p.url);
			keys.addElement("page_cookie");
			values.addElement(a2);
		}

		String[] key = new String[keys.size()];
		String[] value = new String[values.size()];
		keys.copyInto(key);
		values.copyInto(value);
		this.startTask(PageFactory.buildRequest(key,
				value, null), PageFactory.buildTarget(tab,
				0, PageFactory.createPage(0)));
	}

	private final void handleNetdiskDownload(String url, BrowserTab tab) {
		String cmdStr = "ext:dl_by_netdisk:";

		// Everything after the command prefix is split on "|". Field 0 is the link and field 3
		// serves as both reference and page url, so at least four fields are required.
		url = url.substring(url.indexOf(cmdStr) + cmdStr.length());
		String[] arr = Sleeper.split(url, "|");
		CookieManager.getInstance();
		String cookie = CookieManager.getCookie(arr[0]);
		String[] entry = new String[] { "wap_direct", "command", "link_url",
				"link_ref", "page_url", "link_cookie" };
		String[] value = new String[] { "", "uclx", arr[0], arr[3], arr[3],
				cookie };
		this.startTask(PageFactory.buildRequest(entry, value, arr[3]), PageFactory.buildTarget(tab,
				0, PageFactory.createPage(0)));
	}

	private final void downloadCurrentLink() {
		BrowserTab tab;
		if ((tab = this.getCurrentTab()) == null) {
			return;
		}

		Page page;
		if ((page = tab.currentPage()) == null) {
			return;
		}

		byte[] iii;
		if (!Page.isImageType((iii = Page.getElementInfo(page.elements,
				page.focusIndex))[0])
				&& iii[0] != 14) {
			return;
		}

		byte[] image_type = (byte[]) ((Object[]) page.getElements(
				page.elements, page.focusIndex).elementAt(0))[0];
		String link;
		if (Page.isImageType(image_type[0])) {
			if ((link = page.getImageUrl()) == null || link.length() <= 4) {
				link = page.getLinkUrl();
			}
		} else {
			link = page.getLinkUrl();
		}

		if (Sleeper.isInvalidUrl(link)) {
			return;
		}

		// Direct pages build the download page locally; other pages ask the server with a
		// "download" command.
		if (page.isWapDirect()) {
			this.handleDownloadInfo(tab, new String[] { link,
					page.url, null, null, null, null });
		} else {
			String ref = page.url;
			if (link != null) {
				Object[] entry = PageFactory.buildRequest(new String[] { "command",
						"url", "ref" }, new String[] { "download", link,
						ref == null ? "" : ref }, null);
				Page target = PageFactory.createPage(0);
				this.startTask(entry, PageFactory.buildTarget(this.getCurrentTab(),
						0, target));
			}
		}

		this.postEvent(2359418);
	}

	private final void openMainPage() {
		this.showPage(0);
	}

	/**
	 * The transfer view is created once and reused. Target 0 pushes it, and target 2 only shows a
	 * message and returns before mode is touched and before the event fires.
	 */
	private void showPage(int target) {
		if (this.currentView == null) {
			this.currentView = new BrowserTab(this);
			Page page = Page.create();
			BrowserTab view = this.currentView;
			TransferScreen screen;
			((BaseScreen) (screen = new TransferScreen(this,
					(byte) 0))).attach(page);
			page.setHandler(screen);
			this.currentView.loadPage(page);
			this.currentView.handler = screen;
		}

		if (target == 0) {
			this.pushLayer(this.currentView, (Menu) null, (Object) null);
			this.refreshLayout();
		} else if (target == 2) {
			this.showScreen(Strings.get(621), this);
			return;
		}

		// Once mode is 0 it is never changed here again.
		if (this.mode != 0) {
			this.mode = (byte) target;
		}

		((BaseScreen2) this).fireEvent(2359418);
	}

	private final void openDownloadList() {
		this.pushListScreen(0, 0);
	}

	private void pushListScreen(int kind, int index) {
		Page page = Page.create();
		// The page must be pushed first; the peek that follows relies on it to find the tab that
		// owns it.
		this.pushPage(page, (Command2) null, (Command2) null);
		BaseScreen browser = new FileBrowser(this,
				(BrowserTab) this.pageStack.peek(), kind, index);
		((BrowserTab) this.pageStack.peek()).handler = browser;
		browser.attach(page);
		page.setHandler(browser);
	}

	private void showStatusMessage() {
		// Toggles between 0 and savedMode. The result indexes a five-entry table, so savedMode
		// must be in 0..4.
		Settings.mode = Settings.mode == 0 ? Settings.savedMode : (byte) 0;
		Settings.save();
		byte index = Settings.mode == 0 ? (byte) 0 : Settings.savedMode;
		this.showScreen(Strings.get(new int[] { 148, 149, 150, 151, 152 }[index]),
				(Displayable) null);
	}

	private void closeSession() {
		Sleeper.reset();
		this.refreshLayout2();
		this.layoutComponents(true);
		this.dirty = true;
	}

	public final void quitApp() {
		// Set before shutdown so a pauseApp arriving afterwards does not save a second time.
		// notifyDestroyed runs in finally even if shutdown throws.
		this.destroyed = true;
		try {
			shutdown(true);
		} catch (Exception e) {
		} finally {
			this.webClient.notifyDestroyed();
		}
	}

	public final void pauseApp() {
		if (!this.destroyed) {
			shutdown(false);
		}

	}

	/**
	 * Pending transfers are saved first, and Storage.close comes last after every other save. quit
	 * decides whether saved tasks are marked paused.
	 */
	private static void shutdown(boolean quit) {
		if (TransferScreen.instance != null && TransferScreen.hasActiveTasks()) {
			persistState(quit);
		}

		Settings.exiting = true;
		Settings.saveState();
		Settings.saveConfig();
		DeviceInfo.getInstance().save();
		if (isSyncEnabled()) {
			CookieManager.getInstance().save();
		}

		Storage.close();
	}

	public static void persistState(boolean shouldPause) {
		if (TransferScreen.instance != null) {
			TransferScreen.saveTasks(TransferScreen.tasks, shouldPause);
		}

	}
}
