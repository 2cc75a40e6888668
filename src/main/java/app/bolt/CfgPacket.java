/*
 * Dispatches an incoming configuration message to the decoder for its kind. decodePacket reads one
 * unsigned opcode byte and hands the rest of the decoder to the matching packet class or codec.
 * Paired opcodes such as 3 and 4 or 13 and 14 share one codec and differ only in the boolean
 * passed to it. Each opcode it does not route is logged and yields null.
 */
package app.bolt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

import app.logging.Logger;
import app.logging.TagLogger;

public abstract class CfgPacket extends Packet {

	private static final TagLogger log = new TagLogger("BCfgPacket");

	protected CfgPacket(int packetType) {
		super(packetType);
	}

	/**
	 * Expects the decoder to sit at the opcode byte; the called decode method sees only the bytes
	 * after it, so opcode 1 leaves the code byte next for BoltCfgPacket.decode.
	 */
	public static CfgPacket decodePacket(Decoder decoder) {
		int code = decoder.readUnsignedByte();
		switch (code) {
		case 0:
			return CompCfgPacket.decode(decoder);
		case 1:
			return BoltCfgPacket.decode(decoder);
		case 2:
			return SensorCfgPacket.decode(decoder);
		case 3:
			return DisplayCfgCodec.decodeSendPacket(decoder, false);
		case 4:
			return DisplayCfgCodec.decodeSendPacket(decoder, true);
		case 5:
			return DisplayCfgCodec.decodeRsp(decoder);
		case 7:
			return DisplayCfgResetPacket.decode(decoder);
		case 9:
			return UpgradeActionPacket.decode(decoder);
		case 10:
			return PartitionInfoCfgPacket.decode(decoder);
		case 11:
			return MapActionCfgPacket.decode(decoder);
		case 12:
			return MapStatusCfgPacket.decode(decoder);
		case 13:
			return RouteInfoCodec.decodeReqPart(decoder, false);
		case 14:
			return RouteInfoCodec.decodeReqPart(decoder, true);
		case 15:
			return RouteInfoCodec.decodeRsp(decoder);
		case 17:
			return PlanIdCodec.decodeReqPart(decoder, false);
		case 18:
			return PlanIdCodec.decodeReqPart(decoder, true);
		case 19:
			return PlanIdCodec.decodeRsp(decoder);
		case 21:
			return CruxBoltPrefsCodec.decodeSendPrefsPacketReq(decoder, false);
		case 22:
			return CruxBoltPrefsCodec.decodeSendPrefsPacketReq(decoder, true);
		case 23:
			return CruxBoltPrefsCodec.decodeRsp(decoder);
		case 24:
			return GetAppCfgPacketV2.decode(decoder);
		case 25:
			return GetSensorCfgPacketV2.decode(decoder);
		case 26:
			return GetPoisPacketV2.decode(decoder);
		case 27:
			return GetRoutesPacketV2.decode(decoder);
		// Opcode 8 consumes every remaining byte and logs them, so the payload shows up in the
		// log.
		case 8:
			log.error("create UNKNOWN_OP_CODE received", Arrays.toString(decoder.readRemainingBytes()));
			return null;
		case 6:
		case 16:
		case 20:
			log.error("create unexpected op code", code);
			return null;
		// Opcodes outside every case, for example 28 or 255, raise an assertion log and return
		// null.
		default:
			Logger.logAssert(code);
			return null;
		}
	}

}
