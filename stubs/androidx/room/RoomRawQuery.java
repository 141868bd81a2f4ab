// Stand-in for androidx.room.RoomRawQuery: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.room;

public final class RoomRawQuery {}
