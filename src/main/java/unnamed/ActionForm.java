package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

// A pick list screen; choosing a row acts like its first added command (defaultCommand).
public class ActionForm extends List {
    /** 2 while the form is closing: the select key then does nothing more. */
    public byte state = 0;
    public Command defaultCommand;

    public ActionForm(String title) {
        super(title, List.IMPLICIT);
    }

    public void addCommand(Command c) {
        super.addCommand(c);
        // Only the first command added becomes defaultCommand; later ones never replace it.
        if (defaultCommand == null) {
            defaultCommand = c;
        }
    }
}
