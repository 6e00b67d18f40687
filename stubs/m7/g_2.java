package m7;

/**
 * Stand-in for the crash reporter's collection switch, which can't run here: it only holds
 * whether collection is on.
 */
public class g_2 {
    private static final g_2 instance = new g_2();
    public boolean collectionEnabled = false;

    public static g_2 a() {
        return instance;
    }

    public void c(boolean enabled) {
        collectionEnabled = enabled;
    }
}
