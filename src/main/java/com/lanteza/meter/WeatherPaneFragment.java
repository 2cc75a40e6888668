/*
 * Shows current or recorded weather in a settings pane backed by a WeatherView. createView gives
 * the view a listener; while the view is attached the pane listens for temperature-setting,
 * run-state and observation notifications and refreshes on request, and a request made while
 * detached is stored and replayed on the next attach. In review state the run's stored weather is
 * shown; otherwise live weather is shown and a fresh observation requested.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class WeatherPaneFragment extends BasePane {
	/**
	 * Only the latest request made while detached is kept; attach replays it and sets None, detach
	 * sets null.
	 */
	private RepeatMode pendingAction;
	/**
	 * True between the view's attach and detach callbacks; request methods act at once only while
	 * it is set.
	 */
	private boolean active;
	/**
	 * Each instance keeps its own listener, subscribed on attach and unsubscribed on detach.
	 */
	private ValueSink notificationListener;

	WeatherPaneFragment() {
	}

	private final WeatherView.WeatherListener callback = new WeatherView.WeatherListener() {
		@Override
		void onWeatherAttached(WeatherView weatherView) {
			active = true;

			weatherView.setDark(StopwatchSettings.isBlackBackground());
			notificationListener = new ValueSink() {
				@Override
				public void put(String key, Object data) {
					switch (key) {
						case "SettingsTemperatureChangedNotification":
							onTemperatureChanged();
							break;
						case "RunStateChangedNotification":
							onRunStateChanged();
							break;
						case "WeatherObservationSuccessNotification":
							onWeatherObserved(data);
							break;
					}
				}
			};
			NotificationCenter.subscribe("WeatherObservationSuccessNotification", notificationListener);
			NotificationCenter.subscribe("SettingsTemperatureChangedNotification", notificationListener);
			NotificationCenter.subscribe("RunStateChangedNotification", notificationListener);

			// active is already true here, so a replayed request refreshes at once; a pending
			// OnlyOnce goes through requestOnce and skips the isActionDone check, and a pending
			// Stop is simply dropped.
			if (pendingAction == RepeatMode.Once) {
				requestOnce();
			} else if (pendingAction == RepeatMode.OnlyOnce) {
				requestOnce();
			} else if (pendingAction == RepeatMode.Continuous) {
				requestContinuous();
			}
			pendingAction = RepeatMode.None;
		}

		@Override
		void onWeatherDetached(WeatherView weatherView) {
			if (notificationListener != null) {
				// Unsubscribing on detach stops notifications reaching a pane with no view; the
				// next attach subscribes a new listener.
				NotificationCenter.unsubscribeAll(notificationListener);
				notificationListener = null;
			}

			pendingAction = null;
			active = false;
		}
	};

	private void onRunStateChanged() {
		if (hasView()) {
			WeatherData weather;
			// Same review or live choice as refreshWeather, but without asking for a new
			// observation.
			if (RunModel.getRunState() == RunState.Review)
				weather = RunStore.getWeather(RunModel.getRunId());
			else
				weather = WeatherManager.getWeather();

			WeatherView weatherView = (WeatherView)getView();
			weatherView.setWeather(weather);
		}
	}

	private void onTemperatureChanged() {
		if (hasView()) {
			WeatherView weatherView = (WeatherView) getView();
			// Hands the view its own weather again so it is shown under the changed temperature
			// setting.
			weatherView.setWeather(weatherView.getWeather());
		}
	}

	private void refreshWeather() {
		if (hasView()) {
			WeatherView weatherView = (WeatherView)getView();
			if (RunModel.getRunState() == RunState.Review) {
				weatherView.setWeather(RunStore.getWeather(RunModel.getRunId()));
			} else {
				WeatherData weather = WeatherManager.getWeather();
				weatherView.setWeather(weather);
				// Passes true when WeatherManager has no weather to show yet.
				WeatherManager.requestObservation(weather == null);
			}
		}
	}

	private void onWeatherObserved(Object data) {
		// Live observations are ignored in review state so they never replace the run's recorded
		// weather; a null payload is ignored too.
		if ((RunModel.getRunState() != RunState.Review) && hasView()) {
			WeatherData weather = (WeatherData)data;
			if (weather != null) {
				WeatherView weatherView = (WeatherView) getView();
				weatherView.setWeather(weather);
			}
		}
	}

	@Override
	void requestContinuous() {
		if (active)
			refreshWeather();
		else
			pendingAction = RepeatMode.Continuous;
	}

	@Override
	void requestOnce() {
		if (active)
			refreshWeather();
		else
			pendingAction = RepeatMode.Once;
	}

	@Override
	void requestOnlyOnce() {
		if (active) {
			// Refreshes only if isActionDone reports false.
			if (!isActionDone())
				refreshWeather();
		} else {
			pendingAction = RepeatMode.OnlyOnce;
		}
	}

	@Override
	void requestStop() {
		// When attached this does nothing; when detached it overwrites any pending request, which
		// attach then discards.
		if (!active)
			pendingAction = RepeatMode.Stop;
	}

	@Override
	boolean isAvailable() {
		return true;
	}

	@Override
	StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
		StopwatchSettingsPaneActivity.PaneArgs paneArgs = new StopwatchSettingsPaneActivity.PaneArgs();
		paneArgs.setPaneTitle(AppUtils.localize("Weather"));
		return paneArgs;
	}

	@Override
	public void handle(JsonEncoder messageHelper) {
		super.handle(messageHelper);

		messageHelper.encodeInt(PageType.Weather.getCode(), "kStopwatchPaneID");
	}

	@Override
	View createView(Context context, ObservingFragment fragment, FragmentManager manager) {
		WeatherView weatherView = new WeatherView(context);
		weatherView.setListener(callback);
		return weatherView;
	}

	@Override
	String getTitle() {
		return AppUtils.localize("Weather");
	}

	@Override
	Integer getPreferredWidth() {
		return StopwatchSettings.isBlackBackground() ? Colors.blackOpaque : Colors.whiteOpaque2;
	}

	@Override
	String getKey() {
		return AppUtils.localize("Weather");
	}

	@Override
	public void restoreState(ObjectDecoder scanner) {
		super.restoreState(scanner);
	}

	@Override
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("paneID", "weather");
		} catch (JSONException e) {
			// does not happen
		}
		return json;
	}
}
