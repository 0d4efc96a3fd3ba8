/*
 * Builds and runs pop-up menus with nested submenus, drawn on the app's graphics context and
 * driven by keys and pointer events. Each item is an Object[] record stored in items, and each
 * submenu is a child Menu found through the item's ids[4]. layout sizes and places the box on
 * every paint, and paint then writes each visible row's position into its record; itemAt,
 * selectMatching and positionSubmenu read those positions, so pointer handling and submenu
 * placement depend on a previous paint. Key and pointer input go to the deepest open submenu found
 * by getActiveMenu, and activation either opens a submenu or reports the item to AppContext.
 * updateEnabledStates sets each record's enabled flag from browser, transfer and file state,
 * chosen by the menu's type.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A root menu and the submenus created by addSubmenu form a tree that hide, setFocus,
 * getActiveMenu and paint walk through parent and children.
 */
public final class Menu {

	/**
	 * Chooses which rules updateEnabledStates applies; at -125 it also drops the number prefix and
	 * maps digit keys from '0' instead of '1'. Submenus copy it from their parent in addSubmenu.
	 */
	public int            type              = -1;

	/**
	 * Set only by addSubmenu; dismiss climbs this link to reach the root before hiding.
	 */
	public Menu            parent            = null;
	/**
	 * Each element is the Object[4] record built by addItem, and layout, paint and itemAt cast to
	 * that layout directly.
	 */
	private Vector         items             = new Vector();

	/**
	 * Created on the first addSubmenu; a child's position in this vector is the value stored in
	 * its item's ids[4].
	 */
	private Vector         children;
	public boolean         visible           = false;
	/**
	 * setFocus(true) clears this flag on the direct parent and children, and getActiveMenu stops
	 * descending at the menu that holds it.
	 */
	private boolean         hasFocus         = false;

	/**
	 * -1 means no selection; layout then picks the first enabled item, and hide resets it to -1.
	 */
	public int            selectedIndex     = -1;
	/**
	 * Index of the first drawn row; moveSelection and setSelected keep the selection inside
	 * scrollOffset..scrollOffset+visibleCount-1.
	 */
	private int            scrollOffset      = 0;
	/**
	 * Set by layout: every item when the menu fits the screen, otherwise as many whole rows as fit
	 * between the two scroll buttons.
	 */
	private int            visibleCount      = 0;

	/**
	 * Top-left corner computed by layout from the anchor and positionMode, then clamped to
	 * screenBounds.
	 */
	private int            x                 = 0;
	private int            y                 = 0;
	private int            anchorX           = 0;
	private int            anchorY           = 0;
	public int            width;
	private int            height;
	private int           itemWidth;
	private int            itemHeight;
	/**
	 * Widest suffix label plus 2 pixels; layout only raises it, so every row reserves the same
	 * space for a suffix box.
	 */
	private int            suffixWidth        = 0;

	public int       font              = 0;

	/**
	 * Horizontal inset on each side of the text; layout sets it to 6 when compactMode is on.
	 */
	private int             padding           = 4;

	/**
	 * Vertical space above and below the text in a row; also offsets the suffix box and image from
	 * the row top.
	 */
	private int             rowPadding        = 3;

	/**
	 * Three slots: a marker in [0] that isUpEntry tests, then the x and y recorded by paint. paint
	 * creates it when the menu first becomes scrollable, and itemAt reads it only when scrollable
	 * is set.
	 */
	private int[]          upButtonBounds    = null;
	private int[]          downButtonBounds  = null;
	private boolean         scrollable        = false;
	private int            scrollButtonSize  = 10;

	/**
	 * Which corner the anchor names: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, as
	 * applied in layout.
	 */
	private int             positionMode      = 0;

	/**
	 * When set, paint widens the clip by 5 pixels upward and draws a small wedge above the top
	 * edge.
	 */
	public boolean         showArrows        = false;

	/**
	 * Places the wedge: 0 near the left, 1 centred, 2 near the right.
	 */
	public byte             align             = 0;

	/**
	 * Shared by all menus as x, y, width, height; setScreenSize fills it and layout clamps every
	 * menu to it.
	 */
	private static int[]   screenBounds      = new int[4];

	public static boolean  compactMode       = false;
	/**
	 * Remembers a pointer event of type 0 that hit no menu, so a later type 2 outside all menus
	 * dismisses the tree.
	 */
	private boolean         pressedOutside       = false;

	public Menu() {

	}

	public Menu(int type) {

		this.type = type;
	}

	/**
	 * Both this and addPlainItem add an item without an image; the returned record is the same
	 * array held in items, so changes made through it show in the menu.
	 */
	public final Object addTextItem(String text, int id) {

		return addItem(text, id, null);
	}

	public final Object addPlainItem(String text, int id) {

		return addItem(text, id, null);
	}

	/**
	 * New records start enabled with no submenu and position 0,0 until paint records where the row
	 * is drawn. Ids are not checked, so two items may share one.
	 */
	public final Object addItem(String text, int id, Image image) {

		// ids: id, drawn x, drawn y, enabled flag, submenu index (-1 = none)
		int[] ids = new int[5];
		ids[0] = id;
		ids[1] = 0;
		ids[2] = 0;
		ids[3] = 1;
		ids[4] = -1;

		// item: ids, text, suffix text, image
		Object[] item = new Object[4];
		item[0] = ids;
		item[1] = text;
		item[2] = null;
		item[3] = image;

		items.addElement(item);
		return item;
	}

	/**
	 * The item just appended is last in items, and its ids[4] receives the child's position in
	 * children, so the first submenu gets 0 and the next gets 1. The child shares this menu's
	 * type, and parent is set so dismiss and setFocus can reach this menu.
	 */
	public final Menu addSubmenu(String text, int id) {

		addItem(text, id, null);
		Menu submenu = new Menu(type);

		int i = items.size() - 1;

		if (i >= 0 && i <= items.size() - 1) {

			if (children == null) {
				children = new Vector();
			}

			int[] submenuIds = (int[]) ((Object[]) items.elementAt(i))[0];
			int submenuIndex = children.size();
			submenuIds[4] = submenuIndex;
			submenu.parent = this;
			children.addElement(submenu);
		}

		return submenu;
	}

	/**
	 * Children go together with items, so submenu indices in ids[4] start again from 0 for items
	 * added afterwards.
	 */
	public final void clearItems() {

		items.removeAllElements();

		if (children != null) {
			children.removeAllElements();
		}
	}

	public static int none() {

		return -1;
	}

	public final boolean hasParent() {

		return (parent != null);
	}

	/**
	 * Focus is taken here, which also clears it on the parent and children; the callers then set
	 * the anchor, and layout places the box at the next paint.
	 */
	private void show() {

		visible = true;
		setFocus(true);
		AppContext.getInstance().onMenuShown(this);
	}

	/**
	 * Mode 0 puts the menu's top-left corner at (x, y), before clamping to the screen.
	 */
	public final void showAt(int x, int y) {

		show();
		setAnchor(x, y, 0);
	}

	/**
	 * Mode 2 makes bottomY the bottom edge with x fixed at 1, so the menu grows upward from that
	 * line.
	 */
	public final void showAtSide(int bottomY) {

		show();
		setAnchor(1, bottomY, 2);
	}

	/**
	 * Resets selection and scroll and hides every descendant recursively, so the next show lets
	 * layout choose the first enabled item again.
	 */
	public final void hide() {

		visible = false;
		hasFocus = false;
		selectedIndex = -1;
		scrollOffset = 0;
		hideChildren();
	}

	/**
	 * Works only when this menu is visible; it climbs to the root and hides the whole tree, but
	 * AppContext is told about this menu, not the root.
	 */
	public final void dismiss() {

		if (visible) {
			Menu m = this;

			while (m.parent != null) {
				m = m.parent;
			}

			if (m != null) {
				m.hide();
			}

			AppContext.getInstance().onMenuHidden(this);
		}
	}

	private void hideChildren() {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				((Menu) children.elementAt(i)).hide();
			}
		}
	}

	/**
	 * Finds the row whose id, painted x and painted y match the given record and that is enabled.
	 * Comparing the painted position tells apart two items that share an id.
	 */
	private void selectMatching(Object item) {

		Object[] itemArr = (Object[]) item;

		if (itemArr != null && itemArr.length > 0) {

			int[] itemIds = (int[]) itemArr[0];

			if (itemIds != null && itemIds.length > 0) {

				for (int i = 0; i < items.size(); i++) {

					int[] its = (int[]) ((Object[]) items.elementAt(i))[0];

					if (its[0] == itemIds[0] && its[1] == itemIds[1] && its[2] == itemIds[2] && its[3] > 0) {
						selectedIndex = i;
						break;
					}
				}
			}
		}
	}

	private void setAnchor(int x, int y, int mode) {

		this.anchorX = x;
		this.anchorY = y;
		this.positionMode = mode;
	}

	/**
	 * Only the direct parent and direct children lose focus; those calls pass false, so they do
	 * not recurse further up or down.
	 */
	public final void setFocus(boolean focused) {

		this.hasFocus = focused;

		if (this.hasFocus) {

			if (parent != null) {
				parent.setFocus(false);
			}

			if (children != null) {

				for (int i = 0; i < children.size(); i++) {

					((Menu) children.elementAt(i)).setFocus(false);
				}
			}
		}
	}

	/**
	 * Descends into the open submenu unless this menu itself has focus (hasFocus), so keys go to
	 * the deepest visible submenu.
	 */
	private Menu getActiveMenu() {

		if (!hasFocus && children != null) {

			for (int i = 0; i < children.size(); i++) {

				// A child returns itself when it holds focus or has no open descendant, so the
				// visibility test follows the first open branch down to its deepest menu.
				Menu m = ((Menu) children.elementAt(i)).getActiveMenu();

				if (m != null && m.visible) {
					return m;
				}
			}
		}

		return this;
	}

	/**
	 * Index below 0 wraps to the last item and scrolls so it sits on the bottom row: with 10 items
	 * and visibleCount 4 the selection becomes 9 and scrollOffset 6. Past the end wraps to 0 with
	 * scroll reset. An index in range leaves scrolling to moveSelection.
	 */
	private void setSelected(int index) {

		if (index == this.selectedIndex)
			return;

		if (index < 0) {
			this.selectedIndex = items.size() - 1;
			scrollOffset = this.selectedIndex - visibleCount + 1;
		} else if (index > items.size() - 1) {
			this.selectedIndex = 0;
			scrollOffset = 0;
		} else {
			this.selectedIndex = index;
		}
	}

	/**
	 * The check on hasSelectable comes first because moveSelection loops until it lands on an
	 * enabled item, and with none enabled it would never stop.
	 */
	private void selectPrevious() {

		if (!hasSelectable()) {
			selectedIndex = -1;
			return;
		}

		moveSelection(true);
	}

	private void selectNext() {

		if (!hasSelectable()) {
			selectedIndex = -1;
			return;
		}

		moveSelection(false);
	}

	/**
	 * Steps one row at a time and repeats until the selected record is enabled, so disabled rows
	 * are skipped. A continue in a do-while still runs the while test, so a step that only
	 * scrolled is checked too. Example: 6 items, visibleCount 4, scrollOffset 0, selection 3,
	 * moving down gives scrollOffset 1 and selection 4.
	 */
	private void moveSelection(boolean up) {

		do {

			// Computed before the step: true when the selection is on the last visible row and
			// more items lie below it.
			boolean shouldScroll = (selectedIndex - scrollOffset == visibleCount - 1) && (scrollOffset + visibleCount < items.size());

			if (up) {

				// At the top visible row with rows hidden above, scroll up one and move with it
				// instead of wrapping.
				if (selectedIndex == scrollOffset && scrollOffset > 0) {
					scrollOffset--;
					selectedIndex--;
					continue;
				}

				setSelected(selectedIndex - 1);

			} else {

				if (shouldScroll) {
					scrollOffset++;
					selectedIndex++;
					continue;
				}

				setSelected(selectedIndex + 1);
			}

		} while (!isEnabled(getSelectedItem()));
	}

	/**
	 * True if any record has ids[3] above 0; the selection movers use it to avoid looping forever.
	 */
	private boolean hasSelectable() {

		for (int i = 0; i < items.size(); i++) {
			int it = ((int[]) ((Object[]) items.elementAt(i))[0])[3];

			if (it > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null for no selection and for an index left beyond the list, such as after
	 * clearItems.
	 */
	public final Object getSelectedItem() {

		if (selectedIndex < 0 || selectedIndex >= items.size()) {
			return null;
		}

		return items.elementAt(selectedIndex);
	}

	private Object getItem(int index) {

		if (index < 0 || index >= items.size()) {
			return null;
		}

		return items.elementAt(index);
	}

	/**
	 * Hit test against positions written by the last paint; the comparisons are strict, so points
	 * exactly on an edge miss. Scroll buttons use itemWidth by scrollButtonSize and return the
	 * bounds array itself, which isUpEntry and isDownEntry recognise. Only the visible rows are
	 * checked.
	 */
	private Object itemAt(int x, int y) {
		int[] its;

		if (scrollable) {

			if (x > (upButtonBounds[1]) && x < (upButtonBounds[1] + itemWidth) && y > upButtonBounds[2] && y < (upButtonBounds[2] + scrollButtonSize)) {
				return upButtonBounds;
			}

			if (x > (downButtonBounds[1]) && x < (downButtonBounds[1] + itemWidth) && y > downButtonBounds[2] && y < (downButtonBounds[2] + scrollButtonSize)) {
				return downButtonBounds;
			}
		}

		for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
			Object[] item = (Object[]) items.elementAt(i);
			its = (int[]) item[0];

			if (x > its[1] && x < its[1] + itemWidth && y > its[2] && y < its[2] + itemHeight) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Runs layout first, so size and position follow the current items and anchor, then draws the
	 * box, rows and scroll buttons while recording row positions for itemAt. Children are painted
	 * after the clip is restored, so open submenus appear on top and are not cut by this box.
	 */
	public final void paint(GfxContext gc) {

		if (!visible)
			return;

		gc.setFont(font);

		Menu menu = this;

		menu.layout();

		// Font index of the current font, used for measuring text widths and the suffix box
		// height.
		int pf = StreamUtil.fontIndex(gc.getFont());
		gc.saveClip();

		if (menu.showArrows) {
			gc.clipRect((menu.x), (menu.y - 5), (menu.width), (menu.height + 5));
		} else {
			gc.clipRect((menu.x), (menu.y), (menu.width), (menu.height));
		}

		// Three layers, each with its own focused and unfocused colour: an inset fill, an inner
		// rectangle and the outer rounded rectangle.
		gc.setColor(menu.hasFocus ? Settings.colors[26] : Settings.colors[30]);
		gc.fillRect((menu.x) + 1, (menu.y) + 1, (menu.width) - 2, (menu.height) - 2);

		gc.setColor(menu.hasFocus ? Settings.colors[27] : Settings.colors[37]);
		gc.drawRect((menu.x) + 1, (menu.y) + 1, (menu.width) - 3, (menu.height) - 3);

		gc.setColor(menu.hasFocus ? Settings.colors[28] : Settings.colors[38]);
		gc.drawRoundRect((menu.x), (menu.y), (menu.width), (menu.height), 0);

		int arrowX;
		int arrowY;

		// Five lines, each 2 pixels shorter, one pixel further right and one higher, make a
		// triangle above the top edge; for i = 5 the first line runs from arrowX to arrowX + 9.
		if (menu.showArrows) {
			arrowX = (menu.x);
			arrowY = (menu.y);

			switch (menu.align) {
			case 0:
				arrowX += 10;
				break;
			case 2:
				arrowX += (menu.width) - 10 - 10 + 1;
				break;
			case 1:
				arrowX += ((menu.width) - 10 + 1) / 2;
				break;
			}

			for (int i = 5; i > 0; i--) {

				gc.setColor(menu.hasFocus ? Settings.colors[26] : Settings.colors[30]);
				gc.drawLine(arrowX, arrowY, arrowX + (i << 1) - 1, arrowY);

				arrowX++;
				arrowY--;
			}
		}

		// From here arrowX is reused as the running y of the next row, starting at the menu's top.
		arrowX = (menu.y);
		int[] its;

		if (menu.scrollable) {

			// The marker values in slot 0 let isUpEntry and isDownEntry tell these arrays apart
			// from item records.
			if (menu.upButtonBounds == null) {
				menu.upButtonBounds = new int[3];
				menu.upButtonBounds[0] = -65530;
			}

			if (menu.downButtonBounds == null) {
				menu.downButtonBounds = new int[3];
				menu.downButtonBounds[0] = -65531;
			}

			gc.setColor(menu.hasFocus ? Settings.colors[33] : Settings.colors[34]);

			gc.drawArrow((menu.x) + (((menu.width) - 10) / 2), arrowX + 2 + ((menu.scrollButtonSize - 10) / 2), 10, 10, 16);
			menu.upButtonBounds[1] = (menu.x);
			// The up button fills the first scrollButtonSize pixels, so rows start below it.
			menu.upButtonBounds[2] = arrowX;

			arrowX += menu.scrollButtonSize;
		}

		// Collects the hotkey letters already highlighted during this paint and is passed to
		// hotkeyIndex for each later row.
		String current = "";

		for (int i = menu.scrollOffset; i < menu.scrollOffset + menu.visibleCount; i++) {

			Object[] item = (Object[]) menu.items.elementAt(i);

			its = (int[]) item[0];
			// Recording the drawn position here is what itemAt, selectMatching and positionSubmenu
			// later rely on.
			its[1] = (menu.x);
			its[2] = arrowX;

			boolean selected = (menu.selectedIndex == i);

			if (selected) {
				gc.pushState();

				// The highlight is inset by half the padding on each side and 2 pixels at top and
				// bottom; pushState and popState keep the gradient's drawing changes out of the
				// text drawing below.
				gc.fillGradient(new int[] {
						Settings.colors[29],
						Settings.colors[53],
						Settings.colors[54],
						Settings.colors[55],
						Settings.colors[56] }, (menu.x) + menu.padding / 2, arrowX + 2, menu.itemWidth - menu.padding, menu.itemHeight - 4, 0, 5);

				gc.popState();
			}

			// Selected overrides disabled, which overrides normal; each has a focused and an
			// unfocused colour.
			int textColor = menu.hasFocus ? Settings.colors[33] : Settings.colors[34];

			if (its[3] == 0)
				textColor = menu.hasFocus ? Settings.colors[31] : Settings.colors[39];

			if (selected)
				textColor = menu.hasFocus ? Settings.colors[32] : Settings.colors[52];

			// Room for the text: itemWidth 120 with padding 4 gives 112, then 104 if the row has a
			// submenu arrow, less suffixWidth if it has a suffix.
			int textWidth = menu.itemWidth - menu.padding - menu.padding;

			if (its[4] >= 0)
				textWidth -= 8;

			if (item.length > 2 && item[2] != null)
				textWidth -= menu.suffixWidth;

			String text = (String) item[1];

			// The prefix counts from the absolute index, so the first item shows "1." and the
			// digit mapping in handleKey ('1' selects index 0) lines up with it.
			if (!Platform.isQwerty() && menu.type != -125) {
				text = StreamUtil.concat(String.valueOf(i + 1), ".", text);
			}

			int xPos = (menu.x);

			// Splits the text into the part before the hotkey, the hotkey letter in its own
			// colour, and the rest, moving xPos by each part's measured width; for "Save" with
			// index 0 the parts are "", "S" and "ave".
			if (Platform.isQwerty()) {

				gc.setColor(textColor);

				// highlight the shortcut letter of the item
				int breakIdx = StreamUtil.hotkeyIndex(text, current);

				if (breakIdx != -1) {
					String part1 = text.substring(0, breakIdx);
					gc.setColor(textColor);
					gc.drawClippedString(part1, (xPos) + menu.padding, arrowX, textWidth, menu.itemHeight, 1, 2, "...", false, 0);
					xPos += StreamUtil.stringWidth(pf, part1);

					String part2 = text.substring(breakIdx, breakIdx + 1);
					gc.setColor(Settings.colors[445]);
					gc.drawClippedString(part2, (xPos) + menu.padding, arrowX, textWidth, menu.itemHeight, 1, 2, "...", false, 0);
					current += part2;
					xPos += StreamUtil.stringWidth(pf, part2);

					String part3 = text.substring(breakIdx + 1);
					gc.setColor(textColor);
					text = part3;
				} else {
					gc.setColor(textColor);
				}
				gc.drawClippedString(text, (xPos) + menu.padding, arrowX, textWidth, menu.itemHeight, 1, 2, "...", false, 0);
			} else {

				gc.setColor(textColor);
				gc.drawClippedString(text, (xPos) + menu.padding, arrowX, textWidth, menu.itemHeight, 1, 2, "...", false, 0);
			}

			// The submenu arrow is 8 pixels square, sits inside the right padding and is centred
			// vertically in the row.
			if (its[4] >= 0) {
				gc.drawArrow((menu.x) + (menu.itemWidth) - menu.padding - 8, arrowX + (menu.itemHeight / 2) - 4, 8, 8, 8);
			}

			// The suffix box has width suffixWidth and the font's height, is right-aligned inside
			// the padding, and its label is centred across it; colours go disabled first, then
			// selected, then normal.
			if (item.length > 2 && item[2] != null) {
				int[] colors = new int[3];

				if (its[3] == 0) {
					colors[0] = Settings.colors[49];
					colors[1] = Settings.colors[50];
					colors[2] = Settings.colors[51];
				} else if (selected) {
					colors[0] = Settings.colors[46];
					colors[1] = Settings.colors[47];
					colors[2] = Settings.colors[48];
				} else {
					colors[0] = Settings.colors[43];
					colors[1] = Settings.colors[44];
					colors[2] = Settings.colors[45];
				}

				int boxWidth = menu.suffixWidth;
				int boxHeight = StreamUtil.fontHeight(pf);
				int boxX = (menu.x) + (menu.itemWidth) - menu.padding - boxWidth;
				int boxY = arrowX + menu.rowPadding;

				String suffix = (String) item[2];

				gc.setColor(colors[0]);
				gc.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);

				gc.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 0);

				gc.setColor(colors[1]);
				gc.drawLine(boxX + 1, boxY + 1, boxX + boxWidth - 2, boxY + 1);

				gc.setColor(colors[2]);
				gc.drawString(suffix, boxX + (boxWidth - StreamUtil.stringWidth(pf, suffix)) / 2, (arrowX) + menu.rowPadding);
			}

			Image img = (Image) item[3];

			// The image is placed 4 pixels in from the right edge and rowPadding below the row
			// top.
			if (img != null) {
				gc.drawImage(img, AppContext.getInstance(), (menu.x) + (menu.itemWidth) - img.getWidth() - 4, (arrowX) + menu.rowPadding, 20);
			}

			arrowX += menu.itemHeight;
		}

		// The down button is drawn just after the last visible row, and its recorded y is where
		// itemAt tests for it.
		if (menu.scrollable) {

			gc.setColor(menu.hasFocus ? Settings.colors[33] : Settings.colors[34]);
			gc.drawArrow((menu.x) + (((menu.width) - 10) / 2), (arrowX) - 2 + ((menu.scrollButtonSize - 10) / 2), 10, 10, 32);
			menu.downButtonBounds[1] = (menu.x);
			menu.downButtonBounds[2] = arrowX;
		}

		AppContext.getInstance().drawShadow(gc, (menu.x), (menu.y), (menu.width) + 1, (menu.height) + 1);
		gc.restoreClip();

		paintChildren(gc);
	}

	/**
	 * Each child's paint returns at once unless it is visible, so only open submenus are drawn.
	 */
	private void paintChildren(GfxContext gc) {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				Menu m = (Menu) children.elementAt(i);
				m.paint(gc);
			}
		}
	}

	/**
	 * Recomputes the geometry every paint. suffixWidth and itemWidth only ever grow through
	 * Math.max, so widths never shrink after items change. When there is no selection, it also
	 * picks the first enabled item.
	 */
	public final void layout() {

		if (compactMode) {
			padding = 6;
			rowPadding = 6;
			scrollButtonSize = 20;
		}

		// The widest suffix is found first so the width pass below can add the same suffix space
		// to every row.
		for (int i = 0; i < items.size(); i++) {

			Object[] item = (Object[]) items.elementAt(i);

			if (item.length > 2 && item[2] != null) {

				int w = StreamUtil.stringWidth(font, (String) item[2]) + 2;
				suffixWidth = Math.max(suffixWidth, w);
			}
		}

		int maxImgHeight = 0;
		int[] its;

		for (int i = 0; i < items.size(); i++) {

			Object[] item = (Object[]) items.elementAt(i);
			// Row width is text width plus both paddings plus suffixWidth plus 8; a submenu adds
			// 16, the number prefix adds the width of "8.", an image adds its width plus 8. Text
			// 60, padding 4, no extras: 60 + 8 + 0 + 8 = 76.
			int w = StreamUtil.stringWidth(font, (String) item[1]) + (padding << 1) + suffixWidth + 8;

			its = (int[]) item[0];

			if (its[4] >= 0) {
				w += 16;
			}

			// The first enabled row becomes the selection whenever none is set.
			if (selectedIndex == -1 && its[3] > 0) {
				selectedIndex = i;
			}

			if (!Platform.isQwerty() && type != -125) {
				w += StreamUtil.stringWidth(font, "8.");
			}

			Image img = (Image) item[3];

			if (img != null) {
				w += img.getWidth() + 8;
				maxImgHeight = Math.max(maxImgHeight, img.getHeight() + 2 * rowPadding);
			}

			itemWidth = Math.max(itemWidth, w);
		}

		if (itemWidth > screenBounds[2]) {
			itemWidth = screenBounds[2];
		}

		// Font height 14 with rowPadding 3 gives rows of 20 pixels, raised to the tallest image
		// plus twice rowPadding.
		itemHeight = StreamUtil.fontHeight(font) + 2 * rowPadding;
		itemHeight = Math.max(maxImgHeight, itemHeight);

		width = itemWidth;
		height = itemHeight * items.size();

		boolean scrollable = false;

		// When all rows are taller than the screen, two button heights are reserved and only whole
		// rows fit: screen 200, buttons 10, rows 20 gives (200 - 20) / 20 = 9 rows and a height of
		// 200.
		if (height > screenBounds[3]) {

			int itemSpace = screenBounds[3] - 2 * scrollButtonSize;
			visibleCount = itemSpace / itemHeight;
			height = itemHeight * visibleCount + 2 * scrollButtonSize;
			scrollable = true;
		} else {
			visibleCount = items.size();
		}

		this.scrollable = scrollable;

		switch (positionMode) {
		case 0:
			x = anchorX;
			y = anchorY;
			break;
		case 1:
			x = anchorX - width;
			y = anchorY;
			break;
		case 2:
			x = anchorX;
			y = anchorY - height;
			break;
		case 3:
			x = anchorX - width;
			y = anchorY - height;
			break;
		}

		// The box is pushed back inside the screen, left and top first, then right and bottom, so
		// the last two checks decide when both apply.
		if (x < screenBounds[0]) {
			x = screenBounds[0];
		}

		if (x > screenBounds[0] + screenBounds[2] - width) {
			x = screenBounds[0] + screenBounds[2] - width;
		}

		if (y < screenBounds[1]) {
			y = screenBounds[1];
		}

		if (y > screenBounds[1] + screenBounds[3] - height) {
			y = screenBounds[1] + screenBounds[3] - height;
		}
	}

	/**
	 * Static, so it sets the clamp area for every menu; the origin is always 0,0.
	 */
	public static void setScreenSize(int w, int h) {

		screenBounds[0] = 0;
		screenBounds[1] = 0;
		screenBounds[2] = w;
		screenBounds[3] = h;
	}

	/**
	 * Returns false for null, for the scroll-button int[] arrays and for records whose ids array
	 * has fewer than 5 slots.
	 */
	private static boolean isEnabled(Object item) {

		if (!(item instanceof Object[])) {
			return false;
		}

		Object[] itemArr = (Object[]) item;

		if (itemArr == null || itemArr.length <= 1) {
			return false;
		}

		int[] ids = (int[]) itemArr[0];

		if (ids == null || ids.length <= 4) {
			return false;
		}

		return ids[3] > 0;
	}

	public static boolean hasSubmenu(Object item) {

		if (!(item instanceof Object[])) {
			return false;
		}

		Object[] itemArr = (Object[]) item;

		if (itemArr == null || itemArr.length <= 1) {
			return false;
		}

		int[] ids = (int[]) itemArr[0];

		if (ids == null || ids.length <= 4) {
			return false;
		}

		return ids[4] >= 0;
	}

	/**
	 * Returns -1 for null, scroll-button arrays and short records, the same checks as isEnabled.
	 */
	public static int getItemId(Object item) {

		if (!(item instanceof Object[])) {
			return -1;
		}

		Object[] itemArr = (Object[]) item;

		if (itemArr == null || itemArr.length <= 1) {
			return -1;
		}

		int[] ids = (int[]) itemArr[0];

		if (ids == null || ids.length <= 4) {
			return -1;
		}

		return ids[0];
	}

	/**
	 * Item records are Object[], so only the int[] bounds arrays made by paint can match the
	 * marker.
	 */
	private static boolean isUpEntry(Object item) {

		if (!(item instanceof int[])) {
			return false;
		}

		int[] ids = (int[]) item;

		if (ids == null || ids.length <= 0) {
			return false;
		}

		return ids[0] == -65530;
	}

	private static boolean isDownEntry(Object item) {

		if (!(item instanceof int[])) {
			return false;
		}

		int[] ids = (int[]) item;

		if (ids == null || ids.length <= 0) {
			return false;
		}

		return ids[0] == -65531;
	}

	/**
	 * Routes to the deepest open submenu; event type 2 handles activation and closing, and type 0
	 * handles movement and shortcut keys. While any menu is open it returns true and posts event
	 * 128 for every key, known or not, so keys never pass through an open menu.
	 */
	public final boolean handleKey(int keyCode, int type) {

		Menu target = this.getActiveMenu();

		if (target != null && target.visible) {

			if (type == 2) {
				switch (keyCode) {
				case 8:
				case -6:
					target.activate(target.getSelectedItem());
					break;
				case -7:
					// Called on this menu rather than the target, but dismiss hides from the root
					// either way.
					this.dismiss();
					break;
				}
			} else if (type == 0) {
				switch (keyCode) {
				case 1:
					target.selectPrevious();
					break;
				case 6:
					target.selectNext();
					break;
				case 5:
					// These two keys are passed to AppContext with the target and a flag, 1 or 0,
					// and handled there.
					AppContext.getInstance().onMenuKey(target, 1);
					break;
				case 2:
					AppContext.getInstance().onMenuKey(target, 0);
					break;
				default:
					if (type == 0) {

						if (Platform.isQwerty()) {
							handleKeyboardInput(keyCode, target);
						} else if (KeyUtil.isDigitKey(keyCode)) {
							// The key code is looked up as a character: '1' gives index 0 through
							// '0' at 9, then '*' and '#'; for type -125 '0' gives 0. Any other key
							// gives -1, which getItem turns into null, so nothing happens.
							int idx = "1234567890*#".indexOf(keyCode);

							if (target.type == -125) {
								idx = "0123456789*#".indexOf(keyCode);
							}

							selectAndActivate(target, idx);
						}
					}
					break;
				}
			}

			AppContext.getInstance().postEvent(128);
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the shortcut map on every key press by asking hotkeyChar for each item in turn,
	 * passing the letters already used. A space means no shortcut; if two items return the same
	 * character, Hashtable.put keeps the later index. The lookup compares the key code directly
	 * with the character, so case matters.
	 */
	private static void handleKeyboardInput(int keyCode, Menu menu) {
		if (menu == null || menu.items == null) {
			return;
		}

		Hashtable charMap = new Hashtable();
		Vector menuItems = menu.items;
		String usedChars = "";

		for (int i = 0; i < menuItems.size(); i++) {
			Object[] item = (Object[]) menuItems.elementAt(i);
			char firstChar = StreamUtil.hotkeyChar((String) item[1], usedChars);
			usedChars += firstChar;

			if (firstChar != ' ') {
				charMap.put(new Character(firstChar), new Integer(i));
			}
		}

		Integer index = (Integer) charMap.get(new Character((char) keyCode));

		if (index != null) {
			selectAndActivate(menu, index.intValue());
		}

		charMap.clear();
	}

	/**
	 * Out-of-range or disabled indices do nothing. The selection is set before activate because
	 * positionSubmenu opens the submenu of the selected row.
	 */
	private static void selectAndActivate(Menu menu, int index) {
		Object selectedItem = menu.getItem(index);

		if (selectedItem != null && isEnabled(selectedItem)) {
			menu.setSelected(index);
			menu.activate(selectedItem);
		}
	}

	/**
	 * Lists the active menu and its ancestors, innermost first, and lets the first menu whose box
	 * strictly contains the point take the event. Type 0 collapses that menu's children, focuses
	 * it and selects the item under the point; type 1 does the same but steps the selection on
	 * scroll buttons; type 2 activates what is under the point. Returns true whenever a menu is
	 * open.
	 */
	public final boolean handlePointer(int x, int y, int eventType) {

		Menu activeMenu = this.getActiveMenu();

		if (activeMenu != null && activeMenu.visible) {

			Vector menuChain = new Vector();
			Menu current = activeMenu;
			do {
				menuChain.addElement(current);
				current = current.parent;
			} while (current != null);

			boolean handled = false;
			for (int q = 0; q < menuChain.size(); q++) {
				Menu menu = (Menu) menuChain.elementAt(q);
				if (x <= menu.x || x >= menu.x + menu.width || y <= menu.y || y >= menu.y + menu.height) {
					continue;
				}
				// itemAt depends on row positions recorded by the previous paint.
				Object item = menu.itemAt(x, y);
				handled = true;
				switch (eventType) {
				case 0:
					menu.hideChildren();
					menu.setFocus(true);
					AppContext.getInstance().postEvent(112);
					if (isDownEntry(item) || isUpEntry(item)) {
						break;
					}
					if (isEnabled(item)) {
						menu.selectMatching(item);
					}
					break;
				case 1:
					menu.hideChildren();
					menu.setFocus(true);
					// Button hits are handled directly here: the down button calls selectNext and the
					// up button calls selectPrevious, the same as in activate.
					if (isDownEntry(item)) {
						menu.selectNext();
						break;
					}
					if (isUpEntry(item)) {
						menu.selectPrevious();
						break;
					}
					if (!isEnabled(item)) {
						break;
					}
					menu.selectMatching(item);
					break;
				case 2:
					menu.activate(item);
					break;
				}
				break;
			}

			// A type 2 event outside every menu dismisses the tree only after a type 0 event also
			// landed outside; an outside type 2 alone does nothing.
			if (!handled) {
				if (eventType == 0) {
					pressedOutside = true;
				}
				if (pressedOutside && eventType == 2) {
					dismiss();
					pressedOutside = false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Needs a valid selectedIndex, because elementAt throws ArrayIndexOutOfBoundsException for -1.
	 * The submenu overlaps this menu's right edge by 2 pixels, with x 10 and width 100 giving 108,
	 * and starts 2 pixels above the selected row's painted y. showAt gives it focus, so
	 * getActiveMenu then descends into it.
	 */
	public final void positionSubmenu() {

		int currentIndex = selectedIndex;

		Object[] itemArray = (Object[]) items.elementAt(currentIndex);
		int[] itemIds = (int[]) itemArray[0];

		Menu submenu = null;

		if (children != null && children.size() > itemIds[4]) {
			submenu = (Menu) children.elementAt(itemIds[4]);
		}

		if (submenu != null) {
			int submenuX = x + width - 2;
			int submenuY = 0;

			if (currentIndex >= 0 && currentIndex < items.size()) {
				Object[] entry = (Object[]) items.elementAt(currentIndex);
				int[] it = (int[]) entry[0];
				submenuY = it[2];
			}

			submenuY -= 2;
			submenu.showAt(submenuX, submenuY);
		}
	}

	/**
	 * Scroll-button arrays step the selection and enabled records either open their submenu or go
	 * to AppContext; null and disabled items are ignored. For submenus the selected row decides
	 * which one opens, not the item passed in.
	 */
	private void activate(Object item) {

		if (item != null) {

			if (isUpEntry(item)) {
				selectPrevious();
			} else if (isDownEntry(item)) {
				selectNext();
			} else if (isEnabled(item)) {

				if (hasSubmenu(item)) {
					positionSubmenu();
				} else {
					AppContext.getInstance().onMenuItemSelected(this, item);
				}
			}
		}
	}

	/**
	 * Writes each item's key name into the suffix slot, so the next layout widens suffixWidth to
	 * fit the longest name.
	 */
	public static void setShortcutLabels(Menu menu) {

		if (menu == null) {
			return;
		}

		for (int i = 0; i < menu.items.size(); i++) {

			Object[] entry = (Object[]) menu.items.elementAt(i);
			int[] it = (int[]) entry[0];

			String keyName = KeyMappingScreen.getKeyName(it[0]);
			entry[2] = keyName;
		}
	}

	/**
	 * For each item, works out an enabled state from the menu's type and the item's id, then
	 * stores it as 1 or 0 in ids[3]. Types and ids not listed keep the default of true. The
	 * browser branch reads the current tab, its page and the focused element data once for each
	 * item.
	 */
	public static void updateEnabledStates(Menu menu) {

		for (int i = 0; i < menu.items.size(); i++) {

			Object item = menu.getItem(i);
			int id = menu.type;
			int itemId = getItemId(item);

			boolean state = true;

			switch (id) {
			case -126:
				state = MenuFilter.getInstance().isEnabled(itemId);
				break;

			case 0:
			case 1:
			case 3:
			case 4:
			case -125:

				BrowserTab current = AppContext.getInstance().getCurrentTab();
				Page page = current.getPage();
				byte[] elementData = Page.getElementData(page.document, page.focusIndex);
				// Ids listed together below are always enabled; any id not listed falls to the
				// default, which needs the tab to be idle and ready.
				topOfSwitch: switch (itemId) {
				case 21:
				case 22:
				case 24:
				case 25:

					// These ids need more than one open tab.
					if (!(AppContext.getInstance().openTabs.size() > 1)) {
						state = false;
					}
					break;

				case -13:
				case -12:

					if (page.url != null && page.url.startsWith("ext:lp:")) {
						state = false;
					}
					break;

				case 28:

					String selectedText = page.getSelectedText();

					if (!(selectedText != null && StreamUtil.isValid(selectedText) && selectedText.length() != 0)) {
						state = false;
					}
					break;

				case 36:

					Page fromPage = page;
					BrowserTab fromLink = AppContext.getInstance().getCurrentTab();

					if (fromPage == null || fromPage.document == null || fromPage.focusIndex == -1 || fromLink.isBusy()) {
						state = false;

						break;
					}

					// Needs a style with at least one stylesheet entry. It stays enabled when the
					// long test on that entry fails, or when the test holds and the entry's size
					// in the document is above sizeLimit.
					if (fromPage.getStyle() != null) {
						Vector stylesheets = fromPage.getStyles(fromPage.document, fromPage.focusIndex);

						if (stylesheets != null && stylesheets.size() > 0) {

							Object[] entry = (Object[]) stylesheets.elementAt(0);
							byte[] style = (byte[]) entry[0];

							if (!(Page.isTextType(style[0])) || fromPage.hasFlag(3) || Settings.storageMode == 0 || !(fromPage.isEditable() || !fromLink.isBusy())) {

								if (!(fromPage.document.sizeOf(fromPage.document.indexOf(style)) > AppContext.getInstance().sizeLimit)) {
									state = false;

									break;
								}
							}
						} else {
							state = false;

							break;
						}
					} else {
						state = false;

						break;
					}
					break;

				case 87:
				case 98:
				case 99:
				case 85:
				case 0:
				case 82:
				case 84:
				case 86:
				case 1:
				case 5:
				case 102:
				case 83:
				case -127:
				case -103:
				case 23:
				case 33:
				case 38:
				case 66:

					break;

				case 61:

					if (!(Settings.storageMode != 0 && page != null && page.document != null && page.focusIndex != -1 && !current.isBusy() && page.isEditableAt(page.document, page.focusIndex)
							&& (Page.getElementData(page.document, page.focusIndex)[0] == 14 && page.hasContent(page.document, page.focusIndex)))) {
						state = false;
					}
					break;

				case 89:

					if (!(Presence.getInstance().isAvailable() && !current.isBusy() && current.isReady(false) && !page.hasFlag(27))) {
						state = false;
					}
					break;

				case 122:

					break;

				case 8:

					// The empty branch means enabled only when saved pages exist and the tab is
					// idle.
					if (Settings.savedPages.size() > 0 && !current.isBusy()) {
					} else {
						state = false;
					}
					break;

				case 11:

					// && binds tighter than ||, so this disables when the tab is blank, or when
					// there is no form data and history exists, or when it is busy.
					if (current.isBlank() || page.formData == null && current.hasHistory() || current.isBusy()) {
						state = false;
					}
					break;

				case 12:

					if (current.isBlank() || current.isFailed() || current.isBusy()) {
						state = false;
					}
					break;

				case 14:

					if (current.isBlank() || page == null || page.source == null || current.isBusy()) {
						state = false;
						break topOfSwitch;
					}

					break;

				case 13:
				case 64:

					if (page.url == null || StreamUtil.isLocal(page.url) || current.isBusy()) {
						state = false;
						break topOfSwitch;
					}

					break;

				case 75:

					// 75 is disabled only in screenMode 0; 68 below only in imageMode 1; 67 only
					// in imageMode 0.
					if (!(Settings.screenMode == 0)) {

						break;
					}
					state = false;

					break;

				case 68:

					if (!(Settings.imageMode == 1)) {

						break;
					}
					state = false;

					break;

				case 67:

					if (Settings.imageMode == 0) {
						state = false;
					}
					break;

				case 94:

					if (Presence.getInstance().getCount() > AppContext.getInstance().getLimit()) {
						state = false;
					}
					break;

				case 58:

					// Items 58, 57 and 56 are disabled when layoutMode is already 0, 1 or 2
					// respectively, or while the tab is busy.
					if (Settings.layoutMode != 0 && !current.isBusy()) {
					} else {
						state = false;
					}
					break;

				case 57:

					if (Settings.layoutMode != 1 && !current.isBusy()) {
					} else {
						state = false;
					}
					break;

				case 56:

					if (Settings.layoutMode != 2 && !current.isBusy()) {
					} else {
						state = false;
					}
					break;

				case 53:

					// Enabled only when Strings.getCount() is at least 2.
					if (!(Strings.getCount() < 2)) {

					} else {
						state = false;
					}
					break;

				case 48:

					if (page.url == null || page.document == null || page.focusIndex == -1 || StreamUtil.isLocal(page.url) || current.isBusy()) {
						state = false;
						break topOfSwitch;
					}

					break;

				case 47:

					if (page == null || page.document == null || page.focusIndex == -1) {
						state = false;
						break topOfSwitch;
					}

					if (elementData[0] != 14 || current.isBusy() || page.hasFlag(14) || !page.isEditableAt(page.document, page.focusIndex)) {
						state = false;
						break topOfSwitch;
					}

					break;

				case 63:

					if (page.url == null || StreamUtil.isInternal(page.url) || current.isBusy()) {
						state = false;
						break topOfSwitch;
					}

					break;

				case 91:

					if (current.isBusy()) {
						state = false;
					}
					break;

				default:

					if (current.isBusy() || !current.isReady(false)) {
						state = false;
					}
					break;
				}
				break;

			case -122:
				state = isTransferCommandEnabled(itemId);
				break;
			case -115:
				state = isTransferCommandEnabled(itemId);
				break;
			case -121:

				// Reads the current tab's overlay as a FileBrowser and checks against the page of
				// its target.
				FileBrowser fb = (FileBrowser) AppContext.getInstance().getCurrentTab().overlay;
				Page browserPage = fb.target.getPage();

				switch (itemId) {
				case 0:
				case 24:
				case 25:
				case 102:

					if (!browserPage.isLoaded() || !fb.hasSelection()) {
						state = false;
					}
					break;

				case 3:

					if (!browserPage.isLoaded() || !fb.canEdit()) {
						state = false;
					}
					break;

				case 21:
				case 23:

					if (!browserPage.isLoaded() || !fb.canDelete()) {
						state = false;
					}
					break;

				case 104:

					String importPath = fb.selectedPath();

					// Enabled for image paths, uct paths and paths whose extension is ".uhtml".
					if (importPath == null || (!TransferScreen.isImage(importPath) && !TransferScreen.isUctPath(importPath) && !FileHandle
							.getExtension(importPath).equals(".uhtml"))) {
						state = false;
					}
					break;

				case 105:
				case 117:

					String transferPath = fb.selectedPath();

					if (transferPath == null || !TransferScreen.isImage(transferPath)) {
						state = false;
					}
					break;

				case 103:

					Page targetPage = AppContext.getInstance().getCurrentTab().getPage();
					// When encrypted is null, decryption is still attempted; state is already
					// false by then.
					byte[] encrypted = targetPage.getEncryptedData();

					if (encrypted == null) {
						state = false;
					}

					byte[] decrypted = Crypto.decrypt(targetPage.keyData, encrypted, 2);

					if (decrypted == null) {
						state = false;
					}
					break;
				}
				break;

			case -120:

				BrowserTab activeTab = AppContext.getInstance().getCurrentTab();
				Page page2 = activeTab.getPage();
				HistoryEntry hi = null;
				// hi is set only when the page's owner is a FavoriteStore and is cleared when its
				// flags include 2, so every id below that needs hi is then disabled.
				if (page2.owner instanceof FavoriteStore) {

					hi = ((FavoriteStore) page2.owner).getCurrent();

					if (hi != null && StreamUtil.hasFlag(hi.flags, 2)) {
						hi = null;
					}
				}

				switch (itemId) {
				case 2:
				case 13:

					// 2 and 13 need an entry before hi; 3 and 14 need one after it.
					if (!(hi != null && FavoriteStore.getSibling(hi, -1) != null)) {
						state = false;
					}
					break;

				case 3:
				case 14:

					if (!(hi != null && FavoriteStore.getSibling(hi, 1) != null)) {
						state = false;
					}
					break;

				case 6:

					if (hi != null && !StreamUtil.hasFlag(hi.flags, 1)) {
					} else {
						state = false;
					}
					break;

				case 4:

					if (FavoriteStore.entries.size() < 2) {
						state = false;
					}
					break;

				case -35:
				case 11:
				case 12:
				case 15:

					if (hi == null) {
						state = false;
					}
					break;

				case 7:

					if (activeTab.isBlank() || activeTab.isFailed()) {
						state = false;
					}
					break;
				}
				break;

			case 5:
				state = isSecondaryEnabled(itemId);
				break;
			}

			// The record checks match isEnabled's, so only full five-slot records are written.
			boolean enabled = state;

			if (!(item instanceof Object[])) {
				continue;
			}

			Object[] itemArr = (Object[]) item;

			if (itemArr == null || itemArr.length <= 1) {
				continue;
			}

			int[] ids = (int[]) itemArr[0];

			if (ids == null || ids.length <= 4) {
				continue;
			}

			ids[3] = enabled ? 1 : 0;
		}
	}

	/**
	 * Ids not listed are enabled; the listed ones need a non-empty page selection, plus an
	 * editable page or an idle tab.
	 */
	private static boolean isSecondaryEnabled(int id) {

		BrowserTab current = AppContext.getInstance().getCurrentTab();
		Page page = current.getPage();

		switch (id) {
		case 111:
		case 112:
		case 115:
		case 113:
		case 114:

			if (!(page.selection.size() > 0 && page.isEditable())) {
				return false;
			}
			break;

		case 61:

			if (!(!current.isBusy() && page.selection.size() > 0)) {
				return false;
			}
			break;
		}

		return true;
	}

	/**
	 * With no selected task, state stays -2 and type 0, so tests on state fail. In case 34 this
	 * returns false before selectedTask.fileName is read. Ids not listed are enabled.
	 */
	private static boolean isTransferCommandEnabled(int id) {

		BrowserTab activeTab = AppContext.getInstance().getCurrentTab();
		TransferScreen ts = TransferScreen.instance;

		TransferTask selectedTask = ts.getSelectedTask();
		byte state = -2;
		byte type = 0;

		if (selectedTask != null) {
			state = selectedTask.state;
			type = selectedTask.type;
		}

		switch (id) {
		case 64:

			if (activeTab.isBlank() || activeTab.isFailed()) {
				return false;
			}
			break;

		case 65:
		case 68:

			if (selectedTask == null) {
				return false;
			}
			break;

		case 1:
		case 3:
		case 19:

			if (selectedTask != null) {
			} else {
				return false;
			}
			break;

		case 10:

			// 10 needs a task whose state is neither 1 nor 3; 11, 32 and 33 need one whose state
			// is neither -1 nor 0.
			if (selectedTask != null && state != 1 && state != 3) {
			} else {
				return false;
			}
			break;

		case 11:

			if (selectedTask != null && state != -1 && state != 0) {
			} else {
				return false;
			}
			break;

		case 32:
		case 33:

			if (selectedTask != null && state != -1 && state != 0) {
			} else {
				return false;
			}
			break;

		case 63:

			// Needs Mode.current to be 1 and the download path to be supported.
			boolean allowed = true;

			if (Mode.current != 1) {
				allowed = false;
			}

			if (!AppContext.isSupported(TransferScreen.downloadPath)) {
				allowed = false;
			}

			if (!allowed) {
				return false;
			}
			break;

		case 13:

			if (selectedTask == null) {
				return false;
			}

			// Tasks of type 1 also need a state from 4 to 8 and a cloud login; tasks of other
			// types only need to exist.
			if (type == 1 && (state != 6 && state != 5 && state != 7 && state != 4 && state != 8 || !TransferScreen.isCloudLoggedIn())) {
				return false;
			}
			break;

		case 18:
		case 17:

			if (TransferScreen.hasTasks(1)) {
			} else {
				return false;
			}
			break;

		case 14:

			if (TransferScreen.hasTasks(TransferScreen.currentTab)) {
			} else {
				return false;
			}
			break;

		case 4:
		case -99:

			if (selectedTask != null && type == 1 && state == 4 && TransferScreen.isCloudLoggedIn()) {
			} else {
				return false;
			}
			break;

		case 5:
		case 6:

			if (selectedTask != null && type == 1 && state == 4 && selectedTask.getProgress() != 0 && TransferScreen.isCloudLoggedIn()) {
			} else {
				return false;
			}
			break;

		case 34:

			if (state == 2) {
				if (ts.isUctFile(null) || TransferScreen.isImage(selectedTask.fileName) || Platform.hasFileAccess()) {
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;

		case 106:

			if (TransferScreen.instance.isPlayable()) {
			} else {
				return false;
			}
			break;
		}

		return true;
	}

	/**
	 * Same as reading visible.
	 */
	public final boolean isOpen() {
		return visible;
	}

	/**
	 * Same as dismiss, so it acts only while this menu is visible.
	 */
	public final void close() {
		dismiss();
	}

	public static int getId(Object item) {
		return getItemId(item);
	}
}
