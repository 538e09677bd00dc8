/*
 * show fills the title first and stops when there is no view. It then sends each value through
 * showSection, which sets one visibility on the heading, line and text ids it is given. The status
 * value goes into the shoutcast section. Each set of ids must belong to the same inflated view.
 */
package com.mivorio.dev842139.app1004651;

import android.view.View;
import android.widget.TextView;

/**
 * Fills the track info dialog's view: the title, and sections whose heading, line and text show
 * together, or hide together when the value is empty.
 */
final class TrackInfoViews {
    /** False when the dialog has no view yet; onPrepareDialog fills it then. */
    static boolean showTitle(View view, String title) {
        if (view == null) {
            return false;
        }
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setText(title != null && title.length() > 0 ? title : view.getContext().getString(R.string.track_has_no_title));
        return true;
    }

    static void showSection(View view, int headingId, int lineId, int textId, String value) {
        // Null and "" both hide the section.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        // The text is set even when the section is hidden, so it never keeps an earlier track's
        // value.
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** The title and the sections of the audio_track_info layout. */
    static void show(View view, String title, String artist, String album, String year, String status, String description) {
        // With no view the sections are skipped as well.
        if (!showTitle(view, title)) {
            return;
        }
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, status);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }
}
