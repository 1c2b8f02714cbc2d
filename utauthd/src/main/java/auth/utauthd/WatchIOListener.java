package auth.utauthd;

/**
 * Told by WatchIO when a watched socket has input or timed out.
 */
public interface WatchIOListener {

    /**
     * @param flags 0x1 input is ready, 0x1000 the timeout passed
     * @param dbgRef the request's name
     */
    public boolean watchIOEvent(short flags, Object dbgRef);
}
