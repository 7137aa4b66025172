package unnamed;

/**
 * Posted by PdfDownloadManager when a download completes while the webview activity is in front;
 * carries the same values the download-finished dialog takes.
 */
public class DownloadFinishedEvent {
    private int linkId;
    private int downloadId;
    private String filePath;
    private String title;

    public DownloadFinishedEvent(int linkId, int downloadId, String filePath, String title) {
        this.linkId = linkId;
        this.downloadId = downloadId;
        this.filePath = filePath;
        this.title = title;
    }

    public int getLinkId() {
        return linkId;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }
}
