/*
 * Declares one nested callback type, through which a caller passes both earbuds' levels in a
 * single list.
 */
package app.channel;

import java.util.List;

/**
 * Callbacks through which the plugin's controller hands its results on towards Dart.
 */
public interface PluginChannel {

    /**
     * Receives the battery levels of the two earbuds; -1 marks a level that could not be read.
     */
    interface LevelCallback {
        void onBatteryLevels(List<Integer> levels);
    }
}
