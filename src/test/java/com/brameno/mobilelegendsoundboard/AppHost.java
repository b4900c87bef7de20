/*
 * Keeps one created instance per service class in a static map, reset whenever Robolectric hands
 * out a new Application, i.e. for each test. serve answers bindService with a service's binder,
 * start and deliver pass intents straight to onStartCommand, and settle loops over the main
 * looper, every IntentService worker looper and Robolectric's list of started services until a
 * pass finds nothing new. Services must be reached through service or serve so that settle sees
 * them; intents registered by serve are taken off the started list but never started.
 */
package com.brameno.mobilelegendsoundboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part under Robolectric, which starts no service and plays no media by itself: creates
 * services, hands them the intents the app started them with, answers bindService with their binders,
 * and gives MediaPlayer the media info of every data source. Test side only.
 */
public final class AppHost
	{
	/**
	 * The Application the static state belongs to; a different one means a new test and a reset.
	 */
	private static Application application;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	// Robolectric lists every bindService intent among the started services too
	private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/**
	 * Start ids keep rising across tests and are never reset.
	 */
	private static int startId;

	private AppHost()
		{
		}

	private static Application app()
		{
		Application current = RuntimeEnvironment.getApplication();
		// Identity comparison: each Robolectric test gets a fresh Application object.
		if (current != application)
			{
			application = current;
			services.clear();
			bindOnly.clear();
			// LocalBroadcastManager keeps one static instance, still holding the receivers of earlier tests
			try
				{
				// Clearing the private mInstance field makes the next getInstance build a fresh
				// manager; if the field cannot be found, IllegalStateException is thrown.
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
				}
			catch (ReflectiveOperationException e)
				{
				throw new IllegalStateException(e);
				}
			}
		return current;
		}

	/** The created instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls)
		{
		app();
		Service service = services.get(cls);
		if (service == null)
			{
			// create() runs onCreate, so an IntentService already has the worker looper that
			// settle drains.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
			}
		return (T) service;
		}

	/** Destroys the created instance of a service; the next use creates a new one. */
	public static void destroy(Class<? extends Service> cls)
		{
		app();
		// onDestroy is called directly, and the removal makes the next service call create a fresh
		// instance.
		Service service = services.remove(cls);
		if (service != null)
			service.onDestroy();
		}

	/**
	 * Answers bindService for this service with its binder: for the given actions (null: the intent
	 * with no action), which then only bind and are not delivered as starts; or every bind when none
	 * is given.
	 */
	public static <T extends Service> T serve(Class<T> cls, String... actions)
		{
		T service = service(cls);
		ComponentName name = new ComponentName(app(), cls);
		// One binder, taken from a plain intent for the class, serves every registered action.
		android.os.IBinder binder = service.onBind(new Intent(app(), cls));
		// With no actions the binder answers any bindService for the component; with actions, only
		// intents with those actions and this component.
		if (actions.length == 0)
			shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
		for (String action : actions)
			{
			Intent intent = new Intent(action).setComponent(name);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
			// FilterComparison compares action, component and the other filter fields but not
			// extras, so any start with that action counts as bind-only.
			bindOnly.add(new Intent.FilterComparison(intent));
			}
		return service;
		}

	/** Every data source plays for durationMs, prepared at once. */
	public static void media(int durationMs)
		{
		// The provider ignores the source, so every path or uri gets the same duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		}

	/** Hands the intent to its service without waiting for an IntentService's worker. */
	public static Service start(Intent intent)
		{
		Service service;
		try
			{
			// Needs an explicit component; the class is loaded by name and must be a Service, or
			// asSubclass throws ClassCastException.
			service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			}
		catch (ClassNotFoundException e)
			{
			throw new IllegalArgumentException(e);
			}
		// Flags 0 and a fresh start id, as for a first delivery.
		service.onStartCommand(intent, 0, ++startId);
		return service;
		}

	/** Hands the intent to its service and settles. */
	public static Service deliver(Intent intent)
		{
		Service service = start(intent);
		settle();
		return service;
		}

	/**
	 * Until nothing is left: runs the main looper, lets each IntentService's worker finish its queue,
	 * and delivers the services the app started meanwhile.
	 */
	public static void settle()
		{
		boolean busy = true;
		while (busy)
			{
			busy = false;
			// The main looper runs first so posted work reaches the services, and again after the
			// workers so their posts, such as toasts and broadcasts, run too.
			shadowOf(Looper.getMainLooper()).idle();
			// Iterates a snapshot of the services created so far.
			for (Service service : services.values().toArray(new Service[0]))
				if (service instanceof IntentService)
					shadowOf(workerLooper((IntentService) service)).idle();
			shadowOf(Looper.getMainLooper()).idle();
			// Takes one started intent per pass, and each taken intent sets busy so the loop runs
			// again.
			Intent next = shadowOf(app()).getNextStartedService();
			if (next != null)
				{
				// Bind-only intents are dropped here rather than started.
				if (!bindOnly.contains(new Intent.FilterComparison(next)))
					start(next);
				busy = true;
				}
			}
		}

	private static Looper workerLooper(IntentService service)
		{
		try
			{
			// IntentService keeps its worker looper in the private mServiceLooper field; reading
			// it is what lets settle run the queued intents.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
			}
		catch (ReflectiveOperationException e)
			{
			throw new IllegalStateException(e);
			}
		}
	}
