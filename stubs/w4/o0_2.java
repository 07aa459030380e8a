/* Stand-in for the webview plugin class whose static field h the WebChromeClient reply handlers
 * read and discard. */
package w4;

public final class o0_2 {
    public static int h;
}
