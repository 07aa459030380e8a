/* Stand-in for the webview plugin's result box: the value a callback is handed. */
package w4;

public final class h0_2 {
    public final Object value;

    public h0_2(Object value) {
        this.value = value;
    }
}
