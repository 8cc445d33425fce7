package logging;

/** The same logger as {@link Logger2}, under the name StunProvider reads. */
public class Logger extends Logger2 {
}
