/*
 * Registers fake decoders in Robolectric's codec list and compares the library's decoder order
 * with the order WebViewPigeonHandler returns. The second test checks which extractor each
 * constructor argument creates, that each call builds a new extractor, that the handler used as an
 * ID3 frame predicate drops a frame the default decoder keeps, and how track groups map to track
 * types.
 */
package webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The ExoPlayer pieces of WebViewPigeonHandler: codec selector, extractors, ID3 frame predicate, track types. */
@RunWith(RobolectricTestRunner.class)
public class ExoPiecesTest {
    /**
     * Each fake codec declares only its MIME type, with empty profile levels and color formats;
     * the software flag is what the selector orders by.
     */
    static void addDecoder(String name, String mime, boolean software) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(software)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[0]).setColorFormats(new int[0]).build()).build());
    }

    /**
     * Takes a raw list because the handler's decoder list is read through casts.
     */
    static List<String> names(List infos) {
        List<String> names = new ArrayList<>();
        for (Object info : infos) {
            names.add(((MediaCodecInfo) info).name);
        }
        return names;
    }

    @Test
    public void codecSelectorPutsSoftwareVideoDecodersFirst() throws Exception {
        addDecoder("hw.avc", "video/avc", false);
        addDecoder("sw.avc", "video/avc", true);
        addDecoder("hw.aac", "audio/mp4a-latm", false);
        addDecoder("sw.aac", "audio/mp4a-latm", true);
        // Clears MediaCodecUtil's decoder cache so the codecs just added are seen instead of an
        // earlier cached list.
        MediaCodecUtil.clearDecoderInfoCache();
        WebViewPigeonHandler selector = new WebViewPigeonHandler(7);
        // The library keeps the order of registration: hardware first.
        assertEquals(Arrays.asList("hw.avc", "sw.avc"), names(MediaCodecUtil.getDecoderInfos("video/avc", false, false)));
        // The handler moves the software video decoder to the front.
        assertEquals(Arrays.asList("sw.avc", "hw.avc"), names(selector.getDecoderInfos("video/avc", false, false)));
        // Audio decoders keep the library order.
        assertEquals(Arrays.asList("hw.aac", "sw.aac"), names(selector.getDecoderInfos("audio/mp4a-latm", false, false)));
    }

    @Test
    public void extractorsFramePredicateAndTrackTypes() throws Exception {
        // Argument 0 gives a WAV extractor, 1 a TS extractor, and 7 (below) an MP3 extractor.
        assertTrue(new WebViewPigeonHandler(0).createExtractors()[0] instanceof WavExtractor);
        assertTrue(new WebViewPigeonHandler(1).createExtractors()[0] instanceof TsExtractor);
        WebViewPigeonHandler other = new WebViewPigeonHandler(7);
        assertTrue(other.createExtractors()[0] instanceof Mp3Extractor);
        // Each createExtractors call builds new instances.
        assertNotSame(other.createExtractors()[0], other.createExtractors()[0]);

        // An ID3v2.4 tag with one TIT2 frame: the predicate keeps no frame.
        byte[] tag = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 15, 'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 3, 'T', 'i', 't', 'l'};
        assertEquals(1, new Id3Decoder().decode(tag, tag.length).length());
        assertEquals(0, new Id3Decoder(other).decode(tag, tag.length).length());

        TrackGroupArray groups = new TrackGroupArray(new TrackGroup(new Format.Builder().setSampleMimeType("audio/raw").build()),
                new TrackGroup(new Format.Builder().setSampleMimeType("application/x-subrip").build()));
        // Every method called on this proxy returns the two groups, so apply finds them however it
        // asks the period.
        MediaPeriod period = (MediaPeriod) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MediaPeriod.class}, (p, m, a) -> groups);
        // Raw audio maps to media3's audio track type 1 and SubRip to its text track type 3, in
        // group order.
        assertEquals(Arrays.asList(1, 3), other.apply(period));
    }
}
