/*
 * Builds the label shown for a player track from its Format. getTrackName settles whether the
 * track is video or audio, then assembles parts with getLanguageLabel, getBitrateLabel and
 * joinLabels. Video gets height and bitrate; audio gets language, channel layout and bitrate;
 * anything else gets only language. An empty result becomes the unknown-track string.
 */
package app.player.media;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.welmenex.amoozaa.R;

import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;
import java.util.Objects;

public class TrackLabelProvider implements TrackNameProvider {

    public final Resources resources;

    public TrackLabelProvider(Resources resources) {
        // A null Resources fails here rather than at the first string lookup.
        this.resources = Objects.requireNonNull(resources);
    }

    @Override
    public String getTrackName(Format format) {
        int trackType = MimeTypes.getTrackType(format.sampleMimeType);
        // When the sample MIME type gives no type, codec strings are tried first, then dimensions,
        // then channel count or sample rate. A format with none of these stays unknown and is
        // labelled by language only.
        if (trackType == C.TRACK_TYPE_UNKNOWN) {
            if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
                trackType = C.TRACK_TYPE_VIDEO;
            } else if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
                trackType = C.TRACK_TYPE_AUDIO;
            } else if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
                trackType = C.TRACK_TYPE_VIDEO;
            } else if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
                trackType = C.TRACK_TYPE_AUDIO;
            }
        }


        String trackName;

        if (trackType == C.TRACK_TYPE_VIDEO) {
            // Height 720 at 2,500,000 bps gives "720p " and the Mb bitrate string, joined as a
            // list. A missing width or height drops the resolution part.
            trackName = joinLabels(new String[]{
                    format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
                            ? "" : (format.height + "p "),
                    getBitrateLabel(format)});
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            // Channel counts map 1 to mono, 2 to stereo, 6 or 7 to 5.1, 8 to 7.1, and any other
            // positive count, such as 4, to generic surround. Zero, negative or unknown adds
            // nothing.
            trackName = joinLabels(new String[]{
                    getLanguageLabel(format),
                        format.channelCount == Format.NO_VALUE || format.channelCount < 1 ? ""
                            : format.channelCount == 1 ? resources.getString(R.string.exo_track_mono)
                                : format.channelCount == 2 ? resources.getString(R.string.exo_track_stereo)
                                    : format.channelCount == 6 || format.channelCount == 7
                                        ? resources.getString(R.string.exo_track_surround_5_point_1)
                                        : format.channelCount == 8
                                            ? resources.getString(R.string.exo_track_surround_7_point_1)
                                            : resources.getString(R.string.exo_track_surround),
                    getBitrateLabel(format)
            });
        } else {
            trackName = getLanguageLabel(format);
        }

        if (trackName.length() == 0) {
            trackName = resources.getString(R.string.exo_track_unknown);
        }
        return trackName;
    }

    public final String getLanguageLabel(Format format) {
        // A non-empty format.label wins over anything derived from the language code.
        if (!TextUtils.isEmpty(format.label))
            return format.label;

        String language = format.language;
        if (TextUtils.isEmpty(language) || "und".equals(language))
                return "";

        // API 21 and later parse BCP 47 tags such as "pt-BR"; older releases treat the whole
        // string as a language code. The name comes out in the device's default locale.
        return (Util.SDK_INT >= 21
                ? Locale.forLanguageTag(language)
                : new Locale(language)).getDisplayLanguage();
    }

    public final String getBitrateLabel(Format format) {
        // Format.NO_VALUE gives an empty label; 2,500,000 shows as 2.5 in the Mb string, 128,000 as 128 in the
        // kb string, and exactly 1,000,000 as 1000 kb.
        return format.bitrate == Format.NO_VALUE ? "" : format.bitrate > 1000000
                ? resources.getString(R.string.player_track_selector_bitrate_mb, format.bitrate / 1000000f)
                : resources.getString(R.string.player_track_selector_bitrate_kb, format.bitrate / 1000);
    }

    public final String joinLabels(String... labels) {
        String joined = "";
        for (String label : labels) {
            // Empty parts are skipped so no separator is left dangling. ["", "English", "Stereo"]
            // gives the list string formatted with "English" and "Stereo", and a third part would
            // wrap that result again.
            if (label.length() > 0)
                joined = TextUtils.isEmpty(joined)
                        ? label
                        : resources.getString(R.string.exo_item_list, joined, label);
        }
        return joined;
    }

}
