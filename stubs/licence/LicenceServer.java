// Stand-in for the licence server: no licence is installed here and none may be made, so it always refuses.
package licence;

public final class LicenceServer {
    /** Whether the installed licence is of that edition: never. */
    public static boolean hasEdition(String edition) {
        return false;
    }
}
