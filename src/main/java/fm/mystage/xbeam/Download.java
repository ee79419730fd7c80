/*
 * Plain record of one received file: its display name, absolute stored path, creation time,
 * expected byte count and the SHA-1 string given by the sender.
 */
package fm.mystage.xbeam;

import java.util.Date;

public class Download {
    public String name;
    public String path;
    public Date timestamp;
    public long bytes;
    public String sha1;

    public Download(String name, String path, Date timestamp, long bytes, String sha1) {
        this.name = name;
        this.path = path;
        this.timestamp = timestamp;
        this.bytes = bytes;
        this.sha1 = sha1;
    }
}
