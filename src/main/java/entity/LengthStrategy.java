package entity;

import com.elvalio.http.ProtocolException;
import com.elvalio.http.j_2;

public interface LengthStrategy
{
    public abstract long determineLength(j_2 message)
            throws ProtocolException;
}
