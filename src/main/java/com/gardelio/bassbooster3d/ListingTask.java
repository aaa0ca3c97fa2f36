/*
 * Fetches a stream server's /7.html status page, parses its comma-separated figures into a
 * TrackInfo and reports either the info or an error code to its callback. The fetch and the parse
 * run in doInBackground, which stores the URL and the error code in fields that onPostExecute
 * reads on the main thread.
 */
package com.gardelio.bassbooster3d;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's station status. The station serves it as a page at /7.html beside
 * the stream, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
class ListingTask extends TrackInfoTask<String> {
    private final TrackLookup.LoadCallback callback;
    private String url;
    private int errorCode;

    ListingTask(TrackLookup.LoadCallback callback) {
        super(callback);
        this.callback = callback;
    }

    /**
     * The status in a page, or null when it is not a status page.
     */
    static TrackInfo getTrackInfo(String url, String html) {
        // Tags are stripped first and the split is capped at 7 parts, so commas inside the song
        // title stay in the last field: "<body>3,1,5,100,4,128,A, B</body>" gives the title "A,
        // B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric figure rejects the whole page.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            // The page is decoded as UTF-8 whatever charset the server declares.
            html = new String(Playlist.readAll(connection.getInputStream()), "UTF-8");
        } catch (IOException e) {
            // The error code is kept in a field so that onPostExecute can pass it to onError.
            errorCode = -1;
            return null;
        }
        TrackInfo info = getTrackInfo(url, html);
        if (info == null) {
            errorCode = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            // After the error is reported, listeners still get a result, the empty TrackInfo, so
            // they never receive null.
            info = TrackInfo.empty();
        }
        super.onPostExecute(info);
    }
}
