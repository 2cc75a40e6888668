/*
 * Holds one power measurement with optional parts, each guarded by a has flag that its setter
 * turns on. Decoders and simulators build a packet with the fluent setters, which return this so
 * calls chain. Consumers read it through the getters, several of which implement CrankWheelData.
 * Every accessor locks the instance, so a single read or write is atomic, but a chain of setters
 * is not one atomic step.
 */
package cpmm;

import com.ralrevio.connector.packets.Packet;

import app.data.CadenceData;
import app.data.CrankWheelData;
import app.feature.RevSource;

public class CpmmPacket extends Packet implements CrankWheelData, CadenceData {
    /**
     * Has flags start false and nothing in this class clears them, so once a part is set it stays
     * present.
     */
    private boolean hasKilojoules = false;
    private int kilojoules = 0;
    private boolean hasTorque32 = false;
    private int torque32 = 0;
    /**
     * Defaults to UNKNOWN so getTorque32Source returns a value even when torque32 was never set.
     */
    private RevSource torque32Source = RevSource.UNKNOWN;
    private boolean hasCrank;
    private int crankRevs;
    private int crankTime;
    /**
     * Rollover limits are stored exactly as the caller passes them: the full decoder gives 64000
     * and 1024 for crank, the lite one 32000 and 2048.
     */
    private int crankTimeRollover;
    private int crankRevsRollover;
    private boolean hasCadence;
    private int cadence;
    private boolean hasHeartRate;
    private int heartRate;
    private boolean hasExtremeAngle;
    /**
     * As filled by CpmmDecoder, angleMax holds the low 12 bits of the packed value and angleMin
     * the bits above them.
     */
    private int angleMax;
    private int angleMin;
    private boolean hasExtremeForce;
    private int forceMax;
    private int forceMin;
    private boolean hasExtremeTorque;
    private double torqueMax;
    private double torqueMin;

    private boolean hasWheel;
    private boolean hasBalance;
    private boolean isBalanceLeft;
    private float balance;
    /**
     * wheelTimestamp takes the first, 32-bit wheel field read by the decoders, and wheelRevs the
     * second, 16-bit one.
     */
    private int wheelTimeRollover;
    private int wheelRevsRollover;
    private long wheelTimestamp;
    private int wheelRevs;

    private boolean hasPower;
    /**
     * Stored as double, though the decoders pass a signed 16-bit value and the simulators an int
     * taken from the power curve.
     */
    private double power;

    private boolean hasSmooth;
    private boolean isSmoothSingle;
    private float smooth = -1;
    private float smoothLeft = -1;
    private float smoothRight = -1;


    private boolean hasTorqueEffect;
    private float   torqueEffectLeft = -1;
    private float   torqueEffectRight = -1;


    /**
     * Used by the decoders, which then fill only the parts whose flag bits are set.
     */
    public CpmmPacket() {
        super(2);
    }
    
    /**
     * Used by the simulators, which pass their sample time first and their count second.
     */
    public CpmmPacket(long ticks, long timestamp) {
        super(2, ticks, timestamp);
    }

    public final synchronized boolean hasPower() {
        return hasPower;
    }

    public final synchronized double getPower() {
        return power;
    }

    /**
     * Returns this so power can be chained straight from the constructor, as the simulators do.
     */
    public final synchronized CpmmPacket setPower(double power) {
        this.hasPower = true;
        this.power = power;
        return this;
    }

    public final synchronized CpmmPacket setWheel(long timestamp, int wheelRevs, int wheelTimeRollover, int wheelRevsRollover) {
        this.hasWheel = true;
        this.wheelTimestamp = timestamp;
        this.wheelRevs = wheelRevs;
        this.wheelTimeRollover = wheelTimeRollover;
        this.wheelRevsRollover = wheelRevsRollover;
        return this;
    }

    /**
     * isBalanceLeft is false only when the full decoder finds flag bit 0x2 clear; the lite decoder
     * and the simulators always pass true.
     */
    public final synchronized CpmmPacket setBalance(boolean isBalanceLeft, float balance) {
        this.hasBalance = true;
        this.isBalanceLeft = isBalanceLeft;
        this.balance = balance;
        return this;
    }

    public final synchronized CpmmPacket setExtremeTorque(double torqueMax, double torqueMin) {
        this.hasExtremeTorque = true;
        this.torqueMax = torqueMax;
        this.torqueMin = torqueMin;
        return this;
    }

    public final synchronized CpmmPacket setExtremeForce(int forceMax, int forceMin) {
        this.hasExtremeForce = true;
        this.forceMax = forceMax;
        this.forceMin = forceMin;
        return this;
    }

    public final synchronized CpmmPacket setExtremeAngles(int angleMax, int angleMin) {
        this.hasExtremeAngle = true;
        this.angleMax = angleMax;
        this.angleMin = angleMin;
        return this;
    }

    public final synchronized CpmmPacket setHeartRate(int heartRate) {
        this.hasHeartRate = true;
        this.heartRate = heartRate;
        return this;
    }

    public final synchronized CpmmPacket setCadence(int cadence) {
        this.hasCadence = true;
        this.cadence = cadence;
        return this;
    }

    public final synchronized CpmmPacket setCrank(int crankRevs, int crankTime, int crankTimeRollover, int crankRevsRollover) {
        this.hasCrank = true;
        this.crankRevs = crankRevs;
        this.crankTime = crankTime;
        this.crankTimeRollover = crankTimeRollover;
        this.crankRevsRollover = crankRevsRollover;
        return this;
    }

    public final synchronized CpmmPacket setTorque32(int torque32, RevSource torque32Source) {
        this.hasTorque32 = true;
        // Masked to 16 bits, so -1 is stored as 65535 and larger values lose their high bits.
        this.torque32 = torque32 & 0xffff;
        this.torque32Source = torque32Source;
        return this;
    }

    public final synchronized CpmmPacket setKilojoules(int kilojoules) {
        this.hasKilojoules = true;
        this.kilojoules = kilojoules;
        return this;
    }


    //If hasBalance is false, isBalanceLeft is undefined
    public final synchronized boolean hasBalance() {
        return hasBalance;
    }

    public final synchronized boolean isBalanceLeft(){
        return isBalanceLeft;
    }

    public final synchronized float getBalance() {
        return balance;
    }

    public final synchronized boolean hasTorque32() {
        return hasTorque32;
    }

    //If hasTorque32 is false, torque32 is undefined
    public final synchronized int getTorque32() {
        return torque32;
    }

    public final synchronized RevSource getTorque32Source() {
        return torque32Source;
    }

    @Override
    public final synchronized boolean hasWheel() {
        return hasWheel;
    }


    @Override
    public final synchronized int getWheelRevsRollover() {
        return wheelRevsRollover;
    }

    /**
     * Not part of the wheel interface, unlike getWheelRevsRollover, so reading it needs a
     * CpmmPacket reference; the same holds for getCrankTimeRollover.
     */
    public final synchronized int getWheelTimeRollover() {
        return wheelTimeRollover;
    }

    //If hasWheel is false, wheelRevs is undefined
    @Override
    public final synchronized int getWheelRevs() {
        return wheelRevs;
    }

    //If hasWheel is false, wheelTimestamp is undefined
    @Override
    public final synchronized long getWheelTimestamp() {
        return wheelTimestamp;
    }

    @Override
    public final synchronized boolean hasCrank() {
        return hasCrank;
    }

    @Override
    public final synchronized int getCrankRevsRollover() {
        return crankRevsRollover;
    }

    public final synchronized int getCrankTimeRollover() {
        return crankTimeRollover;
    }

    @Override
    public final synchronized int getCrankRevs() {
        return crankRevs;
    }

    @Override
    public final synchronized int getCrankTime() {
        return crankTime;
    }

    public final synchronized boolean hasExtremeForce() {
        return hasExtremeForce;
    }

    public final synchronized int getForceMax() {
        return forceMax;
    }

    public final synchronized int getForceMin() {
        return forceMin;
    }

    public final synchronized boolean hasExtremeTorque() {
        return hasExtremeTorque;
    }

    public final synchronized double getTorqueMax() {
        return torqueMax;
    }

    public final synchronized double getTorqueMin() {
        return torqueMin;
    }

    public final synchronized boolean hasExtremeAngles() {
        return hasExtremeAngle;
    }

    public final synchronized int getAngleMax() {
        return angleMax;
    }

    public final synchronized int getAngleMin() {
        return angleMin;
    }

    public final synchronized boolean hasHeartRate() {
        return hasHeartRate;
    }

    public final synchronized int getHeartRate() {
        return heartRate;
    }

    public final synchronized boolean hasCadence() {
        return hasCadence;
    }

    //If hasCadence is false, cadence is undefined
    public final synchronized int getCadence() {
        return cadence;
    }

    public final synchronized boolean hasKilojoules() {
        return hasKilojoules;
    }

    //If hasKilojoules is false, kilojoules is undefined
    public final synchronized int getKilojoules() {
        return kilojoules;
    }

    public final synchronized boolean hasSmooth() {
        return hasSmooth;
    }

    public final synchronized boolean isSmoothSingle() {
        return isSmoothSingle;
    }

    public final synchronized float getSmooth() {
        return smooth;
    }

    public final synchronized float getSmoothLeft() {
        return smoothLeft;
    }

    public final synchronized float getSmoothRight() {
        return smoothRight;
    }

    public final synchronized boolean hasTorqueEffect() {
        return hasTorqueEffect;
    }

    public final synchronized float getTorqueEffectLeft() {
        return torqueEffectLeft;
    }

    public final synchronized float getTorqueEffectRight() {
        return torqueEffectRight;
    }

    @Override
    public synchronized String toString() {
        // Only parts whose has flag is set appear, each followed by a space, so a power-only
        // packet at 150 prints CPMM_Packet [150.0W ].
        String str = "CPMM_Packet [";

        if (hasPower) {
            str += power + "W ";
        }
        if (hasExtremeAngle) {
            str += "exAngles="+angleMin+"-"+angleMax+" ";
        }
        if (hasExtremeForce) {
            str += "exForce="+forceMin+"-"+forceMax+" ";
        }
        if (hasExtremeTorque) {
            str += "exTorque="+torqueMin+"-"+torqueMax+" ";
        }
        if (hasSmooth) {
            if (isSmoothSingle)
                str += "smooth="+smooth+" ";
            else
                str += "smooth="+smoothLeft+"-"+smoothRight+" ";
        }
        if (hasTorque32) {
            str += "torque32="+torque32+"-"+torque32Source+" ";
        }
        if (hasBalance) {
            // A balance that is not flagged left prints as unknown, since only the left flag is
            // kept.
            str += "bal="+balance+"-"+(isBalanceLeft ? "left" : "unknown")+" ";
        }
        if (hasTorqueEffect) {
            str += "torqueEffect="+torqueEffectLeft+"-"+torqueEffectRight+" ";
        }
        if (hasKilojoules) {
            str += "kj="+kilojoules+" ";
        }
        if (hasWheel) {
            // Wheel prints timestamp then revs, while crank prints revs then time.
            str += "wheel="+wheelTimestamp+"-"+wheelRevs+" ";
        }
        if (hasCrank) {
            str += "crank="+crankRevs+"-"+crankTime+" ";
        }
        str += "]";
        return str;
    }
}
