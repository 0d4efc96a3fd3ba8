package unnamed;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AppContext extends BaseScreen2 implements
    CommandListener, Callback
{
    private Page activePage = null;
	private static boolean isInitialized = false;
    public static int unsetValue = -99999;
    public Vector menuItems = new Vector(3);
    public Display display = null;
    public BrowserTab currentView = null;
    public Vector pendingItems = new Vector(4);
    public static byte activeKind = -1;
    public static byte layoutMode = 0;
    public static byte viewMode = 0;
    public Vector history = null;
    public Stack navStack = new Stack();
    private static long lastTickTime = 0L;
    public int scrollOffset = 0;
    public SoftKey bookmarkLabel;
    private Command backCommand4;
    public SoftKey downButton;
    public SoftKey closeItem;
    public SoftKey backCommand8;
    private Command backCommand5;
    public Command backCommand;
    private Command backCommand6;
    private Command backCommand7;
    private Command homeCommand;
    public Command addCommand;
    public Command bookmarkCommand;
    public Command confirmCommand;
    public Command exitCommand;
    public Command openCommand;
    public Command clearCommand;
    public Command backCommand2;
    private Command cancelCommand;
    public Command backCommand3;
    private Command closeCommand;
    private Command clearAllCommand;
    public Command returnCommand;
    public Command cancelReturnCommand;
    public SoftKey helpCommand;
	public boolean isLoading = false;
	public static String buildType = "release";
	public static String productCode = "P3W";
    public CommandTarget callbackTarget;
    
    /**
     * Commands arrive in two passes. A SoftKey is handled by its id in the switch and returns from
     * there. An exception in that pass closes the screen, and the same command is then still
     * matched by identity in the second pass.
     */
    public final void commandAction(Command command, Displayable current) {
        try {
            // Type 1 is Command.SCREEN. An empty-labelled screen command on an ActionForm whose
            // state is not 2 is swapped for that form's defaultCommand before any dispatch.
            if (command.getLabel().length() == 0 && command.getCommandType() == 1 && current instanceof
                ActionForm && ((ActionForm) current).state != 2) {
                command = ((ActionForm) current).defaultCommand;
            }
            if (command instanceof SoftKey) {
                final SoftKey softKey = (SoftKey) command;
                final AppContext context = this;
                switch (softKey.id) {
                    case 600: {
                        final int selectedIndex;
                        // With nothing selected, the screen that opened this list is popped and
                        // shown again.
                        if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
                            context.display.setCurrent((Displayable) context.navStack.pop());
                            return;
                        }
                        // The list index is used directly on Settings.pendingItems, so the list
                        // rows must stay in the same order as that vector.
                        final String s = (String) Settings.pendingItems.elementAt(selectedIndex);
                        final Displayable previous = (Displayable) context.navStack.pop();
                        // In loading mode the text bypasses the text editors. The flag is cleared
                        // after one use, so the next pick goes to the editor again.
                        if (context.isLoading) {
                            if (BrowserState.isEnabled()) {
                                BrowserState.getInstance().appendInput(s);
                                BrowserState.getInstance().commitInput();
                            } else {
                                context.appendText(s);
                            }
                            context.display.setCurrent(previous);
                            context.isLoading = false;
                            return;
                        }
                        try {
                            if (previous instanceof TextBox) {
                                final TextBox box = (TextBox) previous;
                                // Text that does not fit is refused whole. For example, with a max
                                // size of 100, a current size of 95 and a 6-char text, 6 > 5 and
                                // the message is shown. The box is pushed back because it was
                                // already popped, which keeps the navigation stack balanced.
                                if (s.length() > box.getMaxSize() - box.size()) {
                                    context.showScreen(Strings.get(122), null);
                                    context.navStack.push(box);
                                    return;
                                }
                                try {
                                    // Inserting at the caret can throw on some implementations, so
                                    // the text is then appended at the end instead.
                                    box.insert(s, box.getCaretPosition());
                                } catch (Exception ex) {
                                    box.setString(box.getString() + s);
                                }
                            } else if (previous instanceof Form) {
                                final Form form = (Form) previous;
                                // the text goes into the first text field of the form
                                for (int i = 0; i < form.size(); i++) {
                                    final Item item = form.get(i);
                                    if (item instanceof TextField) {
                                        final TextField field = (TextField) item;
                                        if (s.length() > field.getMaxSize() - field.size()) {
                                            context.showScreen(Strings.get(122), null);
                                            context.navStack.push(form);
                                            return;
                                        }
                                        try {
                                            field.insert(s, field.getCaretPosition());
                                        } catch (Exception ex) {
                                            field.setString(field.getString() + s);
                                        }
                                        // Only the first TextField gets the text. A form without
                                        // one is still shown again, unchanged.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while inserting shows the about screen, and the popped
                            // editor is not restored.
                            context.showAbout();
                            return;
                        }
                        context.display.setCurrent(previous);
                        return;
                    }
                    case 608:
                        context.closeScreen();
                        return;
                    case 800: {
                        final TextBox textBox4 = (TextBox) current;
                        final String string2;
                        // An empty number never triggers a call request.
                        if ((string2 = textBox4.getString()) == null || string2.length() == 0) {
                            context.showAbout();
                            return;
                        }
                        context.closeScreen();
                        context.platformRequest("tel:" + string2);
                        return;
                    }
                    case 604: {
                        final int selectedIndex;
                        if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
                            context.showScreen(Strings.get(67), null);
                            return;
                        }
                        // The list is pushed so that 605 or 606 can pop back to it from the edit
                        // box.
                        context.navStack.push(current);
                        final String s = (String) Settings.pendingItems.elementAt(selectedIndex);
                        final int maxSize = Platform.getInstance().maxTextSize(s.length() + 512);
                        final TextBox editBox;
                        (editBox = new TextBox("[" + selectedIndex + "]", s, maxSize, 0)).addCommand(new SoftKey(Strings.get(69), (short) 605));
                        editBox.addCommand(new SoftKey(Strings.get(72),
                                                                              (short) 606, 3, 3));
                        editBox.setCommandListener(context);
                        context.display.setCurrent(editBox);
                        return;
                    }
                    case 605: {
                        final String title = (current = (TextBox) current).getTitle();
                        final String string3 = ((TextBox) current).getString();
                        // For example, the title "[3]" gives substring(1, 2) = "3". Changing the
                        // title format breaks this parse.
                        final int index = Integer.parseInt(title.substring(1, title.length() - 1));
                        final List list = (List) context.navStack.pop();
                        // A blank edit deletes the entry from both the vector and the list, so the
                        // indices stay aligned.
                        if (Sleeper.isBlank(string3)) {
                            Settings.pendingItems.removeElementAt(index);
                            list.delete(index);
                        } else {
                            Settings.pendingItems.setElementAt(string3, index);
                            // The list row shows at most 100 chars. A 150-char entry is stored in
                            // full but shows only its first 100.
                            if (string3.length() > 100) {
                                list.set(index, string3.substring(0, 100),
                                                         null);
                            } else {
                                list.set(index, string3, null);
                            }
                        }
                        context.display.setCurrent(list);
                        return;
                    }
                    case 606: {
                        context.display.setCurrent((List) context.navStack.pop());
                        return;
                    }
                    case 601: {
                        final int index = ((List) current).getSelectedIndex();
                        if (index != -1) {
                            // The vector and the list are changed together so that later indices
                            // still match.
                            Settings.pendingItems.removeElementAt(index);
                            ((List) current).delete(index);
                        }
                        return;
                    }
                    case 602: {
                        if (!Settings.pendingItems.isEmpty()) {
                            // The list is pushed before the confirm dialog. clearAllCommand later
                            // pops it and discards it.
                            context.navStack.push((List) current);
                            Sleeper.showConfirm(context.display,
                                                              Strings.get(134), current,
                                                              0, 0,
                                context.clearAllCommand);
                        }
                        return;
                    }
                    case 603: {
                        context.display.setCurrent((Displayable) context.navStack.pop());
                        return;
                    }
                    case 700: {
                        final int index = ((List) current).getSelectedIndex();
                        if (index != -1) {
                            // The history list index maps onto Settings.historyContent in the same
                            // order.
                            final String txt = (String)
                                Settings.historyContent.elementAt(index);
                            // This pops the TextBox that was pushed by addCommand before the list
                            // opened, and fills it with the chosen text.
                            final TextBox textBox7 = (TextBox)
                                context.navStack.pop();
                            textBox7.setString(txt);
                            context.display.setCurrent(
                                                                         textBox7);
                            return;
                        }
                        return;
                    }
                    case 900: {
                        final int index = ((List) current).getSelectedIndex();
                        if (index != -1) {
                            final String txt2 = (String)
                                Settings.bookmarkContent.elementAt(index);
                            // This is the same pop as for history, but it takes the text from
                            // Settings.bookmarkContent.
                            final TextBox textBox6 = (TextBox)
                                context.navStack.pop();
                            textBox6.setString(txt2);
                            context.display.setCurrent(
                                                                         textBox6);
                            return;
                        }
                        return;
                    }
                    case 607:
                        context.addMessage(
                                               ((TextBox) (current)).getString(),
                                               context);
                        return;

                    // Unknown SoftKey ids are ignored and never reach the identity checks below.
                    default:
                        return;
                }
            }
        } catch (Exception ex3) {
            closeScreen();
        }
        try {
            popScreen: {
                if (current instanceof TextBox) {
                    final TextBox box = (TextBox) current;
                    final String string4 = box.getString();
                    if (command == this.backCommand4) {
                        // A blank text closes only the screen. A non-blank one also starts the
                        // download and closes the current tab.
                        if (string4 != null && string4.trim().length() > 0) {
                            startDownload(string4);
                            closeCurrentTab();
                        }
                        closeScreen();
                        return;
                    } else if (command == this.backCommand5) {
                        getCurrentTab().getPage().enterText(string4.toCharArray());
                        closeScreen();
                    } else if (command == this.backCommand) {
                        // When the browser state is enabled, mode 3 clears the pending input
                        // before submitting. Otherwise the mode picks the target: 2 sends, 3
                        // queries, 0 appends, and 1 goes to the callback target only if one is
                        // set.
                        if (BrowserState.isEnabled()) {
                            if (BrowserState.getInstance().mode == 3) {
                                BrowserState.getInstance().inputText = "";
                            }
                            BrowserState.getInstance().submit(string4);
                        } else if (BrowserState.getInstance().mode == 2) {
                            if (BrowserState.useAlternate) {
                                Background.getInstance().sendQuery(true,
                                    (byte) 0, string4);
                            } else {
                                Background.getInstance().sendText(string4, 0);
                            }
                        } else if (BrowserState.getInstance().mode == 3) {
                            Background.getInstance().sendQuery(true,
                                (byte) 1, string4);
                        } else if (BrowserState.getInstance().mode == 0) {
                            appendText(string4);
                        } else if (BrowserState.getInstance().mode == 1 && callbackTarget != null) {
                            callbackTarget.onResult(true, string4);
                        }
                        closeScreen();
                    } else if (command == this.bookmarkCommand) {
                        // A blank text keeps the box open behind the message and sends nothing.
                        if (Sleeper.isBlank(string4)) {
                            showScreen(Strings.get(554),
                                                   null);
                            return;
                        }
                        if (BrowserState.getInstance().mode == 2) {
                            if (BrowserState.isEnabled()) {
                                Background.getInstance().clearState();
                            }
                            Background.getInstance().sendText(string4, 0);
                        }
                        closeScreen();
                    } else if (command == this.confirmCommand) {
                        // Blank input is refused the same way. Only non-blank text is recorded.
                        if (Sleeper.isBlank(string4)) {
                            showScreen(Strings.get(556), null);
                            return;
                        }
                        if (BrowserState.isEnabled() && BrowserState.getInstance().mode == 3) {
                            Background.getInstance().clearState();
                        }
                        recordUrl(string4);
                        closeScreen();
                    } else if (command == this.backCommand3 || command == closeCommand) {
                        closeScreen();
                    } else if (command == this.clearCommand) {
                        box.setString("");
                    } else if (command == this.backCommand2 || command == this.cancelCommand) {
                        // The box is pushed so that returnCommand or cancelReturnCommand can bring
                        // it back through the pop at the end.
                        navStack.push(display.getCurrent());
                        showPageList();
                    } else if (command == this.addCommand) {
                        navStack.push(display.getCurrent());
                        // Only modes 2 and 3 open a list. In other modes the box stays pushed
                        // without a new screen.
                        if (BrowserState.getInstance().mode == 2) {
                            showBookmarks();
                        } else if (BrowserState.getInstance().mode == 3) {
                            showHistory();
                        }
                    } else if (command == this.openCommand) {
                        String s = null;
                        // password boxes (TextField.PASSWORD) are not copied
                        if ((box.getConstraints() & 0x10000) == 0) {
                            s = box.getString();
                        } else {
                            s = "";
                        }
                        addMessage(s, null);
                    } else if (command == this.exitCommand) {
                        BrowserState.getInstance().reset();
                        closeScreen();
                        getCurrentTab().getPage().view.update();
                    }
                    // Every TextBox command that does not return early ends with this same redraw.
                    invalidate(2359418);
                    return;
                }
                if (current instanceof List) {
                    if (command != this.backCommand3 && command != closeCommand) {
                        if (command == this.homeCommand) {
                            ((List) current).getSelectedFlags(Settings.menuItems);
                            applyReset(Settings.menuItems);
                        } else if (command == this.backCommand6) {
                            handleListChoice(((List) current).getSelectedIndex());
                        } else if (command == this.backCommand7) {
                            handleMenuChoice(((List) current).getSelectedIndex());
                        }
                    } else {
                        // Closing a list empties the whole navigation stack, so no stale screens
                        // remain to return to.
                        if (navStack != null) {
                            navStack.removeAllElements();
                        }
                        closeScreen();
                    }
                    invalidate(2359418);
                    return;
                }
                if (command == this.backCommand3 || command == closeCommand) {
                    closeScreen();
                    return;
                }
                if (command == this.clearAllCommand) {
                    Settings.pendingItems.removeAllElements();
                    // This shows the main canvas first, then drops the list pushed by 602.
                    display.setCurrent(this);
                    navStack.pop();
                    return;
                }
                // On screens that are neither boxes nor lists, only the two return commands pop
                // back. Other commands are ignored.
                if (command == cancelReturnCommand || command == returnCommand) break popScreen;
                return;
            }
            // An empty stack makes pop throw EmptyStackException. The catch below then closes the
            // screen instead.
            display.setCurrent((Displayable) navStack.pop());
            return;
        } catch (Exception ex4) {
            closeScreen();
        }
    }
    
    /**
     * Returns to the main canvas. It resets unsetValue to -1, refreshes the layout and the current
     * tab, counts one more access on the current page, then redraws.
     */
    public final void closeScreen()
    {
       unsetValue = -1;
       display.setCurrent(this);
       refreshLayout();
       BrowserTab currentView = getCurrentTab();
       // There may be no current tab or page, so both are checked before use.
       if(currentView != null)
       {
          currentView.refresh();
          Page currentPage = currentView.getPage();
          if(currentPage != null)
          {
              currentPage.accessCount++;
          }
       }
       invalidate(2359418);
    }
    
    /**
     * This forwards a single event to handleEvent with -128 and null for the other two arguments.
     */
    public final void notifyEvent(byte newEvent) {
        handleEvent(newEvent, (byte)-128, (Object) null);
    }
}
