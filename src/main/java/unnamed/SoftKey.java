package unnamed;

import javax.microedition.lcdui.Command;

// A command with a label and the project's id, shown on a soft key or added to an lcdui screen.
public class SoftKey extends Command {
    /**
     * The project's id, which picks the handler; lcdui itself only sees label, type and priority.
     */
    public short id;
    /** What the command acts on, for the id's handler. */
    public Object data;

    public SoftKey(String label, short id) {
        // Default type SCREEN, priority 1.
        this(label, id, Command.SCREEN, 1);
    }

    public SoftKey(String label, short id, int type, int priority) {
        super(label, type, priority);
        this.id = id;
    }

    public SoftKey(String label, short id, Object data) {
        this(label, id);
        this.data = data;
    }
}
