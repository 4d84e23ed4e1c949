/*
 * Detects the host operating system once at class load and keeps it in a static field that the
 * converter reads.
 */
package garrano.metamorph;

public class GlobalClient {

    public static enum ClientOS { Windows, Linux, Mac }
    public static enum OSStyle { bit32, bit64 }

    /*** static variables ***/
    public static ClientOS os = getClientOS();
    public static OSStyle style = OSStyle.bit32;

    public static ClientOS getClientOS() {
        String os = System.getProperty("os.name");
        // Matching is case-insensitive by substring; a name containing neither windows nor mac
        // counts as Linux.
        if(os.toLowerCase().indexOf("windows") > -1) {
            return ClientOS.Windows;
        } else if(os.toLowerCase().indexOf("mac") > -1) {
            return ClientOS.Mac;
        } else {
            return ClientOS.Linux;
        }
    }
}
