/*
 * Contract that returns a long for an HttpMessage and may throw ProtocolException.
 */
package entity;

import org.apache.http.HttpMessage;
import org.apache.http.ProtocolException;

public interface LengthStrategy
{
    public abstract long determineLength(HttpMessage message)
            throws ProtocolException;
}
