/*
 * Turns raw byte arrays into typed packet objects, and gives each packet a type code and two time
 * stamps. create picks a decoder by the integer packet type. Most types get a per-thread Decoder
 * loaded with the bytes, while a few get the raw array instead. createCpmm is a separate route for
 * power-meter measurements and builds a fresh Decoder. Every failure path in both factories logs
 * and returns null: empty input, an unsupported or unknown type, or a thrown exception. Callers
 * must therefore check the result.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decoder;

import app.ble.BtleCharacteristicType;
import fcp.ProtocolPacket;
import char57347.Char57347Packet;
import midelin.FirmwareDebugPacket;
import app.packets.calibration.TrainerPacket;
import dcpr.packets.DcprPacket;
import app.cylalia.DtcpPacket;
import char57353.Char57353Packet;
import pressure.PressurePacket;
import char57358.Char57358Packet;
import char57360.Char57360Packet;
import txcp.TxcpPacket;
import wifi.WifiPacket;
import app.bolt.CfgPacket;
import share.SharePacket;
import wahoo.workout.codec.WorkoutPacket;
import notif.packets.NotifPacket;
import sensor.packets.SensorPacket;
import upload.DispatchPacket;
import app.renvorio.BFitPacket;
import app.dfu.packet.Dfu4cpPacket;
import bfile.FilePacket;
import atcp.packets.AtcpPacket;
import app.hcp.packet.HcpPacket;
import app.bike.control.BikeControlPacket;
import sensor.packets2.WsdPacket;
import app.cycling.status.CpmcpsStatusPacket;
import app.cycling.cpmcps.CpmcpsPacket;
import cpmm.CpmmDecoder;
import cpmm.CpmmLiteDecoder;
import cpmm.CpmmPacket;
import csc.CscData;
import device.info.FirmwareRevisionPacket;
import device.info.HardwareRevisionPacket;
import device.info.ManufacturerNamePacket;
import device.info.ModelNumberPacket;
import device.info.SerialNumberPacket;
import device.info.SoftwareRevisionPacket;
import device.info.SystemIdPacket;
import device.packets.AppearancePacket;
import device.packets.DeviceNamePacket;
import device.packets.PeriphPrefConnParamPacket;
import device.packets.SensorLocationPacket;
import zendevik.ZendevikPacket;
import footpod.FootpodData;
import gc.packets.MeasurementPacket;
import gc.packets.ProgramNamePacket;
import gc.packets.StateNamePacket;
import gc.packets.StatePacket;
import gc.packets.TypePacket;
import hrm.HrmData;
import app.logging.Logger;
import event.BatteryLevelPacket;
import resistance.BatteryLevelStatePacket;
import resistance.BatteryPowerStatePacket;
import units.TimeInstant;
import units.TimePeriod;
import app.codec.ByteUtils;

public abstract class Packet {

	/**
	 * A checked exception that carries only a message. If a decoder throws it inside create, the
	 * general Exception handler turns it into a null result like any other failure.
	 */
	public static class PacketDecodingError extends Exception {
		public PacketDecodingError(String msg) {
			super(msg);
		}
	}

	// one reusable decoder per thread
	private static final ThreadLocal<Decoder> decoders = new ThreadLocal<Decoder>() {
		@Override
		protected Decoder initialValue() {
			// Starts with an empty buffer. create swaps in the real bytes with setData before each
			// use, so one Decoder instance per thread serves every call on that thread.
			return new Decoder(new byte[0]);
		}
	};

	/**
	 * The type code passed by the subclass constructor; getType and is read it unchanged.
	 */
	private final int packetType;

	/**
	 * Wall-clock milliseconds from TimeInstant.currentMillis, unless the three-argument
	 * constructor supplies the value.
	 */
	private final long timeMs;

	/**
	 * A second time value, read from TimePeriod.nowMillis by the one-argument constructor and
	 * supplied by the caller in the others. It is kept beside timeMs, not derived from it.
	 */
	private final long ticks;
	
	/**
	 * Decode a packet from bytes
	 */
	public static Packet create(int packetType, final byte[] data) {
		// Null or zero-length input is rejected with a warning before the shared decoder is
		// touched.
		if ((data == null) || (data.length == 0)) {
			Logger.logWarn("Packet", "create", packetType, "empty data");
			return null;
		}

		// Each thread gets its own Decoder, so this setData only replaces the bytes being decoded
		// on the current thread.
		final Decoder decoder = decoders.get();
		decoder.setData(data);

		try {
			// Most branches pass the shared Decoder to a static factory or a constructor.
			// DcprPacket, DtcpPacket, HrmData and FootpodData receive the raw array instead.
			switch (packetType) {
				// Type 0 is treated as unknown and yields null with only a debug log.
				case 0:
					Logger.logDebugMessage("Packet", "create UNKNOWN");
					return null;

				case 57346:
					return ProtocolPacket.decode(decoder);
				case 57347:
					return new Char57347Packet(decoder);
				case 57348:
					return new FirmwareDebugPacket(decoder);
				case 57349:
					return TrainerPacket.decode(decoder);
				case 57350:
					return DcprPacket.parse(data);
				case 57351:
					return DtcpPacket.parseDtcpPacket(data);
				case 57353:
					return Char57353Packet.decode(decoder);
				case 57355:
					return new PressurePacket(decoder);
				case 57358:
					return new Char57358Packet(decoder);
				case 57360:
					return new Char57360Packet(decoder);
				case 57361:
					return TxcpPacket.decode(decoder);
				case 57368:
					return WifiPacket.decode(decoder);
				case 57369:
					return CfgPacket.decodePacket(decoder);
				case 57370:
					return SharePacket.decode(decoder);
				case 57372:
					return WorkoutPacket.decode(decoder);
				case 57378:
					return NotifPacket.create(decoder);
				case 57379:
					return SensorPacket.create(decoder);
				case 57380:
					return DispatchPacket.decodePacket(decoder);
				case 57383:
					return BFitPacket.decode(decoder);
				case 57392:
					return Dfu4cpPacket.parse(decoder);
				case 57398:
					return FilePacket.decodePacket(decoder);
				case 57399:
					return AtcpPacket.decode(decoder);
				case 57400:
					return HcpPacket.parse(decoder);
				case 57401:
					return BikeControlPacket.parsePacket(decoder);
				case 57403:
					return WsdPacket.decode(decoder);

				case 5425:
					return ZendevikPacket.parse(decoder);

				case 10854:
					return CpmcpsPacket.decode(decoder);

				case 10853:
					return new CpmcpsStatusPacket(decoder);

				case 57374:
					return new StatePacket(decoder);

				case 57373:
					return new MeasurementPacket(decoder);

				case 57375:
					return TypePacket.decode(decoder);

				case 57376:
					return new StateNamePacket(decoder);

				case 57371:
					return new ProgramNamePacket(decoder);

				case 10752:
					return new DeviceNamePacket(decoder);

				case 10753:
					return new AppearancePacket(decoder);

				case 10756:
					return PeriphPrefConnParamPacket.decode(decoder);

				// These types are recognized but not supported. Each logs an error with the name
				// from BtleCharacteristicType and returns null.
				case 4621:
				case 5426:
				case 50921:
				case 55539:
				case 57366:
				case 57384:
				case 57391:
					Logger.logErrorMessage("Packet", "create packet not supported", BtleCharacteristicType.getUuidName(packetType));
					return null;

				case 10787:
					return new SystemIdPacket(decoder);
				case 10788:
					return new ModelNumberPacket(decoder);
				case 10789:
					return new SerialNumberPacket(decoder);
				case 10790:
					return new FirmwareRevisionPacket(decoder);
				case 10791:
					return new HardwareRevisionPacket(decoder);
				case 10792:
					return new SoftwareRevisionPacket(decoder);
				case 10793:
					return new ManufacturerNamePacket(decoder);

				case 10807:
					return new HrmData(data);

				case 10845:
					return SensorLocationPacket.decode(decoder);

				case 10835:
					return new FootpodData(data);

				case 10843:
					return new CscData(decoder);

				case 10777:
					return new BatteryLevelPacket(decoder);

				case 10779:
					return new BatteryLevelStatePacket(decoder);

				case 10778:
					return new BatteryPowerStatePacket(decoder);

				// This type needs the lite-or-full choice that only createCpmm takes, so create
				// logs an assert and returns null without decoding.
				case 10851:
					Logger.logAssert("Wrong function, use create_CPMM_Packet");
					return null;

				// known types that are not decoded here
				case 10904:
				case 10956:
				case 10962:
				case 10966:
				case 10968:
				case 10969:
				case 10970:
					return null;

				// Unlisted types fall out of the switch and reach the assert below.
				default:
			}

			// Reached only for types with no case. It logs an assert carrying the numeric type and
			// yields null.
			Logger.logAssert(packetType);
			return null;
		}
		catch (Exception e) {
			// An exception from any decoder is logged with a hex dump of the input and turned into
			// null, so decoding failures do not propagate to the caller.
			Logger.logError("Packet", "create", packetType, e.getMessage(), ByteUtils.toHexString(data));
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Chooses the lite or full decoder from the flag. Unlike create, it takes no type code and
	 * builds a new Decoder on each call. It returns null on empty input or on any exception.
	 */
	public static CpmmPacket createCpmm(final byte[] data, boolean isCpmmLite) {
		if (data.length == 0) {
			Logger.logWarnMessage("Packet", "create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
			return null;
		}

		final Decoder decoder = new Decoder(data);

		try {
			if (isCpmmLite)
				return CpmmLiteDecoder.decode(decoder);
			else
				return CpmmDecoder.decode(decoder);
		}
		catch (Exception e) {
			// Logs at warning level rather than error as create does, again with a hex dump of the
			// input.
			Logger.logWarn("Packet", "create_CPMM_Packet", e.getMessage(), ByteUtils.toHexString(data));
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * If the packet should have a timestamp, use this constructor and set the time NOW
	 */
	protected Packet(int packetType) {
		// Both clocks are sampled when the object is built, so a packet decoded from bytes carries
		// the time of decoding, not a time read from the payload.
		this.packetType = packetType;
		this.timeMs = TimeInstant.currentMillis();
		this.ticks = TimePeriod.nowMillis();
	}

	/**
	 * If the packet should have a timestamp, use this constructor and set the time NOW
	 */
	protected Packet(int packetType, long ticks) {
		// Only the wall-clock time is taken now; the tick value comes from the caller.
		this.packetType = packetType;
		this.timeMs = TimeInstant.currentMillis();
		this.ticks = ticks;
	}

	/**
	 * Use this constructor to supply the packet's time explicitly
	 */
	protected Packet(int packetType, long timeMs, long ticks) {
		// Neither clock is read; both values are stored as given.
		this.packetType = packetType;
		this.timeMs = timeMs;
		this.ticks = ticks;
	}


	public int getType() {
		return packetType;
	}

	public long getTicks() {
		return ticks;
	}

	/**
	 * Compares against the stored code; for example, is(10807) is true only for a packet built
	 * with type 10807.
	 */
	public boolean is(int packetType) {
		return this.packetType == packetType;
	}

	public long getTimeMs() {
		return timeMs;
	}
}
