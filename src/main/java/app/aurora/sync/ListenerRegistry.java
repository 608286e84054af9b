package app.aurora.sync;

import java.util.ArrayList;

/**
 * Static, unsynchronized registry; the list is created on first use.
 */
public class ListenerRegistry {
	private static ArrayList<Listener> listeners;

    public interface Listener {
        public void onStart2();
        public void onStop2();
    }

	public static void addListener(Listener listener){
		if (listeners == null){
			listeners = new ArrayList<Listener>();
		}
		// contains uses equals, so the same listener added twice is stored once.
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}

	}

	/**
	 * Each callback has its own try, so one throwing listener does not stop the rest. Changing the
	 * list during the loop throws, and that is caught by the outer try.
	 */
	public static void notifyStartAll(){
        try {
            if (listeners == null){
                return;
            }
            for (Listener listener : listeners){
                try {
                    listener.onStart2();
                } catch (Exception ext){ext.printStackTrace();}
            }
        } catch (Exception ext){
            ext.printStackTrace();
        }

	}

	public static void notifyStopAll(){
        try {
            if (listeners == null){
                return;
            }
            for (Listener listener : listeners){
                try {
                    listener.onStop2();
                } catch (Exception ext){ext.printStackTrace();}
            }
        } catch (Exception ext){
            ext.printStackTrace();
        }
	}

	/**
	 * Creates the list if it is missing, so remove never sees null.
	 */
	public static void removeListener(Listener listener){
		if (listeners == null){
			listeners = new ArrayList<Listener>();
		}
		listeners.remove(listener);
	}
}
