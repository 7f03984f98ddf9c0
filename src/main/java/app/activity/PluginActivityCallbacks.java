/*
 * Declares the callbacks a component receives while tied to an Activity: attach and two kinds of
 * detach, plus permission results, activity results, new intents, user-leave hints and saved or
 * restored state Bundles.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.d_2;

public interface PluginActivityCallbacks {

    void onAttachedToActivity(io.flutter.embedding.android.c_2<Activity> pluginBinding, d_2 lifecycle);

    void onDetachedFromActivityForConfigChanges();

    void onDetachedFromActivity();

    boolean onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onUserLeaveHint();

    void onRestoreInstanceState(Bundle bundle);

    void onSaveInstanceState(Bundle bundle);

}
