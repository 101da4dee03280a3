/*
 * Holds one notification's text, link, send time, read flag and city in public fields, with two
 * constructors.
 */
package model;

/**
 * A push notification as listed and stored: -1 as location means every city.
 */
public final class AppNotification {

    public long id;
    public String title;
    public String message;
    public String url;
    public long sentTime;
    public boolean read;
    public int locationId;

    /**
     * A new notification gets id 0 and read false.
     */
    public AppNotification(String title, String message, String url, long sentTime, int locationId) {
        this(0, title, message, url, sentTime, false, locationId);
    }

    /**
     * Rebuilds a notification with its stored id and read flag.
     */
    public AppNotification(long id, String title, String message, String url, long sentTime,
                           boolean read, int locationId) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.url = url;
        this.sentTime = sentTime;
        this.read = read;
        this.locationId = locationId;
    }
}
