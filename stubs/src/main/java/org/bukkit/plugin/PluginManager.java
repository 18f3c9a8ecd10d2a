// Stand-in for Bukkit's PluginManager: registers @EventHandler methods and calls them with events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

	private record Handler(Listener listener, Method method, EventHandler info) {
	}

	private final List<Handler> handlers = new ArrayList<>();

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler info = method.getAnnotation(EventHandler.class);
			if (info != null && method.getParameterCount() == 1) {
				handlers.add(new Handler(listener, method, info));
			}
		}
		handlers.sort(Comparator.comparing((Handler handler) -> handler.info().priority()));
	}

	// An event reaches every handler whose parameter type it is an instance of, from LOWEST to MONITOR.
	public void callEvent(Event event) {
		for (Handler handler : handlers) {
			if (handler.method().getParameterTypes()[0].isInstance(event) && !(handler.info().ignoreCancelled() && event.isCancelled())) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (ReflectiveOperationException e) {
					// A failing handler stops the event; Bukkit logs the error and continues.
					throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method().getName(), e);
				}
			}
		}
	}
}
