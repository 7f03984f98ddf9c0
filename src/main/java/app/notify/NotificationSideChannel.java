/*
 * Declares a binder interface for posting and cancelling notifications in another process, and a
 * Stub whose asInterface hands back either a local object or a Proxy. Each Proxy call packs the
 * interface token and its arguments into a Parcel and sends it as a one-way transaction, so the
 * caller does not wait for a reply and receives none.
 */
package app.notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * 通知副通道
 */
public interface NotificationSideChannel extends IInterface {
    /**
     * Written first in every Proxy call and used by asInterface to look up a local object; it is
     * built by turning each '$' of the literal into '.'.
     */
    String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$','.');

    public abstract void cancel(String packageName, int id, String tag) throws RemoteException;

    public abstract void cancelAll(String packageName) throws RemoteException;

    public abstract void notify(String packageName, int id, String tag, Notification notification) throws RemoteException;

    public static abstract class Stub extends Binder implements NotificationSideChannel {

        /**
         * Returns null for a null binder. If queryLocalInterface finds an object of this type in
         * this process, calls go to it directly; otherwise each call is marshalled through a new
         * Proxy.
         */
        public static NotificationSideChannel asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }

    		IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if(iface != null && iface instanceof NotificationSideChannel) {
                return (NotificationSideChannel)iface;
            } else {
            	return new Stub.Proxy(binder);
            }
        }

        private static class Proxy implements NotificationSideChannel {
        	private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void cancel(String packageName, int id, String tag) throws RemoteException {
                Parcel pData = Parcel.obtain();
                try {
                	pData.writeInterfaceToken(DESCRIPTOR);
                	pData.writeString(packageName);
                	pData.writeInt(id);
                	pData.writeString(tag);
                	// Code 2 marks cancel. Flag 1 makes the call one-way, so no reply Parcel is
                	// passed and transact returns without waiting for the other side.
                	remote.transact(2, pData, null, 1); // one-way transaction
                } finally {
                	pData.recycle();
                }
            }

            @Override
            public void cancelAll(String packageName) throws RemoteException {
            	Parcel pData = Parcel.obtain();
                try {
                	pData.writeInterfaceToken(DESCRIPTOR);
                	pData.writeString(packageName);
                	// Code 3 marks cancelAll. It is sent one-way like the other calls.
                	remote.transact(3, pData, null, 1); // one-way transaction
                } finally {
                	pData.recycle();
                }
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException {
            	Parcel pData = Parcel.obtain();
                try {
                	pData.writeInterfaceToken(DESCRIPTOR);
                	pData.writeString(packageName);
                	pData.writeInt(id);
                	pData.writeString(tag);
                	// The notification goes last, preceded by the presence marker that
                	// writeParcelable writes.
                	ParcelUtil.writeParcelable(pData, notification, 0);
                	// Code 1 marks notify.
                	remote.transact(1, pData, null, 1); // one-way transaction
                } finally {
                	pData.recycle();
                }
            }
        }
    }

    public static class ParcelUtil {
        /**
         * Writes 1 and then the object's own fields, or only 0 for null, so a reader can tell an
         * absent notification from a present one before reading further.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel pData, T entry, int flag) {
            if (entry != null) {
            	pData.writeInt(1);
            	entry.writeToParcel(pData, flag);
            } else {
            	pData.writeInt(0);
            }
        }
    }
}
