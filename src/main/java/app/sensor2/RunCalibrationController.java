/*
 * Runs a running-speed calibration as a state machine of READY, SENDING and CALIBRATING. Events
 * from packets, a polling timer and user actions drive it through dispatchEvent. A start writes a
 * default curve and the running activity type. Each acknowledged curve write (type 131) then moves
 * SENDING to CALIBRATING, where footpod speeds (type 95) are compared with a reference speed
 * source and binned by rounded km/h. After 50 accepted samples the curve's C term is shifted by
 * the mean offset and written again, and the acknowledgement of the second such write ends in
 * READY with SUCCESS. MAM and progress packets feed crank counters used only for the adjusted
 * speed in progress reports.
 */
package app.sensor2;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;

import app.connection.RunActivityConfig;
import app.device.CalibrationCurve;
import app.device.FeatureSupport;
import app.device.RolloverCounter;
import app.device.TrimmedAverager;
import app.feature.Telemetry.DataType;
import app.feature.ConnectResult;
import app.feature.DeviceType;
import app.feature.RawDataProvider;
import app.feature.SampleSource;
import app.feature.TrainerControlListener;
import app.logging.TagLogger;
import app.threading.RunnablePoller;
import analytics.Analytics;
import txcp.GetActivityCalibrationPacket;
import txcp.ResetActivityCalibrationPacket;
import txcp.SetActivityCalibrationPacket;
import txcp.SetActivityTypePacket;
import units.Speed;
import units.TimeInstant;
import mam.MamPacket;
import mam.MamPayload;
import progress.ProgressPacket;
import footpod.FootpodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class RunCalibrationController extends ControlPointHelper {
	private final TagLogger				log	= new TagLogger("RunCalib_Helper");
	/**
	 * Copy-on-write so the loops posted to the handler can iterate while listeners change.
	 */
	private final CopyOnWriteArraySet<TrainerControlListener> listeners	= new CopyOnWriteArraySet<TrainerControlListener>();

	/**
	 * Holds all mutable calibration state and is also the monitor that every handler, setState and
	 * processMamPacket synchronize on.
	 */
	private final CalibrationContext	context	= new CalibrationContext();
	/**
	 * Each poll dispatches timer_tick. setState starts the timer on entering SENDING or
	 * CALIBRATING and stops it on entering READY.
	 */
	private final RunnablePoller timer = RunnablePoller.create(1000, "RunCalib_Helper", new Runnable() { public void run() { dispatchEvent(CalibrationEvent.timer_tick); } });
	private final Context appContext;

	public RunCalibrationController(Context context, ControlPointHost helperContext) {
		super(helperContext, 57361);
		this.appContext = context;
	}

	private void logUnexpectedEvent(CalibrationEvent event) {
		log.error("Unexpected event", event, "in state", getState());
	}

	/**
	 * dispatchEvent reads the state here and the handler takes the lock again afterwards, so the
	 * state can change in between. rscm_speed rechecks it for that reason.
	 */
	private CalibrationState getState() {
		synchronized (context) {
			return context.state;
		}
	}

	/**
	 * Buckets whose trimmed average is null are dropped, so they cannot skew the mean in
	 * applyAverageOffset.
	 */
	private static List<SpeedBucket> filterValidBuckets(Collection<SpeedBucket> rawBucketSet) {
		List<SpeedBucket> list = new ArrayList<SpeedBucket>();
		for (SpeedBucket b : rawBucketSet) {
			if (b.getAverageOffset() == null) {
				continue;
			}
			list.add(b);
		}
		return list;
	}

	/**
	 * Written at every start. Later calibrations replace only its third term (C) and keep A and B.
	 */
	private static final CalibrationCurve DEFAULT_CURVE = new CalibrationCurve(310.3, -196.1,  33.3, 0);

	/**
	 * Example: with C 33.3 and bucket averages 0.2 and 0.4, diff is 0.3 and the new curve has C
	 * 33.0. It returns null when no bucket has an average yet.
	 */
	private static CalibrationCurve applyAverageOffset(CalibrationCurve fromCurve, Collection<SpeedBucket> rawBucketSet) {
		List<SpeedBucket> list = filterValidBuckets(rawBucketSet);
		if (!list.isEmpty()) {
			double totalOffset = 0;
			for (SpeedBucket b : list) {
				totalOffset += b.getAverageOffset();
			}

			// This is the mean of per-bucket averages, so each speed bucket weighs the same
			// however many samples it holds.
			double diff = totalOffset / list.size();
			double cal_offset = fromCurve.getC() - diff;

			return new CalibrationCurve(fromCurve.getA(), fromCurve.getB(), cal_offset, 0);
		}
		return null;
	}

	private static class SpeedBucket {
		final TrimmedAverager histogram = new TrimmedAverager(50);
		final int speedKey;
		final double speedKph;
		SpeedBucket(int speedKey) {
			this.speedKey = speedKey;
			this.speedKph = Speed.kmhToMps(speedKey);
		}
		void addSample(double offset) {
			histogram.add(offset);
		}
		/**
		 * A null here marks the bucket as unusable for applyAverageOffset.
		 */
		Double getAverageOffset() {
			return histogram.trimmedAverage(20, 5, 5);
		}
	}

	private static class CalibrationSession {
		/**
		 * Keyed by reference speed rounded to whole km/h. With the 7 to 20 km/h filter, keys fall
		 * between 7 and 20.
		 */
		final Map<Integer, SpeedBucket> buckets = new TreeMap<Integer, SpeedBucket>();
		/**
		 * Counts curves applied from samples. handleSending finishes with SUCCESS once an
		 * acknowledgement arrives with this at 2 or more.
		 */
		int revision = 0;
		int sampleCount = 0;
		private final SampleSource refSpeedSource;
		CalibrationCurve curve;
		/**
		 * Recomputed after every accepted sample and may be null. processMamPacket evaluates it to
		 * produce adjustedSpeed.
		 */
		public CalibrationCurve curveResult;
		/**
		 * True when the session built its own RunActivityConfig, which goToReady then releases.
		 */
		public final boolean isDefault;

		public Speed lastRefSpeed;
		public Speed lastMeasuredSpeed;
		public Speed adjustedSpeed;

		public CalibrationSession(SampleSource refSpeedSource, boolean isDefault) {
			this.refSpeedSource = refSpeedSource;
			this.isDefault = isDefault;
		}
		public void recordSample(Speed refSpeed, Speed measuredSpeed) {
			// Example: a reference of 9.6 km/h lands in bucket 10.
			final int speedKey = (int) Math.round(refSpeed.toKmh());
			SpeedBucket bucket = buckets.get(speedKey);
			if (bucket == null) {
				bucket = new SpeedBucket(speedKey);
				buckets.put(speedKey, bucket);
			}
			// Offset is measured minus reference in m/s. A positive mean lowers C in
			// applyAverageOffset.
			bucket.addSample(measuredSpeed.getMps() - refSpeed.getMps());
			sampleCount++;
			this.lastRefSpeed = refSpeed;
			this.lastMeasuredSpeed = measuredSpeed;
		}

		/**
		 * Emptying the buckets and count makes the next revision gather 50 fresh samples against
		 * the new curve.
		 */
		public void applyCurve(CalibrationCurve c) {
			this.sampleCount = 0;
			this.buckets.clear();
			this.curve = c;
			revision++;
		}

		public int getProgressPercent() {
			final int cal1 = 50;
			final int cal2 = 50;

			// percentage of the samples needed for this revision, capped at 100
			int pct1;
			if (sampleCount >= cal1) {
				pct1 = 100;
			} else {
				pct1 = 100 * sampleCount / cal1;
			}

			// Example: revision 0 with 25 samples gives 25, and revision 1 with 50 samples gives
			// 100. Each revision covers half of the bar.
			return (revision * cal2) + (pct1 * cal2) / 100;
		}
	}

	private static enum CalibrationState { CALIBRATING, READY, SENDING }

	private static class CalibrationContext {
		CalibrationState state = CalibrationState.READY;
		CalibrationSession session;
		ConnectResult lastResult;
		/**
		 * Created together on the first usable MAM or progress packet, with 65535 and 255 as third
		 * arguments.
		 */
		RolloverCounter primaryAccumulator;
		RolloverCounter secondaryAccumulator;
	}

	/**
	 * Listeners and analytics are told before the lock is taken. Callers inside handlers already
	 * hold it, which the reentrant monitor allows. Entering READY also stops the timer.
	 */
	private void goToReady(ConnectResult result) {
		log.debug("goto_READY", result.name());

		notifyCalibrationStopped(result);
		if (this.appContext != null) {
			Analytics.sendCalibrationResult(this.appContext, result);
		}

		synchronized (context) {
			context.lastResult = result;

			if (context.session != null) {
				if (context.session.isDefault) {
					((RunActivityConfig) context.session.refSpeedSource).release();
				}
			}
			context.session = null;
			setState(CalibrationState.READY);
		}
	}

	private static enum CalibrationEvent {
		device_disconnected,
		send_calib_success,
		send_calib_failed,
		user_start,
		user_stop,
		timer_tick,
		rscm_speed,
		user_reset
	}

	/**
	 * Routes to the handler for the current state. Only user actions get a ConnectResult; other
	 * events return null. Only user_start and rscm_speed read params.
	 */
	private ConnectResult dispatchEvent(CalibrationEvent event, Object ...params) {
		CalibrationState state = getState();
		switch (state) {
		case SENDING:
			return handleSending(event, params);
		case READY:
			return handleReady(event, params);
		case CALIBRATING:
			return handleCalibrating(event, params);
		}
		throw new AssertionError("Unexpected enum constant " + state);
	}

	private ConnectResult handleReady(CalibrationEvent event, Object[] params) {
		synchronized (context) {
			switch (event) {
			case send_calib_success:
				logIgnoredEvent(event);
				return null;
			case send_calib_failed:
				logUnexpectedEvent(event);
				return null;
			case device_disconnected:
				logIgnoredEvent(event);
				return null;
			case timer_tick:
				logUnexpectedEvent(event);
				return null;
			case user_reset: {
				// The return value reflects only the write. The device's reply arrives later as a
				// type 129 packet and goes to notifyResetCalibration.
				if (executeWriteBytesToHandle(ResetActivityCalibrationPacket.encodeRequest(DeviceType.RUNNING), 129).isCommandOk()) {
					log.info("user_reset executeWriteCommand OK");
					return ConnectResult.SUCCESS;
				} else {
					log.error("user_reset executeWriteCommand FAILED");
					return ConnectResult.CONNECTION_ERROR;
				}
			}
			case rscm_speed:
				return null;
			case user_start: {
				final CalibrationCurve fromCurve = DEFAULT_CURVE;
				// The curve is written first, then the activity type. If either write fails, no
				// session is made, the state stays READY and CONNECTION_ERROR is returned.
				final boolean curveSet  = sendCalibration(fromCurve);
				if (curveSet) {
					if (sendSetActivityTypeRunning2()) {
						log.info("user_start sendCalibration(DEFAULT_CURVE) OK");
						
						// params[0] must be present. Null makes the session build its own
						// reference source from the app context, marked as default.
						SampleSource refSpeedSource = (SampleSource)params[0];
						if (refSpeedSource == null) {
							final RunActivityConfig cfg = new RunActivityConfig();
							cfg.setContext(appContext);
							context.session = new CalibrationSession(cfg, true);
						} else {
							context.session = new CalibrationSession(refSpeedSource, false);
						}

						notifyCalibrationStarted();

						context.lastResult = null;
						context.session.curve = fromCurve;
						// With revision 0, the acknowledgement of this default curve moves the
						// machine to CALIBRATING instead of finishing.
						setState(CalibrationState.SENDING);
						return ConnectResult.SUCCESS;
					} else {
						log.error("user_start sendSetActivityTypeRunning() FAILED");
						return ConnectResult.CONNECTION_ERROR;
					}
				} else {
					log.error("user_start sendCalibration(DEFAULT_CURVE) FAILED");
					return ConnectResult.CONNECTION_ERROR;
				}
			}
			case user_stop:
				logIgnoredEvent(event);
				return null;
			}

			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	private ConnectResult handleSending(CalibrationEvent event, Object[] params) {
		synchronized (context) {
			switch (event) {
			case device_disconnected:
				goToReady(ConnectResult.CONNECTION_ERROR);
				return null;
			case send_calib_success:
				// Revisions 0 and 1 go back to collecting samples, so a full run takes two curve
				// computations after the default curve.
				if (context.session.revision >= 2) {
					goToReady(ConnectResult.SUCCESS);
				} else {
					setState(CalibrationState.CALIBRATING);
				}
				return null;
			case send_calib_failed:
				goToReady(ConnectResult.DEVICE_ERROR);
				return null;
			case rscm_speed:
				logIgnoredEvent(event);
				return null;
			case user_start:
				return ConnectResult.BUSY;
			case user_stop:
				goToReady(ConnectResult.USER_CANCELLED);
				return null;
			case user_reset:
				logUnexpectedEvent(event);
				return ConnectResult.BUSY;
			case timer_tick:
				// Waiting for an acknowledgement longer than 10000 ms of timer time ends with
				// TIMEOUT. The log line fires only on exact multiples of 5000.
				long elapsed = timer.getElapsedMillis();
				if (elapsed % 5000 == 0) {
					log.info("Still", getState());
				}
				if (elapsed > 10000) {
					goToReady(ConnectResult.TIMEOUT);
				}
				return null;
			}

			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	private ConnectResult handleCalibrating(CalibrationEvent event, Object[] params) {
		synchronized (context) {
		switch (event) {
		case send_calib_success:
			logUnexpectedEvent(event);
			return null;
		case send_calib_failed:
			logUnexpectedEvent(event);
			return null;
		case device_disconnected:
			goToReady(ConnectResult.CONNECTION_ERROR);
			return null;
		case user_start:
			return ConnectResult.BUSY;
		case user_stop:
			goToReady(ConnectResult.USER_CANCELLED);
			return null;
		case user_reset:
			logUnexpectedEvent(event);
			return ConnectResult.BUSY;
		case timer_tick:
			if (timer.getElapsedMillis() % 5000 == 0) {
				log.info("Still", getState());
			}
			return null;
		case rscm_speed: {
			final CalibrationSession session = context.session;
			// Guards against a state change or session reset between dispatchEvent's read and this
			// lock.
			if (context.state != CalibrationState.CALIBRATING || session == null) {
				return null;
			}
			SampleSource.Sample refSample = session.refSpeedSource.getSample();
			if (refSample == null) {
				log.warn("rscm_speed refSpeedData is null");
				return null;
			} else {
				final long refSampleTimeMs = refSample.getTimeMs();
				// The absolute value also rejects reference timestamps more than 3000 ms ahead of
				// now.
				final long millisAgo = Math.abs(TimeInstant.currentMillis() - refSampleTimeMs);
				if (millisAgo > 3000) {
					log.error("rscm_speed refSpeedData is stale ", millisAgo, "ms");
					return null;
				}
			}
			final Speed refSpeed = refSample.getSpeed();
			final double refKph = refSpeed.toKmh();
			// Only references from 7 to 20 km/h inclusive are accepted.
			if (refKph < 7) {
				log.error("rscm_speed refSpeedKph too slow", refKph);
				return null;
			} else if (refKph > 20) {
				log.error("rscm_speed refSpeedKph too fast", refKph);
				return null;
			}

			// The measured footpod speed passed by processPacket for type 95. It is always
			// positive there.
			final Speed measuredSpeed  = (Speed) params[0];
			session.recordSample(refSpeed, measuredSpeed);
			// Progress goes out before a new curve is computed, so adjustedSpeed comes from MAM
			// packets evaluated with the previous curveResult.
			notifyCalibrationProgress(session.getProgressPercent(), refSpeed, measuredSpeed, session.adjustedSpeed);

			final CalibrationCurve fromCurve = applyAverageOffset(session.curve, session.buckets.values());
			session.curveResult = fromCurve;
			// Below 50 samples the curve is only kept for adjusted speed. At 50 or more with no
			// curve, each further sample retries.
			if (session.sampleCount >= 50) {
				if (fromCurve != null) {
					final boolean sendOK = sendCalibration(fromCurve);
					if (sendOK) {
						log.info("rscm_speed sendCalibration OK", session.curveResult);
						// Resets the buckets and count and bumps the revision. SENDING then waits
						// for the type 131 acknowledgement of this curve.
						session.applyCurve(session.curveResult);
						Analytics.sendCalibrationValue(this.appContext, session.curveResult.getC());
						notifyAutoCalibrationSent(RunningCalibration.fromParams(session.curveResult));
						setState(CalibrationState.SENDING);
					} else {
						log.error("rscm_speed sendCalibration FAILED");
						// A failed write aborts the whole session rather than retrying.
						goToReady(ConnectResult.CONNECTION_ERROR);
					}
				} else {
					log.error("rscm_speed insufficient data to create curve");
				}
			}
			return null;
		}
		}

		throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	private void logIgnoredEvent(CalibrationEvent event) {
		log.debug("Ignoring event", event, "in state", getState());
	}

	/**
	 * Does nothing when the state is unchanged. It returns the previous state either way.
	 */
	private CalibrationState setState(CalibrationState newState) {
		synchronized (context) {
			CalibrationState oldState = context.state;
			if (oldState != newState) {
				context.state = newState;
				log.info("setState", oldState, ">>", newState);
				log.withPrefix(newState.toString());
				if (newState == CalibrationState.READY) {
					this.timer.stopPolling();
				} else {
					this.timer.start();
				}
			}
			return oldState;
		}
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		// The capability is registered only when feature 3 is enabled.
		if (FeatureSupport.isFeatureEnabled(3)) {
			registerCapability(DataType.RunCalibration);
		}
	}

	@Override
	protected void onStateChanging() {
		super.onStateChanging();
		// Every connection state change is treated as a disconnect. READY ignores it, and the
		// other states end with CONNECTION_ERROR.
		dispatchEvent(CalibrationEvent.device_disconnected);
	}

	@Override
	public void processPacket(final Packet packet) {
		switch (packet.getType()) {
		case 103:
		case 102:
			processMamPacket(packet);
			break;
		case 95:
			FootpodData rscmPacket = (FootpodData)packet;
			if (rscmPacket.hasSpeed()) {
				final double refMps = rscmPacket.getSpeedMps();
				// Zero or negative speeds are dropped without an event.
				if (refMps > 0) {
					final Speed s = Speed.fromMps(refMps);
					dispatchEvent(CalibrationEvent.rscm_speed, s);
				}
			} else {
				log.warn("processPacket rscmPacket has no speed");
			}
			break;
		case 131:
			// Acknowledgement of a curve write from sendCalibration. It only matters in SENDING.
			if (((SetActivityCalibrationPacket) packet).isSuccess()) {
				dispatchEvent(CalibrationEvent.send_calib_success);
			} else {
				dispatchEvent(CalibrationEvent.send_calib_failed);
			}
			break;
		case 129:
			ResetActivityCalibrationPacket resetPacket = (ResetActivityCalibrationPacket)packet;
			if (resetPacket.getActivityType() == DeviceType.RUNNING) {
				notifyResetCalibration(resetPacket.isSuccess());
			}
			break;
		case 123:
			GetActivityCalibrationPacket getPacket = (GetActivityCalibrationPacket)packet;
			if (getPacket.getActivityType() == DeviceType.RUNNING) {
				// notifyGetCalibration drops the result when this parse yields null.
				RunningCalibration cal = RunningCalibration.fromData(getPacket.getData());
				notifyGetCalibration(getPacket.isSuccess(), cal);
			}
			break;
		}
	}



	/**
	 * Every notify method logs, skips posting when there are no listeners, then posts one Runnable
	 * that calls each listener on the handler thread. Its arguments are final so the Runnable can
	 * capture them.
	 */
	private void notifyAutoCalibrationSent(final RawDataProvider data) {
		log.verbose("notifyAutoCalibrationSent", data);
		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TrainerControlListener p: listeners) {
					p.onSource(data);
				}
			}
		});
	}

	/**
	 * Forwards percent, reference, measured and adjusted speed to onPowerSettings. The adjusted
	 * speed may be null before any curve exists.
	 */
	private final void notifyCalibrationProgress(final int progress, final Speed ref, final Speed measured, final Speed adjusted) {
		log.verbose("notifyCalibrationProgress", progress, ref, measured, adjusted);

		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TrainerControlListener p : listeners) {
					p.onPowerSettings(progress, ref, measured, adjusted);
				}
			}
		});
	}

	/**
	 * Sent once a session is created in handleReady, mapped to onReset.
	 */
	private void notifyCalibrationStarted() {
		log.verbose("notifyCalibrationStarted");

		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TrainerControlListener p: listeners) {
					p.onReset();
				}
			}
		});
	}

	/**
	 * Called from goToReady with the reason calibration ended, mapped to onResult.
	 */
	private void notifyCalibrationStopped(final ConnectResult result) {
		log.verbose("notifyCalibrationStopped", result);

		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TrainerControlListener p : listeners) {
					p.onResult(result);
				}
			}
		});
	}

	private void notifyGetCalibration(final boolean success, final RunningCalibration calibration) {
		log.verbose("notifyGetCalibration", success, calibration);

		if (calibration == null) {
			return;
		}

		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TrainerControlListener p : listeners) {
					p.onEnabledBySource(success, calibration);
				}
			}
		});
	}

	/**
	 * Reports only the success flag of a running-mode reset reply.
	 */
	private void notifyResetCalibration(final boolean success) {
		log.verbose("notifyResetCalibration", success);

		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TrainerControlListener p : listeners) {
					p.onEnabled(success);
				}
			}
		});
	}



	/**
	 * Ignored while no session exists. It keeps the crank counters current and derives
	 * adjustedSpeed for the next progress report.
	 */
	private void processMamPacket(final Packet packet) {
		synchronized (context) {
			if (context.session == null) {
				return;
			}

			final int leftCrankRevs;
			final int rightCrankRevs;
			final long packetTimeMs;

			if (packet.getType() == 102) {
				ProgressPacket progress = (ProgressPacket)packet;
				packetTimeMs = progress.getTimeMs();
				leftCrankRevs = progress.getPrimaryCount();
				rightCrankRevs = progress.getSecondaryCount();
			} else {
				MamPacket mamPacket = (MamPacket)packet;
				DeviceType activity = mamPacket.getActivityType();
				// MAM packets count only in running mode. Progress packets are taken as they are.
				if (activity != DeviceType.RUNNING) {
					log.debug("process_MAM_Packet MAM not in running mode", activity);
					return;
				}

				MamPayload payload = mamPacket.getPayload();
				packetTimeMs = mamPacket.getTimeMs();
				leftCrankRevs = payload.getPrimaryCount();
				rightCrankRevs = mamPacket.getSecondaryCount();
			}

			{
				// The same reference checks as rscm_speed. Failing one skips the counter update,
				// so counters advance only while the reference is usable.
				SampleSource.Sample refSample = context.session.refSpeedSource.getSample();
				if (refSample == null) {
					log.warn("process_MAM_Packet refSpeedData is null");
					return;
				}
				final Speed refSpeed = refSample.getSpeed();
				final double refKph = refSpeed.toKmh();
				if (refKph < 7) {
					log.error("process_MAM_Packet refSpeedKph too slow", refKph);
					return;
				} else if (refKph > 20) {
					log.error("process_MAM_Packet refSpeedKph too fast", refKph);
					return;
				}

				final long refSampleTimeMs = refSample.getTimeMs();
				final long millisAgo = Math.abs(TimeInstant.currentMillis() - refSampleTimeMs);
				if (millisAgo > 3000) {
					log.error("process_MAM_Packet refSpeedData is stale ", millisAgo, "ms");
					return;
				}
				
			}


			// Deltas exist only from the second usable packet onward, so no adjusted speed comes
			// from the first.
			if (context.primaryAccumulator == null) {
				context.primaryAccumulator = new RolloverCounter(leftCrankRevs, packetTimeMs, 65535L);
				context.secondaryAccumulator = new RolloverCounter(rightCrankRevs, packetTimeMs, 255L);
			} else {
				context.primaryAccumulator.update(leftCrankRevs, packetTimeMs);
				context.secondaryAccumulator.update(rightCrankRevs, packetTimeMs);

				final double primary = context.primaryAccumulator.getDelta();
				final double secondary = context.secondaryAccumulator.getDelta();
				if (secondary > 0 && context.session.curveResult != null) {
					// Example: a primary delta of 2000 and a secondary delta of 2 give cd 1.0,
					// which is evaluated on the latest curveResult. A zero secondary delta is
					// skipped to avoid dividing by zero.
					final double cd = (primary / secondary) / 1000;
					final double adjustedSpeedMps = context.session.curveResult.evaluate(cd);
					context.session.adjustedSpeed = Speed.fromMps(adjustedSpeedMps);
				}
			}
		}
		
	}

	/**
	 * True means only that the write went out. The device's verdict arrives as a type 131 packet
	 * and becomes send_calib_success or send_calib_failed.
	 */
	private boolean sendCalibration(CalibrationCurve cal) {
		log.info("sendCalibration", cal);
		RunningCalibration param_calib = RunningCalibration.fromParams(cal);
		return executeWriteBytesToHandle(SetActivityCalibrationPacket.encodeRequest(DeviceType.RUNNING, 0, param_calib.getData(0)), 131).isCommandOk();
	}

	private boolean sendSetActivityTypeRunning2()  {
		log.info("sendSetActivityTypeRunning");
		return executeWriteBytesToHandle(SetActivityTypePacket.encodeRequest(DeviceType.RUNNING), 132).isCommandOk();
	}

	@Override
	protected void clearListeners() {
		listeners.clear();		
	}



}
