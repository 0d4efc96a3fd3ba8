package unnamed;

// What widgets call back on their owner (AppContext): a button pressed (0) or released (2), and an event code to run.
public interface Callback {
    boolean onButtonEvent(Request button, int event);

    /**
     * cmd and arg are bytes, so codes fit in -128..127.
     */
    void handleEvent(byte cmd, byte arg, Object data);
}
