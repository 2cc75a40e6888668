/*
 * Thin facade over one w2_2 instance: each instance method passes its arguments to a single method
 * of that instance, sometimes adding a fixed flag, and returns that method's result if it has one.
 * The only state is that reference, fixed at construction, so an AppMeasurement shares whatever
 * state the wrapped w2_2 holds. Instances come either from the constructor or from create, which
 * gets its w2_2 through the static u call.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.w2_2;

import java.util.List;
import java.util.Map;

import app.measurement.MeasurementListener;

public class AppMeasurement {

   /**
    * Final and read by every method; this class adds no other state or checks around it.
    */
   private final w2_2 measurementService;

   /**
    * Declares no members beyond MeasurementListener; it only narrows the type that
    * registerListener accepts.
    */
   public interface EventListener extends MeasurementListener {

   }

   public static AppMeasurement create(Context context, String origin, String name, String value, Bundle bundle) {
      // The instance comes from r() on the w2_2 that u returns, not from this class's constructor;
      // all five arguments pass through as given.
      return w2_2.u(context, origin, name, value, bundle).r();
   }

   public void beginEvent(String name) {
      this.measurementService.G(name);
   }

   public void logEvent(String origin, String name, Bundle bundle) {
      this.measurementService.H(origin, name, bundle);
   }

   public void endEvent(String name) {
      this.measurementService.I(name);
   }

   public long getTimestamp() {
      return this.measurementService.p();
   }

   public String getAppInstanceId() {
      return this.measurementService.x();
   }

   public List<Bundle> getConditionalUserProperties(String origin, String name) {
      return this.measurementService.B(origin, name);
   }

   public String getAppIdOrNull() {
      return this.measurementService.w();
   }

   public String getGmpAppId() {
      return this.measurementService.y();
   }

   public String getAppName() {
      return this.measurementService.z();
   }

   public String getAppVersion() {
      return this.measurementService.A();
   }

   public int getMaxUserProperties(String origin) {
      return this.measurementService.o(origin);
   }

   public Map<String, Object> getUserProperties(String origin, String name, boolean z) {
      return this.measurementService.C(origin, name, z);
   }

   public void setConditionalUserProperty(String origin, String name, Bundle bundle) {
      this.measurementService.J(origin, name, bundle);
   }

   public void setConsent(Bundle bundle) {
      // setConsent and getConsent both call q with the same bundle and differ only in the flag;
      // here the returned Bundle is discarded.
      this.measurementService.q(bundle, false);
   }

   public Bundle getConsent(Bundle bundle) {
      return this.measurementService.q(bundle, true);
   }

   public void registerListener(EventListener listener) {
      this.measurementService.b(listener);
   }

   public void setDefaultEventParameters(Bundle bundle) {
      this.measurementService.c(bundle);
   }

   public void setEventParameters(Bundle bundle) {
      this.measurementService.d(bundle);
   }

   public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
      this.measurementService.e(activity, screenName, screenClass);
   }

   public void setUserProperty(String origin, String name, Object value) {
      // The fourth argument is fixed to true, so callers cannot choose it through this method.
      this.measurementService.g(origin, name, value, true);
   }

   public final void setDataCollectionEnabled(boolean z) {
      this.measurementService.f(z);
   }


   /**
    * The service is stored without a null check, so a null here surfaces as a NullPointerException
    * on the first forwarded call.
    */
   public AppMeasurement(w2_2 service) {
      this.measurementService = service;
   }

}
