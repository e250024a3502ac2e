/*
 * Small working replacement for the video compressor's output presets: createAndroid720pStrategy
 * records the 720p targets the caller asks for. The device's video encoder is a stand-in (see
 * MediaTranscoder), so the targets are only logged.
 */
package com.melsalin.zala.libs.VideoCompressor.format;

public class MediaFormatStrategyPresets {

    private MediaFormatStrategyPresets() {
    }

    public static Strategy createAndroid720pStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
        return new Strategy("720p", videoBitrate, audioBitrate, audioChannels);
    }

    public static final class Strategy {
        private final String name;
        private final int videoBitrate;
        private final int audioBitrate;
        private final int audioChannels;

        Strategy(String name, int videoBitrate, int audioBitrate, int audioChannels) {
            this.name = name;
            this.videoBitrate = videoBitrate;
            this.audioBitrate = audioBitrate;
            this.audioChannels = audioChannels;
        }

        @Override
        public String toString() {
            return name + " video " + videoBitrate + " bps, audio " + audioBitrate + " bps x " + audioChannels;
        }
    }
}
