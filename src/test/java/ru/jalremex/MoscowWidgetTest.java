/*
 * Tests the Moscow widget provider and its ShowCurInfo details screen by acting as the widget
 * host. The shadow AppWidgetManager creates the widget, and the provider queues a job with id
 * 12345. runQueuedJob cancels that job, runs MWProvider.UpdateService.onHandleWork itself with the
 * same work, and reads the temperature view from the widget's latest views. Before each add or
 * update, the test writes records for station 16578 and its neighbours into the stub server's
 * data. The alarm, tap and disable paths are checked through the shadow AlarmManager and the queue
 * of started activities.
 */
package ru.jalremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 12 and 13: the Moscow widget (MWProvider) and its details screen (ShowCurInfo), against the
 * stub server.
 */
@RunWith( RobolectricTestRunner.class )
public class MoscowWidgetTest
{
	private Context ctx;
	private AppWidgetManager widgets;
	private JobScheduler jobs;
	private AlarmManager alarms;
	/**
	 * Set by addWidget, and read by runQueuedJob when it fetches the widget's views, so each test
	 * adds the widget before running any job.
	 */
	private int widgetId;

	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		// JobIntentService keeps its enqueuers, bound to the first test's JobScheduler, in a static map
		( (Map<?, ?>) TestEnv.getStatic( JobIntentService.class, "sClassWorkEnqueuer" ) ).clear();
		ctx = TestEnv.app();
		widgets = AppWidgetManager.getInstance( ctx );
		jobs = (JobScheduler) ctx.getSystemService( Context.JOB_SCHEDULER_SERVICE );
		alarms = (AlarmManager) ctx.getSystemService( Context.ALARM_SERVICE );
	}

	@After
	public void tearDown() { TestEnv.tearDown(); }

	/** A type-10 record line of now minus the minutes; an empty icon or clouds field is missing. */
	private static String record( int minutesAgo, String temp, String icon, String clouds )
	{
		// For example, record( 10, "5.25", "4", "" ) is ten minutes old, with temperature 5.25,
		// icon 4 and no clouds field. The tests treat a record 200 minutes old as stale.
		return TestEnv.utc( -minutesAgo, "yyyy-MM-dd;HH:mm" ) + ";745;" + temp + ";180;80;" + icon + ";3;1;10;0;5;0;" + clouds + ";50";
	}

	/** Adds the widget, as the host does, and runs the update job it queued. */
	private TextView addWidget()
	{
		// Creating the widget makes the provider run its update, which queues the job that
		// runQueuedJob then looks for.
		widgetId = shadowOf( widgets ).createWidget( MWProvider.class, R.layout.moscow_widget );
		return runQueuedJob( new Intent( ctx, MWProvider.UpdateService.class ) );
	}

	/** Runs the queued update job in the host's place with the work the provider enqueued; returns the widget's temperature view. */
	private TextView runQueuedJob( Intent work )
	{
		assertNotNull( "update job queued", jobs.getPendingJob( 12345 ) );
		// The job is cancelled before it runs, so a later assertNotNull only passes if something
		// queues a new job.
		jobs.cancel( 12345 );
		Robolectric.setupService( MWProvider.UpdateService.class ).onHandleWork( work );
		// The view is fetched again after each run because each update gives the widget new views.
		return shadowOf( widgets ).getViewFor( widgetId ).findViewById( R.id.mw_temp );
	}

	private String icon( TextView temp )
	{
		// Gives the name of the background drawable's resource, such as wi3d_s. The tests match
		// [dn], so either the day or the night variant passes.
		return ctx.getResources().getResourceEntryName( shadowOf( temp.getBackground() ).getCreatedFromResId() );
	}

	private Intent tap( TextView temp )
	{
		temp.performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		// Returns null when the tap started no activity. Idling the main looper first lets the
		// click's pending intent be delivered.
		return shadowOf( (Application) ctx ).getNextStartedActivity();
	}

	@Test
	public void widgetShowsMoscowWeatherAndUpdatesOnItsAlarm() throws Exception
	{
		TestEnv.write( "16578/10.txt", record( 10, "5.25", "4", "" ) );
		TextView temp = addWidget();
		// The widget rounds 5.25 to one decimal and uses a decimal point, unlike the details
		// screen.
		assertEquals( "5.3\u00b0C", temp.getText().toString() );
		assertTrue( icon( temp ), icon( temp ).matches( "wi1[dn]_s" ) );

		List<ScheduledAlarm> scheduled = shadowOf( alarms ).getScheduledAlarms();
		// There is exactly one repeating alarm, every 60000 ms. Its saved intent, with action
		// do_update, is reused below as the job's work.
		assertEquals( 1, scheduled.size() );
		assertEquals( 60000, scheduled.get( 0 ).getIntervalMs() );
		Intent alarmIntent = shadowOf( scheduled.get( 0 ).operation ).getSavedIntent();
		assertEquals( "do_update", alarmIntent.getAction() );

		TestEnv.write( "16578/10.txt", record( 5, "-2", "20", "" ) );
		// Firing the alarm delivers do_update to the provider, which queues the job again; idling
		// lets that happen before runQueuedJob asserts it.
		shadowOf( alarms ).fireAlarm( scheduled.get( 0 ) );
		shadowOf( Looper.getMainLooper() ).idle();
		temp = runQueuedJob( alarmIntent );
		assertEquals( "-2.0\u00b0C", temp.getText().toString() );
		assertTrue( icon( temp ), icon( temp ).matches( "wi3[dn]_s" ) );

		// The disabled broadcast must cancel the widget's alarm.
		shadowOf( widgets ).getAppWidgetProviderFor( widgetId ).onReceive( ctx, new Intent( AppWidgetManager.ACTION_APPWIDGET_DISABLED ) );
		assertTrue( shadowOf( alarms ).getScheduledAlarms().isEmpty() );
	}

	@Test
	public void tapShowsTheRecordsDetailsAndOpensTheApp() throws Exception
	{
		TestEnv.write( "16578/10.txt", record( 10, "5.25", "4", "" ) );
		Intent shown = tap( addWidget() );
		assertEquals( ShowCurInfo.class.getName(), shown.getComponent().getClassName() );

		Activity details = Robolectric.buildActivity( ShowCurInfo.class, shown ).setup().get();
		String text = ( (TextView) details.findViewById( R.id.sta_info ) ).getText().toString();
		// The details screen formats the same record with decimal commas, so 5.25 shows as 5,3
		// here.
		assertTrue( text, text.contains( "Температура: 5,3\u00b0C" ) && text.contains( "Ветер: 3,0 м/с" ) );

		// The button opens MainActivity and finishes the details screen.
		details.findViewById( R.id.start_app_btn ).performClick();
		assertEquals( MainActivity.class.getName(), shadowOf( details ).getNextStartedActivity().getComponent().getClassName() );
		assertTrue( details.isFinishing() );
	}

	@Test
	public void iconIsBorrowedFromNearbyStationsAndCachedForThreeHours() throws Exception
	{
		// Icon 0 at 16578 makes the widget borrow an icon from nearby stations. Only 1666
		// qualifies: 1659 is stale, 1641 cannot be parsed and 1665 has no icon, so icon 20 gives
		// wi3.
		TestEnv.write( "16578/10.txt", record( 10, "1", "0", "" ) );    // no icon, no clouds
		TestEnv.write( "1659/10.txt", record( 200, "1", "4", "" ) );    // stale
		TestEnv.write( "1641/10.txt", record( 10, "", "4", "" ) );      // no temperature: unparsable
		TestEnv.write( "1665/10.txt", record( 10, "1", "0", "" ) );     // no icon
		TestEnv.write( "1666/10.txt", record( 10, "1", "20", "" ) );    // icon 3
		TextView temp = addWidget();
		assertTrue( icon( temp ), icon( temp ).matches( "wi3[dn]_s" ) );

		Intent update = new Intent( ctx, MWProvider.class ).setAction( "do_update" );
		// 1666 now has only clouds 9, which would give wi16. While the cached icon is under three
		// hours old, wi3 stays.
		TestEnv.write( "1666/10.txt", record( 10, "1", "", "9" ) );     // clouds 9: icon 16
		shadowOf( widgets ).getAppWidgetProviderFor( widgetId ).onReceive( ctx, update );
		temp = runQueuedJob( update );
		assertTrue( "cached", icon( temp ).matches( "wi3[dn]_s" ) );

		// Backdating the cache time by exactly three hours expires it, so the next update takes
		// wi16 from the clouds.
		TestEnv.setStatic( MWProvider.class, "cachedIconTime", System.currentTimeMillis() - 3 * 3600 * 1000L );
		shadowOf( widgets ).getAppWidgetProviderFor( widgetId ).onReceive( ctx, update );
		temp = runQueuedJob( update );
		assertTrue( icon( temp ), icon( temp ).matches( "wi16[dn]_s" ) );

		// With the only source deleted and the cache time at 0, no icon is found anywhere and the
		// no_data drawable is shown.
		Files.delete( TestEnv.data.resolve( "1666/10.txt" ) );
		TestEnv.setStatic( MWProvider.class, "cachedIconTime", 0L );
		shadowOf( widgets ).getAppWidgetProviderFor( widgetId ).onReceive( ctx, update );
		temp = runQueuedJob( update );
		assertEquals( "no_data", icon( temp ) );
	}

	@Test
	public void missingDataRetriesOrClosesTheDetails() throws Exception
	{
		// With the server stopped the update gets no data, so the temperature shows "--" and a tap
		// opens nothing.
		TestEnv.server.stop();
		TextView temp = addWidget();
		assertEquals( "--", temp.getText().toString() );
		assertNull( tap( temp ) );
		// runQueuedJob cancelled the earlier job, so this pending job can only come from the tap.
		assertNotNull( "tap asks for another update", jobs.getPendingJob( 12345 ) );

		// Both a missing data extra and one that cannot be parsed make ShowCurInfo toast no_crimea
		// and finish.
		for ( String data : new String[] { null, "garbage;x" } )
		{
			Intent intent = new Intent( ctx, ShowCurInfo.class ).putExtra( "data", data );
			Activity details = Robolectric.buildActivity( ShowCurInfo.class, intent ).setup().get();
			shadowOf( Looper.getMainLooper() ).idle();
			assertEquals( ctx.getString( R.string.no_crimea ), ShadowToast.getTextOfLatestToast() );
			assertTrue( details.isFinishing() );
			// The toast record is cleared, so the second pass must show its own toast.
			ShadowToast.reset();
		}
	}
}
