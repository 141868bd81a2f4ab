package app.download;

public enum NotificationKind {
    /**
     * A plain two-constant enum with no members of its own.
     */
    notifications, progress
}
