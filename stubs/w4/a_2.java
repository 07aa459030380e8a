/* Stand-in for the webview plugin's pigeon error: thrown by a host call, it is answered as the
 * list [code, message, details]. */
package w4;

public final class a_2 extends RuntimeException {
    public final String m;
    public final String n;
    public final Object o;

    public a_2(String code, String message, Object details) {
        super(message);
        this.m = code;
        this.n = message;
        this.o = details;
    }
}
