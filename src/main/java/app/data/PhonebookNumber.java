package app.data;

/** One phone number of a contact: the number, its type (Phone.TYPE) and the type's label. */
public final class PhonebookNumber {
    public String number;
    public CharSequence typeLabel;
    public int type;

    public PhonebookNumber(String number, int type, CharSequence typeLabel) {
        this.number = number;
        this.type = type;
        this.typeLabel = typeLabel;
    }
}
