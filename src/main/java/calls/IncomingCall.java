package calls;

import channels.MethodChannel;

import java.util.Map;

/** A method call: its name, its arguments, and the channel it came in on. */
public final class IncomingCall {
    public final String method;
    public final Object arguments;
    public MethodChannel channel;

    public IncomingCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument; null when there are no arguments or the key is absent. */
    public Object argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        throw new ClassCastException("Arguments are not a map: " + arguments);
    }
}
