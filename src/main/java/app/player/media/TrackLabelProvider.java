package app.player.media;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.welmenex.amoozaa.R;

import g.e.a.b.n1.j_2;
import g.e.a.b.p1.h0;
import g.e.a.b.p1.s;

import java.util.Locale;
import java.util.Objects;

public class TrackLabelProvider implements j_2 {

    public final Resources resources;

    public TrackLabelProvider(Resources resources) {
        this.resources = Objects.requireNonNull(resources);
    }

    @Override
    public String a(Format format) {
        // track types: -1 unknown, 1 audio, 2 video
        int trackType = s.g(format.j);
        if (trackType == -1) {
            if (s.h(format.g_4) != null) {
                trackType = 2;
            } else if (s.b(format.g_4) != null) {
                trackType = 1;
            } else if (format.o != -1 || format.p != -1) {
                trackType = 2;
            } else if (format.w != -1 || format.x != -1) {
                trackType = 1;
            }
        }


        String trackName;

        if (trackType == 2) {
            trackName = joinLabels(new String[]{
                    format.o == -1 || format.p == -1
                            ? "" : (format.p + "p "),
                    getBitrateLabel(format)});
        } else if (trackType == 1) {
            trackName = joinLabels(new String[]{
                    getLanguageLabel(format),
                        format.w == -1 || format.w < 1 ? ""
                            : format.w == 1 ? resources.getString(R.string.exo_track_mono)
                                : format.w == 2 ? resources.getString(R.string.exo_track_stereo)
                                    : format.w == 6 || format.w == 7
                                        ? resources.getString(R.string.exo_track_surround_5_point_1)
                                        : format.w == 8
                                            ? resources.getString(R.string.exo_track_surround_7_point_1)
                                            : resources.getString(R.string.exo_track_surround),
                    getBitrateLabel(format)
            });
        } else {
            trackName = getLanguageLabel(format);
        }

        // Every part may be empty, so the result is never an empty string.
        if (trackName.length() == 0) {
            trackName = resources.getString(R.string.exo_track_unknown);
        }
        return trackName;
    }

    public final String getLanguageLabel(Format format) {
        // A non-empty format.c wins over anything derived from the language code.
        if (!TextUtils.isEmpty(format.c))
            return format.c;

        String language = format.B;
        // "und" is the undetermined code, so it gets no label rather than a display name.
        if (TextUtils.isEmpty(language) || "und".equals(language))
                return "";

        // forLanguageTag parses full tags such as "pt-BR"; the Locale constructor takes the whole
        // string as one language code.
        return (h0.a_5 >= 21
                ? Locale.forLanguageTag(language)
                : new Locale(language)).getDisplayLanguage();
    }

    public final String getBitrateLabel(Format format) {
        // -1 gives an empty label; 2,500,000 shows as 2.5 in the Mb string, 128,000 as 128 in the
        // kb string, and exactly 1,000,000 as 1000 kb.
        return format.f == -1 ? "" : format.f > 1000000
                ? resources.getString(R.string.player_track_selector_bitrate_mb, format.f / 1000000f)
                : resources.getString(R.string.player_track_selector_bitrate_kb, format.f / 1000);
    }

    public final String joinLabels(String... labels) {
        String joined = "";
        for (String label : labels) {
            // Empty parts are skipped, so separators never double up; labels must not be null.
            if (label.length() > 0)
                joined = TextUtils.isEmpty(joined)
                        ? label
                        : resources.getString(R.string.exo_item_list, joined, label);
        }
        return joined;
    }

}
