/*
 * Keeps one process-wide list of listeners and passes two kinds of event to them. addListener
 * skips a listener already in the list (by equals), and each notify method calls every listener in
 * the order they were added. Each call is wrapped in its own catch, so one failing listener does
 * not stop the rest. The list is created lazily, so notifying before anything is registered
 * returns without doing anything.
 */
package app.aurora.sync;

import java.util.ArrayList;

public class ListenerRegistry {
	/**
	 * Null until the first add or remove; both notify methods treat null as no listeners.
	 */
	private static ArrayList<Listener> listeners;

    public interface Listener {
        /** A fetch has landed: every scheduled one, and a retry made without a device location. */
        public void onDataUpdated();
        /** A fetch made by retryFetchAuroraData while the device location is known has landed. */
        public void onLocationUpdated();
    }

	public static void addListener(Listener listener){
		if (listeners == null){
			listeners = new ArrayList<Listener>();
		}
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}

	}

	public static void notifyDataUpdated(){
        try {
            if (listeners == null){
                return;
            }
            for (Listener listener : listeners){
                try {
                    listener.onDataUpdated();
                } catch (Exception ext){ext.printStackTrace();}
            }
        } catch (Exception ext){
            ext.printStackTrace();
        }

	}

	public static void notifyLocationUpdated(){
        try {
            if (listeners == null){
                return;
            }
            for (Listener listener : listeners){
                try {
                    listener.onLocationUpdated();
                } catch (Exception ext){ext.printStackTrace();}
            }
        } catch (Exception ext){
            ext.printStackTrace();
        }
	}

	public static void removeListener(Listener listener){
		if (listeners == null){
			// Creating an empty list here lets remove run safely before any add; later notifies
			// then iterate nothing.
			listeners = new ArrayList<Listener>();
		}
		listeners.remove(listener);
	}
}
