package util;

/** Marks a screen that hosts a list adapter (the adapter keeps it as its host). */
public interface AdapterHost {
}
