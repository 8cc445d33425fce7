package app.dialer;

/** A mobile-money country: its id (also sent as the service id) and name. */
public final class CountryItem {
    public final int id;
    public final int code;
    public final String name;

    public CountryItem(int id, String name) {
        this.id = id;
        this.code = id;
        this.name = name;
    }
}
