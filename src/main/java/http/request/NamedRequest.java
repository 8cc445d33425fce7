package http.request;

/**
 * A request with a method given by name.
 */
public final class NamedRequest
        extends BaseRequest {

    public final String methodName;

    /**
     * The name is returned as given; null is not rejected.
     */
    public NamedRequest(final String methodName) {
        super();
        this.methodName = methodName;
    }

    @Override
    public final String getMethod() {
        return this.methodName;
    }

}
