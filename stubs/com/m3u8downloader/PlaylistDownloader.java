// Working replacement for library m3u8 PlaylistDownloader (com.m3u8downloader), written from this app's callers.
package com.m3u8downloader;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an HLS (m3u8) playlist: a master playlist is followed to its first stream, and that
 * stream's segments (URIs relative to the playlist URL) are fetched in order and appended to the
 * out file. Progress is the share of segments written, ending at exactly 100.
 */
public class PlaylistDownloader {

    public interface DownloadListener {
        void onStartDownload(String url);

        void onProgressUpdate(int percentage);
    }

    private final String url;
    private final DownloadListener listener;

    public PlaylistDownloader(String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void download(String outFilePath) throws IOException {
        listener.onStartDownload(url);
        List<URL> segments = segments(new URL(url));
        try (OutputStream out = new FileOutputStream(outFilePath)) {
            for (int i = 0; i < segments.size(); i++) {
                try (InputStream in = segments.get(i).openStream()) {
                    IOUtils.copy(in, out);
                }
                listener.onProgressUpdate((i + 1) * 100 / segments.size());
            }
        }
        if (segments.isEmpty()) {
            listener.onProgressUpdate(100);
        }
    }

    /** The media segment URLs of the playlist, or of the first stream of a master playlist. */
    private List<URL> segments(URL playlistUrl) throws IOException {
        List<String> lines;
        try (InputStream in = playlistUrl.openStream()) {
            lines = IOUtils.readLines(in, StandardCharsets.UTF_8);
        }
        List<URL> segments = new ArrayList<>();
        boolean streamInfo = false;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInfo = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                URL uri = new URL(playlistUrl, line);
                if (streamInfo) {
                    return segments(uri);
                }
                segments.add(uri);
            }
        }
        return segments;
    }
}
