/*
 * Process-wide Otto event bus created lazily on the first getInstance call; postEvent lets any
 * thread hand over an event, which is then delivered from the main thread's message queue.
 */
package app.lock.data;

import android.os.Handler;
import android.os.Looper;

public class MainThreadBus extends com.squareup.otto.Bus{

    private static MainThreadBus instance;

    private Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadBus getInstance() {
        if(instance == null){
            instance = new MainThreadBus();
        }
        return instance;
    }

    public void postEvent(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainThreadBus.getInstance().post(event);
            }
        });
    }
}
