/*
 * Runs the browser's address and search overlay. show() and setup() lay out a title row, an
 * optional engine strip and an input field. paint() draws them over a translucent band and lists
 * suggestions below, and close() tears it all down. In mode 0 the suggestions come from sections
 * built by loadItems() and narrowed by recompute() each time setText() reports typing, and
 * completeTo() writes the tail of the chosen row into the input. In mode 1 filter() picks matching
 * history URLs, and the user moves between the engine strip and that list. Keys and pointer events
 * change selected and _scrollOffset and post repaint events; all state lives on the one instance
 * from getInstance().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UrlBarPanel {
	private AppContext _canvas = AppContext.getInstance();
	private static UrlBarPanel _instance = null;
	/**
	 * The input field from Profiles.get(); setup() sets its kind to 2 for the address bar and 3
	 * for the search bar.
	 */
	private Profiles _input = null;
	private boolean _active = false;
	/**
	 * 0 is the address bar with sectioned suggestions, 1 is the search bar with the engine strip
	 * and a flat history list; most methods branch on it.
	 */
	private byte _mode = 0;
	/**
	 * Panel rectangle as x, y, width, height; null while closed.
	 */
	private short[] _bounds;
	/**
	 * Rectangle of the input field; pointer events inside it are left to the field.
	 */
	private short[] _innerBounds;

	/**
	 * Suggestion list rectangle; its height (index 3) is zero after setup and is set by each
	 * paintList() from the rows that fit.
	 */
	private short[] _listBounds;
	private int _font = -1;
	/**
	 * Copy of the typed text taken by recompute(); the search row quotes it and suffix rows are
	 * drawn after it.
	 */
	public String prefix = null;
	public String text = null;
	/**
	 * Text from the previous setText() call, used to tell typing from deleting.
	 */
	private String _lastText = null;
	private int _itemHeight;
	/**
	 * Set by setup() so that the next paint() recomputes the suggestions in its finally block.
	 */
	private boolean _itemChanged = false;
	private boolean _allItemsFit = true;
	/**
	 * recompute() only runs while this is 1 or 2 and sets it back to 0, so each caller must raise
	 * it first.
	 */
	private byte operationStage = 0;
	/**
	 * Mode 0 sections in a fixed order, each an Object[] of row data and a short[] {start, end,
	 * type}; start and end bound the rows now shown, -1 meaning none.
	 */
	private Vector _items = null;
	/**
	 * Index of the highlighted row counted across all shown rows, or -1 for none; in mode 0 row 0
	 * is the search row.
	 */
	public short selected = -1;
	private short _scrollOffset = 0;
	/**
	 * Row count; in mode 0 it includes the search row.
	 */
	private short _itemCount = 0;
	/**
	 * Rows that fit in the list, -1 until the first paintList(); moveSelection() does no scrolling
	 * while it is -1.
	 */
	private byte _pageSize = -1;
	/**
	 * One Object[] per engine: name, URL, icon, and a hit region {left, top, right, bottom}
	 * written by paint().
	 */
	private Vector _engines;
	private int _engineIndex = 0;
	/**
	 * Engine strip rectangle as x, y, width, height.
	 */
	private int[] _engineBarBounds = new int[4];
	/**
	 * Mode 1 rows: matching history URLs, then matching recent URLs.
	 */
	private Vector _filteredEntries;
	/**
	 * Height of the selected engine's icon at setup, or 16 when it has none; it sizes the strip
	 * and picks the label alignment.
	 */
	private int _engineIconHeight;
	/**
	 * Y of the last press or of the last drag step that scrolled; drags compare against it.
	 */
	private int _lastTapY = 0;

	private UrlBarPanel() {
	}

	/**
	 * Lazily creates the single instance that holds all the panel's state.
	 */
	public static UrlBarPanel getInstance() {
		if (_instance == null) {
			_instance = new UrlBarPanel();
		}
		return _instance;
	}

	/**
	 * Mode 0 opens the address bar with the current URL when no text is given. Mode 1 opens the
	 * engine strip and filters it at once by the given text.
	 */
	public final void show(boolean active, byte mode, String initialText) {
		this.text = StreamUtil.isNotEmpty(initialText) ? initialText : "";
		if (mode == 0) {
			if (StreamUtil.isEmpty(this.text)) {
				// With nothing given, the address bar opens on the current page's URL, or empty
				// when there is none.
				this.text = StreamUtil.isEmpty(AppContext.currentUrl) ? "" : AppContext.currentUrl;
			}
			setup(active, mode);
		} else if (mode == 1) {
			// setup() has already pointed the list at the whole history; filtering right after
			// starts it narrowed to the query.
			setup(active, mode);
			filter(initialText);
		}
	}

	/**
	 * Lays out the panel, fills the engines and suggestion source, and configures the input. When
	 * active is false only the input is configured, without layout, so paint() and handlePointer()
	 * do nothing. Any exception is printed and leaves the panel partly set up.
	 */
	private void setup(boolean active, byte mode) {
		this._active = active;
		this._mode = mode;
		int i = 2;
		if (this._mode == 1) {
			i = 3;
		}
		try {
			this._input = Profiles.get();
			this._input.kind = (byte) i;
			if (this._active) {
				this.prefix = "";
				this._lastText = "";
				this._font = AppContext.currentFont;
				if (this._mode == 1) {
					this._engines = new Vector();
					if (this._canvas.getSettings().entries != null && this._canvas.getSettings().entries.size() != 0) {
						int size = this._canvas.getSettings().entries.size();
						// all entries share one region array until the first paint replaces it
						int[] region = new int[4];

						// A selected index of -1 falls back to the first engine.
						int j = this._canvas.getSettings().getSelectedIndex();
						int k = 0;
						if (j == -1) {
							k = 0;
						} else {
							k = j;
						}
						this._engineIndex = k;
						int m = 0;
						for (m = 0; m < size; m++) {
							Object[] engine = (Object[]) this._canvas.getSettings().entries.elementAt(m);
							String engineName = (String) engine[0];
							String url = (String) engine[1];
							Image favicon = (Image) engine[2];
							// Only the selected engine's icon height counts, so switching engines
							// later does not resize the strip.
							if (m == this._engineIndex) {
								int n = 0;
								if (favicon != null) {
									n = favicon.getHeight();
								} else {
									n = 16;
								}
								this._engineIconHeight = n;
							}

							Object[] engineEntry = { engineName, url, favicon, region };
							this._engines.addElement(engineEntry);
						}
					} else {
						// With no engines the strip still gets a 16-pixel icon height and _engines
						// stays empty.
						this._engineIconHeight = 16;
					}
				}
				if (Settings.suggestionsEnabled) {
					if (this._mode == 0) {
						loadItems();
					} else if (this._mode == 1) {
						this._itemCount = ((short) Settings.urlHistory.size());
						this._filteredEntries = Settings.urlHistory;
					}
				}
				// Title row and input row are each the font height plus 4; with a 16-pixel font
				// both are 20 and the panel is 20 + 20 + 7 = 47 tall.
				int fontHeight = StreamUtil.fontHeight(this._font);
				short i1 = (short) (fontHeight + 4);
				short i2 = (short) (fontHeight + 4);
				this._bounds = new short[] { 0, 0, (short) AppContext.getInstance().getWidth(), (short) (i2 + i1 + 7) };

				// The input sits 4 pixels in from the left and 7 pixels above the panel bottom: y
				// = 47 - 7 - 20 = 20 in that example, right under the title row.
				this._innerBounds = new short[] { (short) (this._bounds[0] + 4), (short) (this._bounds[3] - 7 - i1), (short) (AppContext.getInstance().getWidth() - 8), i1 };

				if (this._mode == 1) {
					// The engine strip is as tall as the larger of the selected favicon and the
					// font, plus 8. The panel, the input field and the input's top offset all move
					// down by that height.
					int i4 = Math.max(this._engineIconHeight, StreamUtil.fontHeight(0)) + 8;
					// With a 16-pixel icon and font the strip is 24 tall and starts at y 20, the
					// panel grows to 71 and the input moves to y 46.
					this._bounds[3] = ((short) (this._bounds[3] + i4));
					this._engineBarBounds = new int[] { this._bounds[0], this._bounds[1] + i2, this._bounds[2], i4 };

					this._innerBounds[1] = ((short) (this._innerBounds[1] + i4 + 2));
					this._input.topOffset = i4;
				}
				// The list starts one pixel inside the input's left edge and one pixel above its
				// bottom, so it hangs from the field.
				this._listBounds = new short[] { (short) (this._innerBounds[0] + 1), (short) (this._innerBounds[1] + this._innerBounds[3] - 1), (short) (this._innerBounds[2] - 2), 0 };

				this._input.setBounds(this._innerBounds[0], this._innerBounds[1], this._innerBounds[2], this._innerBounds[3]);

				this._input.configure((byte) i, (byte) 1, this.text, 1024, 4);

				// Makes the first paint() run recompute() for the initial text.
				this._itemChanged = true;
				this._canvas.postEvent(2359418);
			} else {
				// the text comes from an input box: no suggestions, nothing picked for close to drop
				this._lastText = "";
				this._items = new Vector();
				this._engines = new Vector();
				this._engineIndex = this._canvas.getSettings().getSelectedIndex();
				this._input.configure((byte) i, (byte) 0, this.text, 1024, 4);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Hides the input and drops layout, text and suggestion data, so a later show() rebuilds
	 * everything. In mode 1 with suggestions on, the engine picked in the strip is written back to
	 * the settings before _engineIndex is cleared. The cached band image is dropped so the next
	 * paintBar() recreates it at the width it is then given.
	 */
	public final void close() {
		AppContext.overlayState = 0;
		this._active = false;
		this._input.hide();
		this._listBounds = null;
		this._innerBounds = null;
		this._bounds = null;
		this.text = null;
		this.prefix = null;
		this._lastText = null;
		if (Settings.suggestionsEnabled) {
			if (this._mode == 0) {
				this._items.removeAllElements();
				this._items = null;
			} else {
				this._engines.removeAllElements();
				this._engines = null;
				this._filteredEntries = null;

				this._canvas.getSettings().setSelectedIndex(this._engineIndex);
				this._engineIndex = -1;
			}
		}
		this.selected = -1;
		this._scrollOffset = 0;
		this._itemCount = 0;
		this._pageSize = -1;
		this.operationStage = 0;
		AppContext.imageCache[6] = null;
	}

	/**
	 * Draws the panel with the origin moved to 0,0, then the band under it when paintBar is set,
	 * then the suggestion list; finally puts back the caller's origin even if drawing threw. The
	 * finally block also runs the recompute() that setup() left pending, so its result shows on
	 * the refresh it requests.
	 */
	public final void paint(GfxContext target, boolean paintBar) {
		if (!this._active) {
			return;
		}
		int i = target.translateX;
		int j = target.translateY;
		try {
			target.setOrigin(0, 0);

			target.setFont(this._font);
			target.setMode(29);
			target.save();
			target.clipRect(this._bounds[0], this._bounds[1], this._bounds[2], this._bounds[3] + 20);

			target.fillGradient(Settings.colors, this._bounds[0], this._bounds[1], this._bounds[2], this._bounds[3], 152, 10);
			int fontHeight = StreamUtil.fontHeight(this._font);
			int index;
			// Engine strip layout: index is the gap between engine icons here, and is reused at
			// the end as the title's string id.
			if (this._mode != 0) {
				index = Platform.isLargeScreen() ? 10 : 4;

				int m = 3;
				int n = Platform.isLargeScreen() ? 10 : 4;

				// i2 starts as the selected engine's name width plus 8; the loop below adds the
				// icon width and gap of that engine and of each engine before it.
				int i2 = 0 + (StreamUtil.stringWidth(0, (String) ((Object[]) this._engines.elementAt(this._engineIndex))[0]) + 5 + m);

				// first entry to draw so that the selected one still fits
				int i3 = 0;
				int i1;
				for (int i4 = this._engineIndex; i4 >= 0; i4--) {
					Object[] engine = (Object[]) this._engines.elementAt(i4);
					Image engineIcon = (Image) engine[2];
					if (engineIcon != null) {
						i2 += engineIcon.getWidth();
					} else {
						i2 += 16;
					}
					i2 += n;
					// With a 240-pixel strip, a 50-pixel name, 16-pixel icons and gaps of 4, each
					// engine adds 20 to 58: at selected index 10 the sum passes 240 at index 1, so
					// drawing starts at index 2.
					if (i2 > this._engineBarBounds[2]) {
						i3 = i4 + 1;
						break;
					}
				}
				// under the engine chips, so that their names stay whole
				if (Settings.isGlossEnabled()) {
					AppContext.drawGloss(target, this._engineBarBounds[0], this._engineBarBounds[1] - 2, this._engineBarBounds[2], this._engineBarBounds[3] + 3, AppContext.glossColors[3]);
				}
				int i5 = 1;
				int i6 = 0;
				// i5 is the running x offset from the input's left edge. i6 becomes the selected
				// name width once that chip is drawn, because i5 advances only over the chip's
				// icon and padding and later icons must also clear its name.
				for (i1 = i3; i1 < this._engines.size(); i1++) {
					Object[] engine = (Object[]) this._engines.elementAt(i1);
					String engineName = (String) engine[0];
					Image engineIcon = (Image) engine[2];
					int[] region = new int[4];
					int i7 = this._engineBarBounds[3] - 4;
					int i8 = this._engineBarBounds[1] + 2 + 1;
					int i9 = i8 + 2;
					// The selected engine gets a filled, bordered chip with icon and name; colors
					// 434 and 435 mark the strip as focused (list inactive and nothing selected),
					// 436 and 437 otherwise.
					if (i1 == this._engineIndex) {
						i6 = StreamUtil.stringWidth(0, engineName);
						int i10 = (engineIcon != null ? engineIcon.getWidth() + 5 : 21) + i6;
						int i11 = this._innerBounds[0] + i5 + 3;
						int i12 = this._innerBounds[0] + i5;
						int i13 = 436;
						int i14 = 437;
						if ((!this._input.listActive) && (this.selected == -1)) {
							i13 = 434;
							i14 = 435;
						}
						target.setColor(Settings.colors[i13]);

						target.fillRect(i12, i8, i10 + 6, i7 - 1);
						target.setColor(Settings.colors[i14]);
						target.drawRect(i12, i8, i10 + 6, i7 - 1);

						int i16 = StreamUtil.fontHeight(0);
						int i15;
						// Whichever of icon and text is taller sits at the chip top plus 2 and the
						// other is centred in the chip height i7; a 24-pixel icon gives i7 28 and
						// a 16-pixel font then lands at i8 + 6.
						if (this._engineIconHeight >= i16) {
							if (engineIcon != null) {
								target.drawImage(engineIcon, i11, i9, 20);
							}
							i15 = i8 + (i7 - i16 >> 1);
						} else {
							if (engineIcon != null) {
								target.drawImage(engineIcon, i11, i8 + (i7 - this._engineIconHeight >> 1), 20);
							}
							i15 = i8 + 2;
						}
						int i17;
						int i18;
						if (engineIcon != null) {
							i5 += engineIcon.getWidth() + index + 6 + 5;
							i17 = i11;
							i18 = engineIcon.getWidth();
						} else {
							i5 += index + 16 + 6 + 5;
							i17 = i11;
							i18 = 16;
						}
						int i19 = i17 + i18 + 5;
						if ((!this._input.listActive) && (this.selected == -1)) {
							target.setFont(0);
							target.setColor(Settings.colors[438]);
						} else {
							target.setFont(0);
							target.setColor(Settings.colors[439]);
						}
						target.drawString(engineName, i19, i15);

						target.setFont(this._font);
						// Hit region as left, top, right, bottom, widened by half the gap on each
						// side and spanning the strip's full height; hitEngine() turns it back
						// into width and height.
						region[0] = (i12 - index / 2);
						region[1] = this._engineBarBounds[1];
						region[2] = (i12 + i10 + 3 + index / 2);

						region[3] = (this._engineBarBounds[1] + this._engineBarBounds[3]);
					} else {
						if (engineIcon != null) {
							target.drawImage(engineIcon, this._innerBounds[0] + i5 + i6, i9, 20);
						}
						region[0] = ((this._innerBounds[0] + i5 + i6 + 1 - index / 2));
						region[1] = this._engineBarBounds[1];

						region[3] = (this._engineBarBounds[1] + this._engineBarBounds[3]);
						if (engineIcon != null) {

							region[2] = ((this._innerBounds[0] + i5 + i6 + 1 + engineIcon.getWidth() + index / 2));

							i5 += engineIcon.getWidth() + index;
						} else {

							region[2] = ((this._innerBounds[0] + i5 + i6 + 1 + 16 + index / 2));

							i5 += 16 + index;
						}
					}
					// Each drawn engine gets a new entry with its own region array; engines before
					// the first drawn one keep the region they had.
					Object[] engineEntry = new Object[] { engine[0], engine[1], engine[2], region };

					this._engines.setElementAt(engineEntry, i1);
				}
				// The current engine is stored on every paint, so keys and taps that change
				// _engineIndex reach the settings once drawn.
				this._canvas.getSettings().setSelectedIndex(this._engineIndex);
				target.setColor(Settings.colors[440]);
				target.drawLine(0, fontHeight + 4 - 1, this._bounds[2], fontHeight + 4 - 1);
				target.setColor(Settings.colors[441]);
				target.drawLine(0, fontHeight + 4, this._bounds[2], fontHeight + 4);
				target.setColor(Settings.colors[442]);
				target.drawLine(0, this._engineBarBounds[1] + this._engineBarBounds[3], this._engineBarBounds[2], this._engineBarBounds[1] + this._engineBarBounds[3]);
				target.setColor(Settings.colors[3]);
				// The title row is filled after the strip lines, covering the gloss that was drawn
				// two pixels above the strip.
				target.fillRect(0, 0, this._bounds[2], fontHeight + 4);
				target.setColor(Settings.colors[185]);
				index = 274;
			} else {
				// Mode 0 has no strip and draws two top edge lines instead.
				for (index = 0; (Settings.colors != null) && (index < 2); index++) {
					target.setColor(Settings.colors[(index + 162)]);
					target.drawLine(this._bounds[0], this._bounds[1] + index, this._bounds[0] + this._bounds[2] - 1, this._bounds[1] + index);
				}
				target.setColor(Settings.colors[185]);
				index = 36;
			}
			target.drawString(Strings.getString(index), this._innerBounds[0] + 15, this._bounds[1] + 2, this._innerBounds[2], this._bounds[1] + 2 + fontHeight, 1, 2);
			for (index = 0; (Settings.colors != null) && (index < 3); index++) {
				target.setColor(Settings.colors[(index + 164)]);
				target.drawLine(this._bounds[0], this._bounds[1] + this._bounds[3] - 3 + index, this._bounds[0] + this._bounds[2] - 1, this._bounds[1] + this._bounds[3] - 3 + index);
			}
			AppContext.getInstance();
			AppContext.drawShadow(target, this._bounds[0], this._bounds[1], this._bounds[2], this._bounds[3]);
			target.restore();
			// The band runs from the panel bottom to the viewport bottom; a 47-pixel panel in a
			// 300-pixel viewport gives a band 253 tall.
			if (paintBar) {
				AppContext.getInstance();
				int i14 = this._bounds[1] + this._bounds[3];
				int i15 = AppContext.getInstance().getWidth();
				AppContext.getInstance();
				int i17 = 0 + AppContext.getInstance().viewportHeight - i14;

				paintBar(target, i14, i15, i17, true);
			}
			paintList(target);
			target.setOrigin(i, j);
		} catch (Throwable localThrowable) {
			return;
		} finally {
			target.restore();
			target.setOrigin(i, j); // also when painting threw
			// Stage 1 lets recompute() run; selected is cleared afterwards, dropping the first
			// suggestion recompute() may have picked.
			if ((Settings.suggestionsEnabled) && (this._itemChanged)) {
				this.operationStage = 1;
				if (this._mode == 0) {
					recompute();
				}
				this.selected = -1;
				this._itemChanged = false;

				this._canvas.refresh();
			}
		}
	}

	/**
	 * Sizes the list to the rows that fit above the viewport bottom, or above the device profile's
	 * area when it is shown, then draws rows from _scrollOffset and a scrollbar when not all fit.
	 * Does nothing while there are no rows.
	 */
	private void paintList(GfxContext gc) {
		if (this._itemCount <= 0) {
			return;
		}
		int i = 6;
		int j = 0;
		this._itemHeight = (BrowserTab.lineHeight(24) - 4);
		if (DeviceProfile.isShown()) {
			j = AppContext.getInstance().getHeight() - this._listBounds[1] - 4;
			i = DeviceProfile.getInstance().height;
		} else {
			AppContext.getInstance();
			j = 0 + AppContext.getInstance().viewportHeight - this._listBounds[1];
		}
		// A 300 viewport, list top 45, reserve 6 and row height 20 give (255 - 6) / 20 = 12 rows,
		// and the list is min(count, 12) * 20 + 4 tall.
		this._pageSize = ((byte) ((j - i) / this._itemHeight));
		this._listBounds[3] = ((short) (Math.min(this._itemCount, this._pageSize) * this._itemHeight + 4));
		this._allItemsFit = (this._itemCount <= this._pageSize);
		gc.save();
		gc.clipRect(this._listBounds[0], this._listBounds[1], this._listBounds[2], this._listBounds[3]);
		gc.setColor(Settings.colors[176]);
		gc.fillRect(this._listBounds[0], this._listBounds[1] + 1, this._listBounds[2], this._listBounds[3] - 2);
		gc.drawLine(this._listBounds[0] + 1, this._listBounds[1] + this._listBounds[3] - 1, this._listBounds[0] + this._listBounds[2] - 2, this._listBounds[1] + this._listBounds[3] - 1);
		// k counts rows across sections in the same order completeTo() and handlePointer() use, so
		// selected == k marks the highlighted row.
		if (this._mode == 0) {
			UrlBarPanel localUrlBarPanel = this;
			int k = 0;

			int n = localUrlBarPanel._listBounds[0] + 2;
			int m = localUrlBarPanel._listBounds[2] - 4;
			int i1 = localUrlBarPanel._listBounds[1] + 2;
			int i2 = localUrlBarPanel._itemHeight;
			// Leaves room for the 4-pixel scrollbar.
			if (!localUrlBarPanel._allItemsFit) {
				m -= 4;
			}
			Image localImage = Strings.getIcon(8);
			for (int i3 = 0; i3 < localUrlBarPanel._items.size(); i3++) {
				Object[] arrayOfObject = (Object[]) localUrlBarPanel._items.elementAt(i3);
				short[] arrayOfShort = (short[]) arrayOfObject[1];
				String[] arrayOfString = null;
				String[][] arrayOfString1 = null;
				if ((arrayOfShort[2] == 3) || (arrayOfShort[2] == 4)) {
					arrayOfString1 = (String[][]) arrayOfObject[0];
				} else {
					arrayOfString = (String[]) arrayOfObject[0];
				}
				int i4 = 0;
				// A section's shown rows run from start to end; the search section keeps -1 bounds
				// yet always counts as one row.
				i4 = (arrayOfShort[0] != -1) && (arrayOfShort[1] > arrayOfShort[0]) ? arrayOfShort[1] - arrayOfShort[0] : 0;
				if (arrayOfShort[2] == -2) {
					i4 = 1;
				}
				if (i4 > 0) {
					// Sections wholly above the scroll offset are skipped in one step.
					if (k + i4 <= localUrlBarPanel._scrollOffset) {
						k += i4;
					} else if (arrayOfShort[2] == -2) {
						Mode mode = AppContext.getInstance().getSettings();
						String str1 = StreamUtil.append(Strings.getString(274), ":");
						if (StreamUtil.isNotEmpty(localUrlBarPanel.prefix)) {
							str1 = StreamUtil.concat(str1, "\"", localUrlBarPanel.prefix, "\"");
						}
						Image engineIcon = mode.getSelectedIcon();
						localUrlBarPanel.paintItem(gc, localUrlBarPanel.selected == k, n, i1, m, i2, str1, engineIcon);
						i1 += localUrlBarPanel._itemHeight;
						k++;
					} else {
						for (int i5 = arrayOfShort[0]; i5 < arrayOfShort[1]; i5++) {
							// Rows before the scroll offset are counted but not drawn, and drawing
							// stops once a row would reach the list bottom.
							if ((k >= localUrlBarPanel._scrollOffset) && (i1 + localUrlBarPanel._itemHeight < localUrlBarPanel._listBounds[1] + localUrlBarPanel._listBounds[3])) {
								String str2 = arrayOfString == null ? arrayOfString1[i5][0] : arrayOfString[i5];

								// Suffix rows (type 2) are shown after the typed prefix, matching
								// completeTo(), which inserts them whole.
								String str3 = arrayOfShort[2] == 2 ? new StringBuffer().append(localUrlBarPanel.prefix).append(str2).toString() : str2;
								localUrlBarPanel.paintItem(gc, localUrlBarPanel.selected == k, n, i1, m, i2, str3, localImage);
								i1 += localUrlBarPanel._itemHeight;
							}
							k++;
						}
					}
				}
			}
		} else if (this._mode == 1) {
			paintHistory(gc);
		}
		if (!this._allItemsFit) {
			Page.drawScrollbar(gc, this._listBounds[0] + this._listBounds[2] - 4, this._listBounds[1] + 3, 4, this._listBounds[3] - 6, this._itemCount * this._itemHeight, this._pageSize * this._itemHeight, (this._scrollOffset < 0 ? (short) 0 : this._scrollOffset) * this._itemHeight, Settings.colors[57], 0);
		}
		AppContext.getInstance();
		AppContext.drawShadow(gc, this._listBounds[0], this._listBounds[1] + 1, this._listBounds[2], this._listBounds[3] - 1);

		gc.restore();
	}

	/**
	 * Draws the mode 1 rows from _scrollOffset, each with the selected engine's icon.
	 */
	private void paintHistory(GfxContext gc) {
		int i = this._listBounds[0] + 2;
		int k = this._listBounds[2] - 4;
		int m = this._listBounds[1];
		int j = this._itemHeight;
		if (!this._allItemsFit) {
			k -= 4;
		}
		// At the end of the list the page is cut short so that it never reads past _itemCount.
		int n = this._scrollOffset + this._pageSize > this._itemCount ? this._itemCount - this._scrollOffset : this._pageSize;
		Image localImage = AppContext.getInstance().getSettings().getSelectedIcon();
		// With 15 rows, a page of 12 and offset 5 this draws 10 rows, indexes 5 to 14.
		for (int i1 = 0; i1 < n; i1++) {
			paintItem(gc, this.selected == i1 + this._scrollOffset, i, m, k, j, (String) this._filteredEntries.elementAt(i1 + this._scrollOffset), localImage);

			m += this._itemHeight;
		}
	}

	/**
	 * Draws one list row: a gradient with edge lines when highlighted, the icon centred
	 * vertically, the label clipped with an ellipsis, and a divider at the row bottom; a 20-pixel
	 * row and 16-pixel icon put the icon 2 pixels below the row top.
	 */
	private void paintItem(GfxContext gc, boolean highlighted, int x, int y, int width, int height, String label, Image icon) {
		gc.setColor(Settings.colors[174]);
		if (highlighted) {
			gc.fillGradient(Settings.colors, x, y + 1, width, height - 2, 177, 7);

			gc.setColor(Settings.colors[176]);
			gc.drawLine(x + 1, y, x + width - 2, y);
			gc.setColor(Settings.colors[176]);
			gc.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
			gc.setColor(Settings.colors[175]);
		}
		gc.save();
		int i = x;
		if (icon != null) {
			int j = y + (height - icon.getHeight() >> 1);
			gc.drawTintedImage(icon, AppContext.getIconMode(), i, j, 20);
			i += icon.getWidth();
		}
		int k = width - 12 - i;
		gc.clipRect(x, y, k, height);
		gc.drawClippedString(label, i + 2, y, k, height, 1, 2, "...", false, 0);

		// Widens the clip again so the divider can be drawn after the label.
		gc.clipRect(x, y, width - 2, height);

		gc.setColor(Settings.colors[483]);
		gc.setMode(29);
		gc.drawLine(this._listBounds[0], y - 2 + height, this._listBounds[2], y - 2 + height);

		gc.restore();
	}

	/**
	 * Covers a band from top down by height. With alpha support it tiles a cached 5-pixel strip
	 * made once from color 151 through an effect; without it, it fills solid only when
	 * fillWithoutAlpha is set. The cache in imageCache[6] keeps the width of the call that made it
	 * until close() clears it. Errors while drawing are ignored.
	 */
	public static void paintBar(GfxContext gc, int top, int width, int height, boolean fillWithoutAlpha) {
		int i = Settings.colors[151];
		if (Platform.hasAlphaSupport()) {
			try {
				if (AppContext.imageCache[6] == null) {
					Image localImage = Image.createImage(width, 5);
					Graphics localGraphics = localImage.getGraphics();
					localGraphics.setColor(i);
					localGraphics.fillRect(0, 0, width, 5);
					AppContext.imageCache[6] = StreamUtil.applyEffect(166, localImage);
				}
				int j = top;
				gc.save();

				gc.clipRect(0, top, width, height);
				// Tiles are placed while their top is at or above the band bottom, so the last may
				// overhang and is cut by the clip; a band 100 tall takes 21 tiles.
				while (j <= top + height) {
					gc.drawImage(AppContext.imageCache[6], 0, j, 20);

					j += AppContext.imageCache[6].getHeight();
				}
				gc.restore();
			} catch (Throwable localThrowable) {
			}
		} else if (fillWithoutAlpha) {
			gc.save();
			gc.clipRect(0, top, width, height);
			gc.setColor(i);
			gc.fillRect(0, top, width, height);
			gc.restore();
		}
	}

	/**
	 * Returns false when the panel is closed or the point is inside the input field, leaving the
	 * event to the field; otherwise consumes it. Type 0 selects the row under the point, type 1
	 * scrolls one row each time the pointer has moved 6 pixels since the last step, type 2 runs a
	 * search from the search row. In mode 1, types 0 and 1 also try the engine strip first.
	 */
	public final boolean handlePointer(int x, int y, int type) {
		if (!this._active) {
			return false;
		}
		if (StreamUtil.contains(x, y, this._innerBounds[0], this._innerBounds[1], this._innerBounds[2], this._innerBounds[3])) {
			return false;
		}
		if (this._mode == 1) {
			switch (type) {
			case 0:
			case 1:
				hitEngine(x, y);
				break;
			default:
				break;
			}
		}
		if ((this._itemCount > 0) && (StreamUtil.contains(x, y, this._listBounds[0], this._listBounds[1], this._listBounds[2], this._listBounds[3]))) {
			switch (type) {
			case 0:
				this._lastTapY = y;
				int i = y;
				int j = x;
				short s1 = -1;

				// Hit-testing starts 2 pixels below the list top, as mode 0 drawing does, and
				// checks only the visible page.
				int i1 = this._listBounds[1] + 2;
				for (int i2 = 0; i2 < this._pageSize; i2++) {
					if (StreamUtil.contains(j, i, this._listBounds[0], i1, this._listBounds[2], this._itemHeight)) {
						s1 = (short) i2;
						break;
					}
					i1 += this._itemHeight;
				}
				short i3 = s1;
				if (i3 != -1) {
					this.selected = ((short) (this._scrollOffset + i3));
					if (this._mode == 0) {
						// Row 0 in mode 0 is the search row, which has no completion.
						if (this.selected != 0) {
							refreshCompletion();
						}
					} else if (this._mode == 1) {
						applySelectedItem();
					}
				}
				break;
			case 1:
				if (this._itemCount > this._pageSize) {
					// A move with y growing advances the offset by one row and the other way moves
					// it back, each within range.
					boolean scrollUp = y - this._lastTapY > 0;
					if (Math.abs(y - this._lastTapY) >= 6) {
						if ((scrollUp) && (this._scrollOffset + this._pageSize < this._itemCount)) {
							this._scrollOffset = ((short) (this._scrollOffset + 1));
						}
						if ((!scrollUp) && (this._scrollOffset > 0)) {
							this._scrollOffset = ((short) (this._scrollOffset - 1));
						}
						// The selection is pulled into the visible page and its completion
						// updated.
						if (this.selected < this._scrollOffset) {
							this.selected = this._scrollOffset;
							if (this._mode == 0) {
								refreshCompletion();
							} else if (this._mode == 1) {
								applySelectedItem();
							}
						} else if (this.selected >= this._scrollOffset + this._pageSize) {
							this.selected = ((short) (this._scrollOffset + this._pageSize - 1));
							if (this._mode == 0) {
								refreshCompletion();
							} else if (this._mode == 1) {
								applySelectedItem();
							}
						}
						this._lastTapY = y;
					}
				}
				break;
			case 2:
				// Only type 2 on the search row with a non-empty prefix searches and closes.
				if ((this._mode == 0) && (this.selected == 0)) {
					String str = this.prefix;
					if (StreamUtil.isNotEmpty(str)) {
						this._canvas.searchFor(str);
						close();
					}
				}
				break;
			default:
				break;
			}
			AppContext.getInstance().postEvent(2359296);
		}
		return true;
	}

	/**
	 * Shows the part of the selected row beyond the typed text as completion and marks the list as
	 * focused. The row must be at least as long as the typed text: typed "exa" and row
	 * "example.org" give "mple.org".
	 */
	private void applySelectedItem() {
		String str = ((String) this._filteredEntries.elementAt(this.selected)).substring(this._input.getTypedText().length());

		this._input.listActive = true;
		this._input.setCompletion(str);
	}

	/**
	 * Returns -1 outside the strip. It returns the size of _engines when no region contains
	 * the point, and in that case the current index is left unchanged.
	 */
	private short hitEngine(int x, int y) {
		if (!StreamUtil.contains(x, y, this._engineBarBounds[0], this._engineBarBounds[1], this._engineBarBounds[2], this._engineBarBounds[3]))
			return -1;
		// Any touch in the strip moves focus there: selection is cleared and listActive turned
		// off, even when no engine is hit.
		this.selected = -1;

		short s = 0;
		for (s = 0; s < this._engines.size(); s = (short) (s + 1)) {
			Object[] arrayOfObject = (Object[]) this._engines.elementAt(s);
			int[] region = (int[]) arrayOfObject[3];
			// Regions are stored as edges, so width and height are derived here.
			if (StreamUtil.contains(x, y, region[0], region[1], region[2] - region[0], region[3] - region[1])) {
				break;
			}
		}
		this._input.listActive = false;
		if ((this._engineIndex != s) && (s != this._engines.size())) {
			this._engineIndex = s;

			AppContext.getInstance().postEvent(2359296);
		}
		return s;
	}

	/**
	 * Key 1 moves the selection toward row 0 and key 6 away from it. In mode 1 these keys also
	 * move focus between the engine strip and the list, keys 2 and 5 cycle engines while the strip
	 * has focus, and a repaint event follows any key. Mode 0 ignores other keys.
	 */
	public final void handleKey(int key) {
		if (this._mode == 0) {
			if (key == 6) {
				moveSelection(false);
				return;
			}
			if (key == 1) {
				moveSelection(true);
				return;
			}
		} else if (this._mode == 1) {
			switch (key) {
			case 1:
				if (this._input.listActive) {
					// With a row selected, key 1 steps toward row 0; stepping off row 0 leaves
					// selected at -1 and clears the completion.
					if ((this._itemCount != 0) && (this.selected != -1)) {
						moveSelection(true);
						if (this.selected >= 0) {
							String str = ((String) this._filteredEntries.elementAt(this.selected)).substring(this._input.getTypedText().length());

							this._input.setCompletion(str);
						} else {
							this._input.setCompletion("");
						}
					} else {
						this._input.listActive = false;
						this._input.setCompletion("");
						this.selected = -1;
					}
				} else {
					// Entering the list with key 1 starts at the last row, scrolled into view: 15
					// rows and a page of 12 give selected 14 and offset 3.
					this._input.listActive = true;
					this.selected = ((short) (this._itemCount > 0 ? this._itemCount - 1 : 0));

					this._scrollOffset = ((short) (this._itemCount > 0 && this._itemCount > this._pageSize ? this._itemCount - this._pageSize : 0));

					if (this._filteredEntries.size() > 0) {
						String str = ((String) this._filteredEntries.elementAt(this.selected)).substring(this._input.getTypedText().length());

						this._input.setCompletion(str);
					}
				}
				break;
			case 2:
			case 5:
				if (this._input.listActive) {
					this.selected = -1;
				} else {
					// cycle through the engine strip
					if (key == 2) {
						// Moves left or right through the engine strip, wrapping around at both
						// ends.
						int i = this._engineIndex == 0 ? this._engines.size() : this._engineIndex;
						// From index 0 with 5 engines this yields 4.
						this._engineIndex = i - 1;
					} else {
						this._engineIndex = this._engineIndex == this._engines.size() - 1 ? 0 : this._engineIndex + 1;
					}
					AppContext.getInstance().postEvent(2359296);
				}
				break;
			case 6:
				if (this._input.listActive) {
					// Key 6 steps down until the last row, then returns focus to the strip with
					// the completion cleared.
					if ((this._itemCount != 0) && (this.selected != this._itemCount - 1)) {
						moveSelection(false);
						String str = ((String) this._filteredEntries.elementAt(this.selected)).substring(this._input.getTypedText().length());

						this._input.setCompletion(str);
					} else {
						this._input.listActive = false;
						this.selected = -1;

						this._scrollOffset = 0;
						this._input.setCompletion("");
					}
				} else {
					// Key 6 from the strip enters the list from the top with no row selected.
					this._input.listActive = true;
					this.selected = -1;
					this._scrollOffset = 0;
					this._input.refreshList();
				}
				break;
			default:
				break;
			}
			AppContext.getInstance().postEvent(2359296);
		}
	}

	/**
	 * dir true moves toward row 0, false away from it. Going up from -1 wraps to the last row and
	 * going down past the last row returns to -1. With no rows and nothing selected it only sets
	 * operationStage to 1 so the next recompute() runs. Afterwards the offset is adjusted to keep
	 * the selection on screen.
	 */
	private void moveSelection(boolean dir) {
		if (dir) {
			if ((this.selected == -1) && (this._itemCount == 0)) {
				this.operationStage = 1;
			} else {
				this.selected = ((short) (this.selected - 1));
				if (this.selected == -2)
					this.selected = ((short) (this._itemCount - 1));
			}
		} else if ((this.selected == -1) && (this._itemCount == 0)) {
			this.operationStage = 1;
		} else {
			this.selected = ((short) (this.selected + 1));
			if (this.selected == this._itemCount)
				this.selected = -1;
		}
		if ((this._pageSize != -1) && (this.selected != -1)) {
			// With a page of 12 and offset 0, moving to row 12 sets the offset to 1.
			if (this.selected - this._scrollOffset > this._pageSize - 1) {
				this._scrollOffset = ((short) (this.selected - (this._pageSize - 1)));
			}
			if (this.selected < this._scrollOffset) {
				this._scrollOffset = this.selected;
			}
		} else if (this.selected == -1) {
			this._scrollOffset = 0;
		}
		if (this._mode == 0) {
			refreshCompletion();
		}
		AppContext.getInstance().postEvent(2359296);
	}

	/**
	 * Rebuilds the mode 1 list from the history URLs that match the query plus recent URLs from
	 * addMatchingItems(), then resets selection and scroll and posts the same event as setup().
	 * Does nothing while suggestions are off.
	 */
	public final void filter(String query) {
		if (!Settings.suggestionsEnabled) {
			return;
		}
		this._filteredEntries = new Vector();
		for (int i = 0; i < Settings.urlHistory.size(); i++) {
			String url = (String) Settings.urlHistory.elementAt(i);
			if (StreamUtil.matches(url, query)) {
				this._filteredEntries.addElement(url);
			}
		}
		addMatchingItems(query);
		this.selected = -1;
		this._scrollOffset = 0;
		this._itemCount = ((short) this._filteredEntries.size());

		this._canvas.postEvent(2359418);
	}

	/**
	 * Appends recent URLs that are not in the history and match the query, stopping once the list
	 * holds 10 rows; history matches alone may exceed 10 and are all kept. An empty query adds
	 * nothing.
	 */
	private void addMatchingItems(String query) {
		if (StreamUtil.isEmpty(query)) {
			return;
		}
		Vector suggestions = Settings.recentUrls;
		Vector uniquePending = new Vector();
		for (int i = 0; i < suggestions.size(); i++) {
			if (!Settings.urlHistory.contains(suggestions.elementAt(i))) {
				uniquePending.addElement(suggestions.elementAt(i));
			}
		}
		for (int i = 0; i < uniquePending.size(); i++) {
			if (this._filteredEntries.size() >= 10) {
				return;
			}
			String url = (String) uniquePending.elementAt(i);
			if (StreamUtil.matches(url, query)) {
				this._filteredEntries.addElement(url);
			}
		}
	}

	/**
	 * Takes the new typed text, narrows the suggestions and completes to the row recompute()
	 * picked only when the text grew, so deleting does not bring a completion back. Typing "exa"
	 * with "example.com" as the first match selects row 1 and completes "mple.com". show() must
	 * have run since the last close(), since _lastText is non-null only in between.
	 */
	public final void setText(String typed) {
		int i = this._lastText.length();
		this._lastText = typed;
		this.text = typed;
		if (Settings.suggestionsEnabled) {
			this.operationStage = 1;
			this._input.setCompletion("");
			recompute();
			if (this.text.length() > i) {
				completeTo(typed);
			}
			// A selection with no visible completion is dropped.
			if ((this._input.suffix == null) || (this._input.suffix.length() == 0)) {
				this.selected = -1;
			}
		}
		this._canvas.postEvent(2359296);
	}

	/**
	 * Maps selected back to a section row by subtracting each section's shown count, then writes
	 * the part of that row beyond the query into the input and into text. Counts of 0, 0, 3 and 2
	 * with selected 4 give remaining 3, which passes the 3 host rows and lands on the first domain
	 * row.
	 */
	private void completeTo(String query) {
		String matchedTitle = null;
		if ((this.selected > 0) && (this.selected < this._itemCount)) {
			// the first row is the search entry, so item indexes start at 1
			int remaining = this.selected - 1;
			int dataType = 0;
			for (int j = 0; (this._items != null) && (j < this._items.size()); j++) {
				Object[] section = (Object[]) this._items.elementAt(j);
				short[] sectionInfo = (short[]) section[1];
				int count = (sectionInfo[0] != -1) && (sectionInfo[1] > sectionInfo[0]) ? sectionInfo[1] - sectionInfo[0] : 0;

				if (count > 0) {
					if (remaining <= count - 1) {
						if ((sectionInfo[2] == 3) || (sectionInfo[2] == 4)) {
							String[][] pairs = (String[][]) ((Object[]) this._items.elementAt(j))[0];
							matchedTitle = pairs[sectionInfo[0] + remaining][0];

							dataType = Integer.parseInt(pairs[(sectionInfo[0] + remaining)][1]);
							dataType = sectionInfo[2];
						} else {
							String[] rows = (String[]) section[0];
							matchedTitle = rows[(sectionInfo[0] + remaining)];

							dataType = sectionInfo[2];
						}
						break;
					}
					remaining -= count;
				}
			}
			int previousLen = query.length();
			if (dataType == 4) {
				previousLen += 4;
			}
			String completion = dataType == 2 ? matchedTitle : matchedTitle.substring(previousLen, matchedTitle.length());

			this._input.setCompletion(completion);
			this.text = new StringBuffer().append(this._input.getTypedText()).append(completion).toString();
			this._canvas.postEvent(262144);
		} else {
			this._input.setCompletion("");
		}
	}

	/**
	 * Re-derives the completion for the current selection from the input's typed text.
	 */
	private void refreshCompletion() {
		completeTo(this._input.getTypedText());
	}

	public final void go(String text, int mode) {
		text = text.trim();
		if (StreamUtil.isEmpty(text)) {
			return;
		}
		if (!AppContext.isHistoryDisabled()) {
			String url = text;
			if (!StreamUtil.isEmpty(url)) {
				if (url.startsWith("http://"))
					url = url.substring(7);
				if (url.startsWith("https://"))
					url = url.substring(8);
				if (StreamUtil.isNotEmpty(url)) {
					AppContext.addToHistory(url, Settings.recentUrls);
				}
			}
		}
		BrowserTab target = null;
		if (mode == 0) {
			target = this._canvas.getCurrentTab();
		} else if (mode == 1) {
			target = this._canvas.newStartTab();
		}
		AppContext canvas = this._canvas;
		int i = text != null && StreamUtil.isSpecialUrl(text) ? 1 : 0;
		if (i == 1) {
			text = withScheme(text);
		}
		canvas.openUrlIn(text, i, -1, target);
	}

	/** A web address typed without its scheme ("example.com/a", "127.0.0.1:8800/") gets "http://". */
	static String withScheme(String text) {
		int colon = text.indexOf(':');
		int dot = text.indexOf('.');
		return text.indexOf("://") < 0 && dot > 0 && (colon < 0 || colon > dot) ? "http://" + text : text;
	}

	/**
	 * Pairs each entry with the source id of the range it was added under. Slots are read from
	 * dataType in steps of two, so 0 reads the host ranges (even slots) and 1 the prefix ranges
	 * (odd slots); empty ranges are skipped.
	 */
	private static String[][] buildTable(Vector entries, int[][] sections, int dataType) {
		String[][] result = new String[entries.size()][2];
		int idx = dataType;
		while (idx < sections.length) {
			if (sections[idx][0] != sections[idx][1]) {
				for (int i = sections[idx][0]; i < sections[idx][1]; i++) {
					result[i][0] = (String) entries.elementAt(i);
					result[i][1] = String.valueOf(sections[idx][2]);
				}
			}
			idx += 2;
		}
		return result;
	}

	/**
	 * Narrows each section of _items by rewriting its start and end, then counts rows, picks the
	 * first suggestion in stage 1 and resets scrolling. Types 1 to 5 are handled; the search
	 * section keeps its -1 bounds.
	 */
	private void recompute() {
		if ((this.operationStage != 1) && (this.operationStage != 2)) {
			return;
		}
		this.prefix = this.text;
		int i = this.text.length();
		for (int i1 = 0; i1 < this._items.size(); i1++) {
			Object[] arrayOfObject1 = (Object[]) this._items.elementAt(i1);
			switch (((short[]) arrayOfObject1[1])[2]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				String str1 = this.text;
				short[] sectionInfo = (short[]) arrayOfObject1[1];
				int j = -1;
				int k = -1;
				String[] localObject2 = null;
				String[][] localObject3 = null;
				short i2 = sectionInfo[2];
				int n;
				if ((i2 == 3) || (i2 == 4)) {
					localObject3 = (String[][]) arrayOfObject1[0];
					n = localObject3.length;
				} else {
					localObject2 = (String[]) arrayOfObject1[0];

					n = localObject2.length;
				}
				if ((i2 == 2) || (i2 == 5) || ((i2 == 1) && (i >= 2))) {
					// these sections are either shown whole or hidden
					boolean showAll = false;
					boolean suffixCase = false;
					// Suffixes appear when the text ends in '.' and its trimmed form is not one of
					// the section 1 entries; recent URLs appear only while nothing is typed;
					// prefixes with two or more characters typed never appear.
					if ((i2 == 2) && (StreamUtil.isNotEmpty(str1)) && (str1.charAt(i - 1) == '.')) {
						String[] str2 = (String[]) ((Object[]) this._items.elementAt(1))[0];
						boolean bool = false;
						if (!StreamUtil.isEmpty(str1)) {
							for (int i3 = 0; i3 < str2.length; i3++) {
								if (StreamUtil.textEquals(str2[i3], str1.trim())) {
									bool = true;
									break;
								}
							}
						}
						if (!bool) {
							suffixCase = true;
							showAll = true;
						}
					}
					if (!suffixCase) {
						showAll = (i2 == 5) && (i == 0);
					}
					if (showAll) {
						sectionInfo[0] = 0;
						sectionInfo[1] = (short) n;
					} else {
						sectionInfo[0] = -1;
						sectionInfo[1] = -1;
					}
				} else {
					// find the run of entries that start with the typed text
					int m = 0;
					// Domain rows are matched from their fifth character, the same offset
					// sortRows() sorted them by, so matches form one run.
					if (i2 == 4)
						m = 4;

					for (int s1 = 0; s1 < n; s1++) {
						String str2 = null;
						if (localObject2 == null) {
							str2 = localObject3[s1][0];
						} else {
							str2 = localObject2[s1];
						}
						// A run starts at the first row with at least the typed length past the
						// offset that starts with the text there; domain rows also need fewer than
						// 4 typed characters and must not start with the text at position 0. Empty
						// text never starts a run.
						if ((j == -1) && (str2.length() - m >= i) && (i != 0) && (str2.startsWith(str1, m)) && ((i2 != 4) || ((i < m) && (!str2.startsWith(str1))))) {
							j = s1;
						}
						if (j != -1) {
							// The run ends at the first later row that no longer matches; in the
							// sorted tables no later row can match. Hosts abc.org, example.com,
							// example.net, zed.io with text "exa" give start 1, end 3.
							if ((str2.length() - m < i) || (!str2.startsWith(str1, m))) {
								k = s1;
								break;
							}
						}
					}
					if ((j != -1) && (k == -1)) {
						k = n;
					}
					sectionInfo[0] = ((short) j);
					sectionInfo[1] = ((short) k);
				}
				break;
			default:
				break;
			}
		}
		int i3 = this._itemCount;

		int i4 = 0;
		for (int i5 = 0; (this._items != null) && (i5 < this._items.size()); i5++) {
			Object[] section = (Object[]) this._items.elementAt(i5);
			short[] sectionInfo = (short[]) section[1];
			if ((sectionInfo[0] != -1) && (sectionInfo[1] > sectionInfo[0]))
				i4 += sectionInfo[1] - sectionInfo[0];
		}
		// The extra 1 is the search row that always sits at position 0, so _itemCount of 1 means no
		// suggestions matched.
		this._itemCount = ((short) (i4 + 1));
		// Stage 1 picks row 1, the first suggestion, which setText() then completes to; stage 2
		// leaves nothing selected.
		if (this._itemCount > 1) {
			if (this.operationStage == 2) {
				this.selected = -1;
				this._scrollOffset = 1;
			} else {
				this.selected = 1;
			}
			this._canvas.postEvent(2359296);
		}
		if (this._itemCount == 1) {
			this.selected = -1;
		}
		this._scrollOffset = 0;
		if (this._itemCount < i3) {
			this._canvas.postEvent(2359418);
		}
		this.operationStage = 0;
	}

	/**
	 * Builds the six mode 0 sections in the order other methods rely on: search row, prefixes,
	 * suffixes, host table, domain table, recent URLs. The host and domain tables gather
	 * favorites, recent URLs and visited pages without duplicates, tag each row with its source,
	 * and are sorted in place, hosts from the first character and domains from the fifth, so
	 * recompute() can find matching runs.
	 */
	private void loadItems() {
		Vector urlPrefixes = null;
		if (this._items != null) {
			this._items.removeAllElements();
			this._items = null;
		}
		this._items = new Vector(8);

		this._items.addElement(new Object[] { new String[] { StreamUtil.append(Strings.getString(274), ":") }, new short[] { -1, -1, -2 } });
		this._items.addElement(new Object[] { Mode.prefixes, new short[] { -1, -1, 1 } });
		this._items.addElement(new Object[] { Mode.suffixes, new short[] { -1, -1, 2 } });
		Vector hosts = new Vector();
		urlPrefixes = new Vector();
		// pairs of {start, end, source id} for hosts and urlPrefixes
		int[][] sectionRanges = { { 0, 0, 5 }, { 0, 0, 5 }, { 0, 0, 6 }, { 0, 0, 6 }, { 0, 0, 7 }, { 0, 0, 7 }, { 0, 0, 8 }, { 0, 0, 8 } };
		// Favorites go first, so they lead the unsorted lists; the later pass over them at slot 4
		// adds only URLs not yet seen.
		addSection(FavoriteStore.getUrls(), hosts, urlPrefixes, sectionRanges, 6);

		addSection(Settings.recentUrls, hosts, urlPrefixes, sectionRanges, 0);

		// Visited pages hold HistoryEntry objects rather than strings, so their range in slots 2
		// and 3 is recorded by hand.
		sectionRanges[2][0] = hosts.size();
		sectionRanges[3][0] = urlPrefixes.size();
		for (int i = 0; (Settings.historyEntries != null) && (i < Settings.historyEntries.size()); i++) {
			HistoryEntry visitedEntry = (HistoryEntry) Settings.historyEntries.elementAt(i);
			addUrl(visitedEntry.url, hosts, urlPrefixes);
		}
		sectionRanges[2][1] = hosts.size();

		sectionRanges[3][1] = urlPrefixes.size();
		addSection(FavoriteStore.getUrls(), hosts, urlPrefixes, sectionRanges, 4);
		String[][] hostTable = buildTable(hosts, sectionRanges, 0);
		this._items.addElement(new Object[] { hostTable, new short[] { -1, -1, 3 } });

		String[][] domainTable = buildTable(urlPrefixes, sectionRanges, 1);

		this._items.addElement(new Object[] { domainTable, new short[] { -1, -1, 4 } });

		String[] recentEntries = new String[Settings.recentUrls.size()];
		Settings.recentUrls.copyInto(recentEntries);
		this._items.addElement(new Object[] { recentEntries, new short[] { -1, -1, 5 } });

		UrlBarPanel localObject = this;
		String[][] arrayOfString1 = (String[][]) ((Object[]) localObject._items.elementAt(3))[0];

		String[][] arrayOfString2 = (String[][]) ((Object[]) localObject._items.elementAt(4))[0];

		String[][] localObject2 = new String[arrayOfString1.length][2];

		String[][] localObject3 = new String[arrayOfString2.length][2];

		// Shallow copies serve as the merge sort's scratch array; the sorted order is written into
		// the tables already stored in _items.
		System.arraycopy(arrayOfString1, 0, localObject2, 0, localObject2.length);

		System.arraycopy(arrayOfString2, 0, localObject3, 0, localObject3.length);

		sortRows(localObject2, arrayOfString1, 0, localObject2.length, 0, 0);

		sortRows(localObject3, arrayOfString2, 0, localObject3.length, 0, 4);
	}

	/**
	 * Adds each URL of source through addUrl() and records the new host range in slot and the
	 * prefix range in slot + 1. A null or empty source leaves both at 0, 0, which buildTable()
	 * skips.
	 */
	private static void addSection(Vector source, Vector hosts, Vector urlPrefixes, int[][] sectionRanges, int slot) {
		if ((source == null) || (source.size() == 0)) {
			return;
		}
		sectionRanges[slot][0] = hosts.size();
		sectionRanges[(slot + 1)][0] = urlPrefixes.size();
		for (int i = 0; i < source.size(); i++) {
			addUrl((String) source.elementAt(i), hosts, urlPrefixes);
		}
		sectionRanges[slot][1] = hosts.size();
		sectionRanges[(slot + 1)][1] = urlPrefixes.size();
	}

	private static void addUrl(String url, Vector hosts, Vector urlPrefixes) {
		if ((StreamUtil.isEmpty(url)) || (url.length() <= 2) || (url.length() > 2048)) {
			return;
		}
		String prefix = url.length() >= 7 ? url.substring(0, 7).toLowerCase() : null;
		if ("http://".equals(prefix)) {
			url = url.substring(7, url.length());
		}
		if (StreamUtil.isEmpty(url)) {
			return;
		}
		if (!hosts.contains(url)) {
			hosts.addElement(url);
		}
		if ((url.length() > 5) && (url.charAt(3) == '.')) {
			if (!urlPrefixes.contains(url)) {
				urlPrefixes.addElement(url);
			}
		}
	}

	// merge sort of rows by their first column, sorting temp into values
	private static void sortRows(String[][] temp, String[][] values, int lo, int hi, int cursor, int param) {
		int nelem = hi - lo;
		// Runs of fewer than 7 rows are insertion-sorted directly in values.
		if (nelem < 7) {
			for (int i = lo; i < hi; i++) {
				for (int j = i; (j > lo) && (compareFrom(values[(j - 1)][0], values[j][0], param) > 0); j--) {
					String[] swap = values[j];
					values[j] = values[(j - 1)];
					values[(j - 1)] = swap;
				}
			}
			return;
		}
		int destLow = lo;
		int destHigh = hi;
		int low = lo + cursor;
		int high = hi + cursor;
		int mid = low + high >> 1;

		// Each half is sorted into temp, the two arrays swapping roles at every level; cursor is 0
		// in every call made here.
		sortRows(values, temp, low, mid, -cursor, param);

		sortRows(values, temp, mid, high, -cursor, param);
		// Halves already in order are copied across whole; otherwise they are merged, taking from
		// the lower half on ties so equal keys keep their order.
		if (compareFrom(temp[(mid - 1)][0], temp[mid][0], param) <= 0) {
			System.arraycopy(temp, low, values, destLow, nelem);
			return;
		}
		int q = mid;
		for (int t = destLow; t < destHigh; t++) {
			if ((q < high) && ((low >= mid) || (compareFrom(temp[low][0], temp[q][0], param) > 0))) {
				values[t] = temp[(q++)];
			} else {
				values[t] = temp[(low++)];
			}
		}
	}

	private static int compareFrom(String a, String b, int offset) {
		int len1 = a.length();
		int len2 = b.length();
		int lim = Math.min(len1, len2);
		for (int i = offset; i < lim; i++) {
			char c1 = a.charAt(i);
			char c2 = b.charAt(i);
			if (c1 != c2) {
				return c1 - c2;
			}
		}
		return len1 - len2;
	}
}
