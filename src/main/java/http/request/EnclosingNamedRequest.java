package http.request;

/**
 * Enclosing named method with support for an arbitrary request entity.
 */
public final class EnclosingNamedRequest
        extends EnclosingRequest {

    public final String methodName;

    /**
     * The name is returned verbatim by getMethod, with no case change or check.
     */
    public EnclosingNamedRequest(final String methodName) {
        super();
        this.methodName = methodName;
    }

    @Override
    public final String getMethod() {
        return this.methodName;
    }

}
