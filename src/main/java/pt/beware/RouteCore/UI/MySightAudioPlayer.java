/*
 * Singleton audio player that listens to route positioning events. When a stop or point is
 * entered, it queues the first file under the "audios" key of that item's multimedia. All other
 * events are ignored.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;

import com.renleren.common.utils.AudioPlayer;

import java.io.File;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioningListener;

@SuppressWarnings("ConstantConditions")
public class MySightAudioPlayer extends AudioPlayer implements RoutePositioningListener {
    public static final String AUDIO = "audios";
    private static boolean registered = false;

    public static void Listen() {
        if (registered) return;

        registered = true;
    }

    static MySightAudioPlayer instance = null;

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static MySightAudioPlayer get() {
        if (instance == null)
            instance = new MySightAudioPlayer();
        return instance;
    }

    private MySightAudioPlayer() {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onEnteringStop(RoutePoint stop) {
        final File file = stop.getMultimedia().getFirstFile(AUDIO);
        // A stop without an audio file queues nothing.
        if (file != null) queueFile(file);
    }

    @Override
    public void onExitingStop(RoutePoint stop) {
    }

    @Override
    public void onEnteringPoint(Point point) {
        final File file = point.getMultimedia().getFirstFile(AUDIO);
        if (file != null) queueFile(file);
    }

    @Override
    public void onExitingPoint(RoutePoint point) {
    }

    @Override
    public void onSection(RoutePoint stopBefore, RoutePoint stopAfter, double percentage) {
    }

    static class ListenForNewRoutePositions {
    }
}
