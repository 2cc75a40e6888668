/*
 * Decodes RESPONSE messages and holds the response code that every reply packet here carries.
 * decode16 reads the echoed opcode and a ResponseCode2, stops with null on OPCODE_NOT_SUPPORTED,
 * and consumes one extra byte on success. It then hands the decoder to the matching subclass
 * constructor, which reads its own payload from that position. Opcodes without a reply class are
 * logged and give null.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;

public abstract class TrainerResponsePacket extends TrainerPacket {

   private final static TagLogger log9 = new TagLogger("CPMCPWR_Packet");
   private final TrainerResponsePacket.ResponseCode2 responseCode;

   /**
    * The int is passed through to TrainerPacket unchanged; the response code is kept for
    * getResponseCode2 and isSuccess.
    */
   protected TrainerResponsePacket(int expPayLen, TrainerResponsePacket.ResponseCode2 responseCode) {
      super(expPayLen);
      this.responseCode = responseCode;
   }

   public static TrainerResponsePacket decode16(Decoder dec) {
      // Layout after the RESPONSE byte: the echoed opcode, then the response code, then one more
      // byte on success, then the subclass payload.
      TrainerPacket.OpCode opCode = TrainerPacket.OpCode.fromCode(dec.readUnsignedByte());
      TrainerResponsePacket.ResponseCode2 rc = TrainerResponsePacket.ResponseCode2.fromCode(dec.readUnsignedByte());
      // Only this code returns null before dispatch; any other failure code still builds the reply
      // class with that code, so CALIBRATION_ERROR on TRAINER_INIT_SPINDOWN gives an
      // InitSpindownPacket whose isSuccess is false.
      if(rc == TrainerResponsePacket.ResponseCode2.OPCODE_NOT_SUPPORTED) {
         log9.warn(new Object[]{"decode OPCODE_NOT_SUPPORTED"});
         return null;
      } else {
         // The extra byte is consumed only for success replies, so payload readers start after it
         // there, but start right after the response code for failure replies.
         if(rc.isSuccess()) {
            TrainerResponsePacket.ResponseCode2.fromCode(dec.readUnsignedByte() & 127);
         }

         // Constants that break out of the switch, like the default, reach the error log below and
         // return null.
         switch (opCode) {
		case ASSIGN_DEVICE_INFO:
			break;
		case ENABLE_ANT_RADIO:
			break;
		case FACTORY_CALIBRATE:
			break;
		case KURT_SET_DRAG_PARAMS:
			break;
		case KURT_SET_DRIVE_CIRCUMFERENCE:
			break;
		case KURT_SET_MOMENT_OF_INERTIA:
			break;
		case KURT_SET_SPINDOWN_PARAMS:
			break;
		case KURT_SPINDOWN_RESULT:
			break;
		case NULL:
			break;
		case READ_ACCELEROMETER:
			break;
		case READ_CALIBRATION:
			break;
		case READ_DEVICE_CAPABILITIES:
			break;
		case READ_DEVICE_INFO:
			return new ReadDeviceInfoPacket(rc, dec);
		case READ_TEMPERATURE:
			break;
		case RESERVED_02:
			break;
		case RESERVED_20:
			break;
		case RESPONSE:
			break;
		case SET_DEVICE_CAPABILITIES:
			break;
		case SET_SLOPE:
			break;
		case SET_TEMP_SLOPE:
			break;
		case TRAINER_CONNECT_ANT_SENSOR:
			break;
		case TRAINER_ENABLE_CONTROL:
			break;
		case TRAINER_RESET_CONTROL_PASSCODE:
			break;
		case TRAINER_SET_C:
			// In a reply TRAINER_SET_C yields SetWindResistancePacket, whereas
			// TrainerPacket.decode maps the same opcode outside a RESPONSE to
			// SetRollingResistanceAckPacket.
			return new SetWindResistancePacket(rc);	
		case TRAINER_INIT_BRAKE_ON_SPINDOWN: 
			return new InitBrakeOnSpindownPacket(rc);
		case TRAINER_READ_BRAKE_STRENGTH_FACTOR:	
			return new ReadBrakeStrengthFactorPacket(rc, dec);
		case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
			return new SetBrakeStrengthFactorPacket(rc, dec);
		case TRAINER_READ_MODEL_BRAKE_STRENGTH:	
			return new ReadModelBrakeStrengthPacket(rc, dec);
		case TRAINER_SET_CONTROL_PASSCODE:
			break;
		case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
			// Rolling resistance replies come from the separate
			// TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF opcode.
			return new SetRollingResistancePacket(rc);
		case TRAINER_SET_FEATURE_ENABLED_STATE:
			// Both feature state constructors can throw PacketDecodingError for an unknown feature
			// code instead of returning a packet.
			return new SetTrainerFeatureEnabledPacket(rc, dec);
		case TRAINER_READ_FEATURE_ENABLED_STATE:
			return new ReadTrainerFeatureEnabledPacket(rc, dec);
		case TRAINER_SET_ERG_MODE:
			return new SetModeErgPacket(rc, dec);
		case TRAINER_SET_FTP_MODE:
			return new SetModeFtpPacket(rc, dec);
		case TRAINER_SET_GRADE:
			return new SetGradePacket(rc);
		case TRAINER_SET_RESISTANCE_MODE:
			return new SetModeResPacket(rc, dec);
		case TRAINER_SET_SIM_MODE:
			return new SetModeSimPacket(rc);
		case TRAINER_SET_STANDARD_MODE:
			return new SetModeStdPacket(rc, dec);
		case TRAINER_SET_WHEEL_CIRCUMFERENCE:
			return new SetWheelCircumferencePacket(rc);
		case TRAINER_SET_WIND_SPEED:
			return new SetWindSpeedPacket(rc);
		case TRAINER_SPINDOWN_RESULT:
			break;
		case TRAINER_READ_MODE:
			return new ReadModePacket(rc, dec);
		case TRAINER_INIT_SPINDOWN:
			return new InitSpindownPacket(rc);
		case TRAINER_READ_CALIBRATION_CAPABILITIES:
			return new ReadTrainerCalibrationCapabilitiesPacket(rc, dec);
		default:
		        break;
		}

         log9.error(new Object[]{"create unexpected inner op code", opCode});
         return null;
      }
   }

   public TrainerResponsePacket.ResponseCode2 getResponseCode2() {
      return this.responseCode;
   }

   public boolean isSuccess() {
      return this.responseCode.isSuccess();
   }

   /**
    * Each code fits in a single byte; TRAINER_ERROR stands apart from the others at 64.
    */
   protected static enum ResponseCode2 {
      RESERVED(0),
      SUCCESS(1),
      OPCODE_NOT_SUPPORTED(2),
      UNSPECIFIED_ERROR(3),
      AUTHENTICATE_FAILED(4),
      CALIBRATION_ERROR(5),
      TRAINER_ERROR(64);

      /**
       * Cached once because values() returns a fresh array on every call.
       */
      private static final TrainerResponsePacket.ResponseCode2[] VALUES = values();
      private final byte code;

      private ResponseCode2(int code) {
         this.code = (byte)code;
      }

      /**
       * Scans VALUES linearly; an unknown code is logged and mapped to UNSPECIFIED_ERROR, so
       * fromCode never returns null and an unlisted code such as 7 reads as a failure.
       */
      public static TrainerResponsePacket.ResponseCode2 fromCode(int code) {
         TrainerResponsePacket.ResponseCode2[] values = VALUES;
         int length = values.length;

         for(int index = 0; index < length; ++index) {
            TrainerResponsePacket.ResponseCode2 responseCode = values[index];
            if(responseCode.getCode() == code) {
               return responseCode;
            }
         }

         log9.error(new Object[]{"Unrecognized code " + code});
         return UNSPECIFIED_ERROR;
      }

      public byte getCode() {
         return this.code;
      }

      /**
       * Only SUCCESS counts; RESERVED and every error code, including the UNSPECIFIED_ERROR
       * fallback, are failures.
       */
      public boolean isSuccess() {
         return this == SUCCESS;
      }
   }
}
