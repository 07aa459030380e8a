package harness;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import calls.IncomingCall;

import com.alpayazilim.alpaplayer.MainActivity;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import messaging.Codecs;
import messaging.MessageCodecs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side for tests: launches MainActivity and talks to it through the engine's messenger. */
public final class DartSide {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    public MainActivity activity() {
        return controller.get();
    }

    /** Calls a method and waits for the answer: [result], [code, message, details], or null (not implemented). */
    public List call(String channel, String method, Object args) {
        return (List) send(channel, Codecs.INSTANCE.encodeCall(new IncomingCall(method, args)));
    }

    /** The result of a call that must succeed. */
    public Object ok(String channel, String method, Object args) {
        List reply = call(channel, method, args);
        if (reply == null || reply.size() != 1) {
            throw new AssertionError(channel + " " + method + " answered " + reply);
        }
        return reply.get(0);
    }

    /** Sends a message on a message channel and waits for the decoded answer. */
    public Object message(String channel, Object value) {
        return send(channel, MessageCodecs.INSTANCE.encodeMessage(value));
    }

    private Object send(String channel, ByteBuffer message) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        activity().flutterEngine.dartExecutor.dispatch(channel, message,
                reply -> answer.set(new Object[]{MessageCodecs.INSTANCE.decodeMessage(reply)}));
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            run(10);
        }
        if (answer.get() == null) {
            throw new AssertionError("no answer on " + channel);
        }
        return answer.get()[0];
    }

    /** Runs the main looper for ms of fake time, letting background threads work in between. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes what Java sent to Dart so far: {channel, decoded message}. */
    public List<Object[]> sentToDart() {
        List<Object[]> sent = activity().flutterEngine.dartExecutor.toDart;
        synchronized (sent) {
            List<Object[]> copy = new ArrayList<>(sent);
            sent.clear();
            return copy;
        }
    }
}
