package transfer;

/**
 * Listener of one transfer request.
 */
public interface TransferListener {
}
