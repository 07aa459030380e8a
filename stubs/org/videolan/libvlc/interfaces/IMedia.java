/* Stand-in for libVLC's IMedia (org.videolan.libvlc.interfaces.IMedia): only the Stats and
 * VideoTrack types the project reads. */
package org.videolan.libvlc.interfaces;

/**
 * Unlike libVLC's IMedia, which declares methods and gives Stats and VideoTrack more fields, this
 * stub holds only these types and fields.
 */
public interface IMedia {
    /** Counters of what the player did with the media. */
    class Stats {
        public final int decodedVideo;
        public final int displayedPictures;
        public final int lostPictures;
        public final int playedAbuffers;

        public Stats(int decodedVideo, int displayedPictures, int lostPictures, int playedAbuffers) {
            this.decodedVideo = decodedVideo;
            this.displayedPictures = displayedPictures;
            this.lostPictures = lostPictures;
            this.playedAbuffers = playedAbuffers;
        }
    }

    class VideoTrack {
        public final String codec;
        public final String originalCodec;
        public final int width;
        public final int height;
        public final int frameRateNum;
        public final int frameRateDen;

        public VideoTrack(String codec, String originalCodec, int width, int height, int frameRateNum, int frameRateDen) {
            this.codec = codec;
            this.originalCodec = originalCodec;
            this.width = width;
            this.height = height;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
        }
    }
}
