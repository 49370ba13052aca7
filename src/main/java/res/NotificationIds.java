/*
 * Holds the fixed integer id for the saved-search notification.
 */
package res;

/**
 * Ids of the app's notifications.
 */
public abstract class NotificationIds {
    public static final int savedSearchNotification = 1001;
}
