package app.lock.data;

/**
 * Marks the classes of the data layer; it declares no members.
 */
public interface Marker {
}
