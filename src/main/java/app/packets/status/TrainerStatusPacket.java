package app.packets.status;

/**
 * The last status a trainer reported.
 */
public interface TrainerStatusPacket {
}
