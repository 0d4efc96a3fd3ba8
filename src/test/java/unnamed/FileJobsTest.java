package unnamed;

import static org.junit.Assert.*;
import static unnamed.App.page;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager's folder, copy, paste, rename and delete; a page saved as .uhtml and opened again. */
public class FileJobsTest {
   /**
    * Started once for the class, so each test meets the file manager as the tests before it left
    * it.
    */
   static AppContext app;
   static File root1;

   @BeforeClass
   public static void start() throws Exception {
      app = App.start();
      root1 = new File(App.root, "root1");
   }

   /** Each job starts on a tab with no layer over it. */
   @Before
   public void home() {
      App.closeLayers();
   }

   static void waitFor(final File f, final boolean there) throws Exception {
      App.waitFor(f.getName(), new App.Check() {
         public boolean done() {
            return f.exists() == there;
         }
      });
   }

   /** Moves the focus of the file list to the named row. */
   static void focus(FileBrowser files, String path) throws Exception {
      // Six presses down, then six up, so the row is reached whether it lies below or above the
      // focus. If neither way reaches it, the assert fails.
      for (int i = 0; i < 12 && !path.equals(at(files)); i++) {
         App.key(i < 6 ? -2 : -1);
      }
      assertEquals(path, at(files));
   }

   static String at(FileBrowser files) {
      try {
         return files.selectedPath();
      } catch (RuntimeException noRow) {
         return null;
      }
   }

   /** Into root1 from wherever the list is (the roots, or root1 itself). */
   static FileBrowser root1(final FileBrowser files) throws Exception {
      App.waitFor("the list", new App.Check() {
         public boolean done() {
            return page() != null && page().root.count > 0 && page().title != null;
         }
      });
      // A title of "/root1/" means the list is already inside root1. Otherwise its row is picked
      // and entered.
      if (!"/root1/".equals(page().title)) {
         focus(files, "/root1");
         App.key(-5);
      }
      App.waitFor("root1", new App.Check() {
         public boolean done() {
            return "/root1/".equals(page().title);
         }
      });
      return files;
   }

   /** The menu of the file manager and its item of that digit. */
   static void menu(char item) throws Exception {
      App.key(-6);
      App.key(item);
   }

   /** Waits for the folder's list made after the one shown before. */
   static void shown(final Page before) throws Exception {
      App.waitFor("the list again", new App.Check() {
         public boolean done() {
            // Each folder list is a new Page, so the wait is on a different object, not on its
            // rows, which may read the same.
            return page() != before && page().root.count > 0 && page().title != null;
         }
      });
   }

   /** Into the folder (or up, through its "..." row). */
   static void open(FileBrowser files, String row) throws Exception {
      focus(files, row);
      Page before = page();
      App.key(-5);
      shown(before);
   }

   /** A new folder here: the menu's New folder, its name, OK. */
   static void newFolder(String name) throws Exception {
      Page list = page();
      menu('2');
      App.key(-2);
      // The name is set straight into the focused field rather than typed key by key.
      page().setValue(page().focusIndex, name);
      App.key(-6);
      shown(list);
   }

   @Test
   public void foldersAndFilesAreMadeCopiedRenamedAndDeleted() throws Exception {
      byte[] text = "a note".getBytes();
      Files.write(new File(root1, "note.txt").toPath(), text);
      app.handleEvent((byte) 44, (byte) 0, null);
      FileBrowser files = root1((FileBrowser) app.getCurrentTab().overlay);
      newFolder("box");
      open(files, "/root1/box");
      newFolder("inner"); // (paste wants a row that may be changed: ".." may not)
      // The "..." row goes up, back to root1.
      open(files, "/root1/box/...");
      focus(files, "/root1/note.txt");
      menu('4'); // copy
      open(files, "/root1/box");
      focus(files, "/root1/box/inner");
      Page before = page();
      menu('7'); // paste
      // The paste is checked on disk first, byte for byte, then the list redrawn after it is
      // awaited.
      waitFor(new File(root1, "box/note.txt"), true);
      assertArrayEquals(text, Files.readAllBytes(new File(root1, "box/note.txt").toPath()));
      shown(before);
      focus(files, "/root1/box/note.txt");
      before = page();
      menu('5'); // rename: the new name, OK
      App.key(-2);
      page().setValue(page().focusIndex, "kept.txt");
      App.key(-6);
      waitFor(new File(root1, "box/kept.txt"), true);
      assertFalse(new File(root1, "box/note.txt").exists());
      shown(before);
      focus(files, "/root1/box/kept.txt");
      menu('3'); // delete, and OK to the question
      App.key(-6);
      waitFor(new File(root1, "box/kept.txt"), false);
      // note.txt is still in root1, so the paste copied it and did not move it.
      assertTrue(new File(root1, "note.txt").exists());
   }

   @Test
   public void theFormStaysAfterItsTextBoxAndItsOkMakesTheFolder() throws Exception {
      app.handleEvent((byte) 44, (byte) 0, null);
      root1((FileBrowser) app.getCurrentTab().overlay);
      Page list = page();
      menu('2');
      App.key(-2);
      page().setValue(page().focusIndex, "typed");
      app.keyReleased(-7); // the text box took the press of its OK; the release comes here
      App.key(-6);
      waitFor(new File(root1, "typed"), true);
      shown(list);
   }

   @Test
   public void theKeyMapsMenuKeyLeavesTheFileManagerWorking() throws Exception {
      app.handleEvent((byte) 44, (byte) 0, null);
      root1((FileBrowser) app.getCurrentTab().overlay);
      App.key('1'); // handed back by the file manager to its tab, it asked for the menu without end
      App.key(-6); // keys are still taken: the file manager's menu opens
      assertTrue(app.hasVisibleMenu());
      app.hideMenu();
   }

   @Test
   public void aSavedPageOpensAgainWithItsTitleAndText() throws Exception {
      app.openUrl(App.serve("<html><head><title>Kept page</title></head><body><p>Words to keep</p></body></html>") + "kept.html");
      App.waitFor("the page", new App.Check() {
         public boolean done() {
            return page() != null && "Kept page".equals(page().title) && !app.getCurrentTab().isBusy();
         }
      });
      // This event opens the save form, whose url is "ext:pagesave".
      app.handleEvent((byte) 64, (byte) 0, null);
      assertEquals("ext:pagesave", page().url);
      // its name, and the folder picked in the file manager
      App.key(-2);
      page().setValue(page().focusIndex, "kept");
      App.key(-2);
      // On the folder field, the file manager opens as an overlay to pick the folder.
      App.key(-5);
      root1((FileBrowser) app.getCurrentTab().overlay);
      menu('1');
      App.key(-6); // save
      // The typed name "kept" is saved with ".uhtml" added.
      File saved = new File(root1, "kept.uhtml");
      waitFor(saved, true);
      App.waitFor("the form closed", new App.Check() {
         public boolean done() {
            return !"ext:pagesave".equals(page().url);
         }
      });
      // the saved pages: the file opens as the page it was
      app.handleEvent((byte) 71, (byte) 0, null);
      FileBrowser files = root1((FileBrowser) app.getCurrentTab().overlay);
      focus(files, "/root1/kept.uhtml");
      App.key(-5);
      App.waitFor("the saved page", new App.Check() {
         public boolean done() {
            return page() != null && "Kept page".equals(page().title);
         }
      });
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < page().root.count; i++) {
         byte[] d = page().root.elementAt(i);
         // Rows of the page's root may be null, so they are skipped before the type is read.
         if (d != null && d[0] == Page.TEXT) {
            text.append(Resource.stringOf(d, Page.A_TEXT));
         }
      }
      assertTrue(text.toString(), text.toString().indexOf("Words to keep") >= 0);
   }
}
