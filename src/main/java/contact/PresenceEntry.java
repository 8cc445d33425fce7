/*
 * One presence record, made of an id, a number, a presence state and a note.
 */
package contact;

public final class PresenceEntry {
    public int id;
    public Object number;
    public int presenceState;
    public String presenceNote;
}
