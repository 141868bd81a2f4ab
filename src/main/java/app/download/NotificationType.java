/*
 * A plain enum of five constants with no members of its own.
 */
package app.download;

public enum NotificationType {
    running, complete, error, paused, canceled
}
