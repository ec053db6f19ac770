package com.brameto.laguavrillavignemp3offline;

// The statistics of a live stream, as its server's 7.html page gives them.
public class IcecastStats {
    private static final IcecastStats EMPTY = new IcecastStats();

    public int currentListeners;
    // 1 while the stream is on the air
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    // kbps
    public int bitrate;
    private String currentSong = "";

    // One shared instance for "no statistics".
    public static IcecastStats empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads a 7.html page: its body text is currentListeners,status,peakListeners,maxListeners,
     * uniqueListeners,bitrate,currentSong, and the song may hold commas. Anything else gives
     * empty().
     */
    public static IcecastStats parse(String html) {
        // A null page gives the shared EMPTY, which is also returned for every malformed page. Its
        // fields are public and shared by all callers, so a change to them shows everywhere.
        if (html == null) {
            return EMPTY;
        }
        // The head goes first, so a title inside it is not taken as body text. The remaining tags
        // are then stripped, e.g. "<body>3,1,9,100,7,128,A, B</body>" gives "3,1,9,100,7,128,A,
        // B".
        String text = html.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps every comma after the sixth in the song, so the example gives the
        // song "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        IcecastStats stats = new IcecastStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-number field drops the whole page, so half-filled stats are never
            // returned.
            return EMPTY;
        }
        stats.currentSong = fields[6].trim();
        return stats;
    }
}
