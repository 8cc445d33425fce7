package model;

/** A recipient picked for an SMS: the contact's name ("" when none) and the number's digits. */
public final class SmsRecipient {
    public final String name, number;

    public SmsRecipient(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
