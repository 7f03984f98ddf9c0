/*
 * Declares what an attached component can do with its host Activity: read it, and add or remove
 * listeners of types m_2.e_2 and m_2.a_2; StateListener receives the save and restore Bundles.
 */
package app.activity;

import android.app.Activity;
import android.os.Bundle;

import c9.m_2;

public interface ActivityBinding {

    void addRequestPermissionsResultListener(
            m_2.e_2 listener);

    void addActivityResultListener(m_2.a_2 listener);

    void removeActivityResultListener(m_2.a_2 listener);

    void removeRequestPermissionsResultListener(
            m_2.e_2 listener);

    Activity getActivity();

    interface StateListener {
        void onSaveInstanceState(Bundle bundle);

        void onRestoreInstanceState(Bundle bundle);
    }
}
