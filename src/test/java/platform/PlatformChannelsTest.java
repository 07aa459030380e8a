/*
 * Tests the restoration channel, ChannelResult and ClipboardFormat. Restoration data given by Dart
 * must survive an activity relaunch. A "get" that arrives before the engine has data waits until
 * setRestorationData answers it. When data arrives after a get, it is pushed to Dart, and a
 * ChannelResult keeps new data only if Dart replies with success. A forwarding ChannelResult takes
 * replies from any thread and delivers them on the main looper, in order.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import calls.IncomingCall;

import channels.MethodChannel;

import dart.ReplyCallback;

import harness.DartSide;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import messaging.Codecs;
import messaging.MessageCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformChannelsTest {
    @Test
    public void restorationDataIsPutAndKeptAcrossARelaunch() {
        DartSide dart = new DartSide();
        // A fresh activity has no restoration data yet.
        assertNull(((Map) dart.ok("flutter/restoration", "get", null)).get("data"));
        dart.ok("flutter/restoration", "put", new byte[]{1, 2, (byte) 200});
        // recreate destroys and relaunches the activity, so the second get reads what survived the
        // relaunch.
        dart.controller.recreate();
        Map restored = (Map) dart.ok("flutter/restoration", "get", null);
        assertEquals(true, restored.get("enabled"));
        assertEquals(Arrays.asList(1, 2, 200), restored.get("data"));
        // A null reply means "delete" is not implemented on this channel.
        assertNull(dart.call("flutter/restoration", "delete", null));
    }

    @Test
    public void getBeforeTheEngineDataWaitsAndIsAnsweredLater() {
        // A second engine with no restoration data, so its get cannot be answered yet.
        FlutterEngine engine = new FlutterEngine(new DartSide().activity());
        AtomicReference<Object> answer = new AtomicReference<>();
        engine.dartExecutor.dispatch("flutter/restoration", Codecs.INSTANCE.encodeCall(new IncomingCall("get", null)),
                reply -> answer.set(MessageCodecs.INSTANCE.decodeMessage(reply)));
        // No reply yet: the get stays pending.
        assertNull(answer.get());
        engine.setRestorationData(new byte[]{7});
        // setRestorationData answers the pending get right away, without idling the looper.
        assertEquals(Arrays.asList(7), ((Map) ((List) answer.get()).get(0)).get("data"));
    }

    @Test
    public void pushAfterGetStoresTheDataOnlyWhenDartAccepts() {
        DartSide dart = new DartSide();
        dart.ok("flutter/restoration", "get", null);
        // Clears earlier messages so that the first entry below is the push caused by
        // setRestorationData.
        dart.sentToDart();
        FlutterEngine engine = dart.activity().flutterEngine;
        engine.setRestorationData(new byte[]{4, 5});
        List<Object[]> sent = dart.sentToDart();
        assertEquals("flutter/restoration", sent.get(0)[0]);
        Map push = (Map) sent.get(0)[1];
        assertEquals("push", push.get("method"));
        assertEquals(Arrays.asList(4, 5), ((Map) push.get("args")).get("data"));
        RestorationChannel restoration = engine.restorationChannel;
        assertArrayEquals(new byte[]{4, 5}, restoration.restorationData);

        // A kind-0 result bound to the restoration channel with candidate data {9}. Neither an
        // error nor notImplemented replaces the stored {4, 5}.
        new ChannelResult(0, restoration, new byte[]{9}).error("e", "refused", null);
        new ChannelResult(0, restoration, new byte[]{9}).notImplemented();
        assertArrayEquals(new byte[]{4, 5}, restoration.restorationData);
    }

    @Test
    public void forwardedRepliesReachTheDelegateOnTheMainThread() throws Exception {
        IncomingCall call = new IncomingCall("m", null);
        // The call needs a channel so that the delegate can encode replies for the callback.
        call.channel = new MethodChannel(null, "test");
        List<Object> replies = new ArrayList<>();
        ChannelResult delegate = new ChannelResult(1, call, (ReplyCallback) reply -> {
            replies.add(Thread.currentThread() == Looper.getMainLooper().getThread());
            replies.add(reply == null ? null : MessageCodecs.INSTANCE.decodeMessage(reply));
        });
        // This result only forwards to the delegate, and it is called from a worker thread below.
        ChannelResult forwarder = new ChannelResult(delegate);
        Thread worker = new Thread(() -> {
            forwarder.success("ok");
            forwarder.error("code", "message", 3);
            forwarder.notImplemented();
        });
        worker.start();
        worker.join();
        // Even after the worker has finished, nothing is delivered until the main looper runs.
        assertEquals(0, replies.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Each reply arrives on the main thread in call order: success as [ok], the error as
        // [code, message, details], and notImplemented as a null reply.
        assertEquals(Arrays.asList(true, Arrays.asList("ok"), true, Arrays.asList("code", "message", 3), true, null),
                replies);
    }

    @Test
    public void onlyPlainTextIsAClipboardFormat() throws Exception {
        assertSame(ClipboardFormat.PLAIN_TEXT, ClipboardFormat.ofMimeType("text/plain"));
        // An unknown MIME type, or null, throws instead of giving a fallback format.
        assertThrows(NoSuchFieldException.class, () -> ClipboardFormat.ofMimeType("text/html"));
        assertThrows(NoSuchFieldException.class, () -> ClipboardFormat.ofMimeType(null));
    }
}
