package util;

/** Marks a screen that owns a list adapter (the adapter keeps it as its owner). */
public interface ListOwner {
}
