/*
 * Robolectric tests that drive the GPS recording service the way the page and Android do, through
 * the page bridge, alarms and system broadcasts. Each test calls a bridge method, and
 * runStartedService then takes the service start the app queued and runs it on a service
 * controller. fix feeds simulated locations, and fireNextAlarm delivers the alarms the app
 * scheduled. The services list is shared between these helpers and is emptied by destroying its
 * controllers after each test.
 */
package com.pelsaza.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** J2 recording, J3 timed start and J4 recovery, started from the page and by Android. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Controllers built by runStartedService, newest last. Tests that destroy a service early remove
   * it from this list first.
   */
  private final List<ServiceController<GpsTrackingService>> services = new ArrayList<>();
  private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  private GpsBridge page;

  @Before
  public void start() {
    // Background location is granted by default too; tests that need a missing permission revoke
    // it themselves.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Exact alarms are allowed unless a test turns them off, as timedStartBranches does.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    page = new AppHost().gps();
    // Empties the queue of started services so each test's first getNextStartedService sees only
    // starts made after setup.
    shadowOf(app).clearStartedServices();
  }

  @After
  public void stopServices() {
    for (ServiceController<GpsTrackingService> s : services) s.destroy();
  }

  /** Android runs the start that the app asked for: a new service, or the one already running. */
  private Intent runStartedService() {
    // Fails the test if the app queued no start, since every caller expects one.
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull("no service start", intent);
    // A second start while the service still runs goes to the same controller, as Android would
    // deliver it. For example, startTracking("race-A") twice builds one controller and calls
    // startCommand on it twice.
    if (services.isEmpty() || !GpsTrackingService.isRunning()) {
      services.add(Robolectric.buildService(GpsTrackingService.class, intent).create());
    }
    // The intent is set again before startCommand so a reused controller receives the new action
    // and extras, not the ones it was built with.
    services.get(services.size() - 1).withIntent(intent).startCommand(0, 1);
    return intent;
  }

  private void fix(String provider, float accuracy) {
    // Each fix comes 6 s after the previous one on the shadow clock. The network rules in
    // networkFixesOnlyWhileGpsIsSilentAndAccurate depend on this spacing.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
    Location l = new Location(provider);
    l.setLatitude(55.75);
    l.setLongitude(37.61);
    l.setAccuracy(accuracy);
    // Wall time and elapsed realtime both come from the advanced shadow clock, so the fix carries
    // the current time.
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(l);
    // Runs the queued location callback before the caller counts points.
    AppHost.idle();
  }

  private int points() throws Exception {
    // peekPoints leaves points in place, unlike getPoints, so repeated counts return the same
    // result.
    return new JSONArray(page.peekPoints()).length();
  }

  private ScheduledAlarm fireNextAlarm() {
    // peek leaves the alarm scheduled; fireAlarm then sends its PendingIntent, and idle lets the
    // receiver run.
    ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    assertNotNull("no alarm", alarm);
    shadowOf(alarms).fireAlarm(alarm);
    AppHost.idle();
    return alarm;
  }

  private void leaveForeground() {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
        app.getPackageName(), Process.myPid(), null);
    // A cached process makes the app look out of sight to code that checks running-process
    // importance.
    info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
  }

  private SharedPreferences startPrefs() {
    // Preferences where scheduleStart keeps startAt and raceId and cancelStart removes them.
    return app.getSharedPreferences("enduro_start", Context.MODE_PRIVATE);
  }

  @Test
  public void recordsGpsTrackFromThePage() throws Exception {
    page.startTracking("race-A");
    assertEquals("START", runStartedService().getAction());
    // A recording runs as a foreground service, so a notification must have been posted.
    assertNotNull(shadowOf(services.get(0).get()).getLastForegroundNotification());
    assertTrue(page.isTracking());

    fix(LocationManager.GPS_PROVIDER, 5f);
    JSONObject p = new JSONArray(page.peekPoints()).getJSONObject(0);
    for (String key : new String[] {"lat", "lng", "alt", "speed", "heading", "accuracy", "time"}) {
      assertTrue(key, p.has(key));
    }
    assertEquals(55.75, p.getDouble("lat"), 1e-9);
    // getPoints hands over the buffered points and empties the buffer, so the next peek returns
    // "[]".
    assertEquals(1, new JSONArray(page.getPoints()).length());
    assertEquals("[]", page.peekPoints());

    page.stopTracking();
    assertEquals("STOP", runStartedService().getAction());
    assertTrue(shadowOf(services.get(0).get()).isStoppedBySelf());
    // After STOP the persisted recording flag is cleared, so a reboot would not resume it.
    assertFalse(GpsTrackingService.isRecordingPersisted(app));
    services.get(0).destroy();
    assertFalse(page.isTracking());
  }

  @Test
  public void networkFixesOnlyWhileGpsIsSilentAndAccurate() throws Exception {
    page.startTracking("race-A");
    runStartedService();
    fix(LocationManager.GPS_PROVIDER, 5f);
    // A network fix 6 s after a GPS fix is dropped while GPS is still reporting.
    fix(LocationManager.NETWORK_PROVIDER, 20f);
    assertEquals(1, points());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    // 22 s after the last GPS fix, a network fix at 81 m accuracy is still refused, while the one
    // at 80 m below becomes the second point.
    fix(LocationManager.NETWORK_PROVIDER, 81f);
    assertEquals(1, points());
    fix(LocationManager.NETWORK_PROVIDER, 80f);
    assertEquals(2, points());
  }

  @Test
  public void anotherRaceOrNewTrackClearsPointsSameRaceKeeps() throws Exception {
    page.startTracking("race-A");
    runStartedService();
    fix(LocationManager.GPS_PROVIDER, 5f);
    // Starting again for the same race keeps the point; a different race starts from zero.
    page.startTracking("race-A");
    runStartedService();
    assertEquals(1, points());
    page.startTracking("race-B");
    runStartedService();
    assertEquals(0, points());
    fix(LocationManager.GPS_PROVIDER, 5f);
    // startNewTrack clears the points even for the current race.
    page.startNewTrack("race-B");
    assertEquals("START_NEW", runStartedService().getAction());
    assertEquals(0, points());
  }

  @Test
  public void withoutLocationPermissionOnlyAToast() {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    page.startTracking("race-A");
    AppHost.idle();
    // With fine and coarse location denied, no service start is queued and only the toast is
    // shown.
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals("Нет доступа к геопозиции — запись трека не начата", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void timedStartAlarmStartsRecordingForItsRace() {
    long at = System.currentTimeMillis() + 60_000;
    page.scheduleStart(at, "race-B");
    assertEquals(at, startPrefs().getLong("startAt", 0));
    assertEquals("race-B", startPrefs().getString("raceId", null));
    // A future start arms an alarm and does not start the service yet.
    assertNull(shadowOf(app).getNextStartedService());

    ScheduledAlarm alarm = fireNextAlarm();
    // Request code 7001 marks the timed-start alarm; 7002 below marks the resume alarm after boot.
    assertEquals(7001, shadowOf(alarm.operation).getRequestCode());
    assertEquals(at, alarm.getTriggerAtMs());
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
    Intent started = runStartedService();
    assertEquals("ALARM_START", started.getAction());
    assertEquals("race-B", started.getStringExtra("raceId"));
    assertTrue(page.isTracking());
  }

  @Test
  public void timedStartBranches() {
    // Without exact-alarm access the start is still scheduled, but with a non-exact window.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(page.canScheduleExactAlarms());
    page.scheduleStart(System.currentTimeMillis() + 60_000, "race-B");
    ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    assertTrue(alarm.getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);

    page.cancelStart();
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    assertFalse(startPrefs().contains("startAt"));
    assertFalse(startPrefs().contains("raceId"));

    // A time already past starts recording at once with a plain START and arms no alarm.
    page.scheduleStart(System.currentTimeMillis() - 1000, "race-C");
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    Intent now = shadowOf(app).getNextStartedService();
    assertEquals("START", now.getAction());
    assertEquals("race-C", now.getStringExtra("raceId"));

    page.requestExactAlarmPermission();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
    assertEquals("package:com.pelsaza.timing", settings.getDataString());
  }

  @Test
  public void rebootResumesThePersistedRecording() throws Exception {
    page.startTracking("race-A");
    runStartedService();
    fix(LocationManager.GPS_PROVIDER, 5f);
    services.remove(0).destroy();

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    AppHost.idle();
    ScheduledAlarm alarm = fireNextAlarm();
    assertEquals(7002, shadowOf(alarm.operation).getRequestCode());
    // The resume alarm is set to fire in just under 5 s: more than 4000 ms and at most 5000 ms
    // ahead of the clock.
    long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
    assertTrue(ahead > 4000 && ahead <= 5000);
    assertEquals("RESTART", runStartedService().getAction());
    assertTrue(page.isTracking());
    assertEquals(1, points());
  }

  @Test
  public void recoveryBranches() {
    // Swiping the task away while recording re-arms the service.
    page.startTracking("race-A");
    runStartedService();
    // Simulates the user swiping the task away, which must schedule a foreground-service RESTART.
    services.get(0).get().onTaskRemoved(null);
    ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
    assertTrue(shadowOf(restart.operation).isForegroundServiceIntent());
    assertEquals("RESTART", shadowOf(restart.operation).getSavedIntent().getAction());
    services.remove(0).destroy();

    // A future startAt is armed again after an update; a recording 24 h old is not resumed.
    page.scheduleStart(System.currentTimeMillis() + 60_000, "race-B");
    shadowOf(alarms).getNextScheduledAlarm();
    // Moves the recording's start 24 h back, so the update broadcast must not schedule a resume.
    app.getSharedPreferences(GpsTrackingService.PREFS, Context.MODE_PRIVATE).edit()
        .putLong("since", System.currentTimeMillis() - Duration.ofHours(24).toMillis()).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    AppHost.idle();
    ScheduledAlarm start = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(7001, shadowOf(start.operation).getRequestCode());
    // Only the 7001 start alarm was armed; no resume alarm follows it.
    assertNull(shadowOf(alarms).getNextScheduledAlarm());

    // A past startAt is not armed; a resume alarm without a recording starts nothing.
    page.scheduleStart(System.currentTimeMillis() - 1000, null);
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
    AppHost.idle();
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    // A resume alarm delivered with no recording in progress must not start the service.
    new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("mode", "resume"));
    assertNull(shadowOf(app).getNextStartedService());

    // Without background location and out of sight, the timed start starts nothing either.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    leaveForeground();
    // With background location denied and the app out of sight, the alarm fires but no start is
    // queued.
    page.scheduleStart(System.currentTimeMillis() + 60_000, "race-B");
    fireNextAlarm();
    assertNull(shadowOf(app).getNextStartedService());
  }
}
