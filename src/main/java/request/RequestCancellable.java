package request;

import java.util.ArrayList;

/** A reply holder: text (the reply's nonce) and list (its entries). */
public final class RequestCancellable {
    public final int kind;
    public Object text = "";
    public Object list = new ArrayList();

    public RequestCancellable(int kind) {
        this.kind = kind;
    }
}
