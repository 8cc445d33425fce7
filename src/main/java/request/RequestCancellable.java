package request;

public final class RequestCancellable {
    public final int kind;

    public RequestCancellable(int kind) { this.kind = kind; }
}
