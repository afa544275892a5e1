/*
 * Defines a Binder IPC contract with two calls: fetching a list of VisibleExtension records and
 * asking for the extensions to be updated. A service-side subclass of Stub supplies the two
 * abstract methods, and onTransact checks each incoming parcel's interface token before
 * dispatching on the transaction code. Clients pass a received IBinder to asInterface, which gives
 * back the local object when the binder lives in the same process, or else a Proxy that packs each
 * call into parcels. The Proxy and onTransact must agree on the descriptor, the codes and the
 * order of values in each parcel.
 */
package com.zaltevel.activenotifications.widgets.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDashClockDataProvider extends IInterface {
    public static abstract class Stub extends Binder implements com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider {
        /**
         * The Proxy writes this string as the interface token, enforceInterface checks it, and
         * queryLocalInterface looks it up, so changing it on only one side makes calls fail the
         * token check.
         */
        private static final String DESCRIPTOR = "com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider";
        /**
         * These codes are the ones onTransact handles and the Proxy transact calls send.
         */
        static final int TRANSACTION_getVisibleExtensionData = 0x1;
        static final int TRANSACTION_updateExtensions = 0x2;
        
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so same-process callers get the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
            return;
        }
        
        public static com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider asInterface(android.os.IBinder obj) {
            com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider provider;
            if (obj != null) {
                android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder from another process returns null from queryLocalInterface and gets
                // wrapped in a Proxy; a same-process object registered under the descriptor is
                // cast and used directly. A null binder yields null.
                if ((iin == null) || (!(iin instanceof com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider))) {
                    provider = new Proxy(obj);
                } else {
                    provider = ((com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider) iin);
                }
            } else {
                provider = null;
            }
            return provider;
        }
        
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            boolean handled;
            switch (code) {
                case TRANSACTION_getVisibleExtensionData:
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<VisibleExtension> result = this.getVisibleExtensionData();
                    // The no-exception header is written before the list because the Proxy calls
                    // readException first and only then reads the list.
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    handled = true;
                    break;
                case TRANSACTION_updateExtensions:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to the reply, because the Proxy sends this call one-way
                    // with a null reply parcel.
                    this.updateExtensions();
                    handled = true;
                    break;
                case IBinder.INTERFACE_TRANSACTION:
                    // report the interface descriptor
                    reply.writeString(DESCRIPTOR);
                    handled = true;
                    break;
                default:
                    // Any unknown code goes to Binder's default handling.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }
        
        private static class Proxy implements com.zaltevel.activenotifications.widgets.api.IDashClockDataProvider {
            private android.os.IBinder mRemote;
            
            Proxy(android.os.IBinder remote)
            {
                this.mRemote = remote;
                return;
            }
            
            @Override
            public android.os.IBinder asBinder()
            {
                return this.mRemote;
            }
            
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            @Override
            public java.util.List<VisibleExtension> getVisibleExtensionData()
                    throws android.os.RemoteException
            {
                java.util.List<VisibleExtension> result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a blocking call that returns once the service has
                    // filled the reply.
                    this.mRemote.transact(Stub.TRANSACTION_getVisibleExtensionData, data, reply, 0);
                    // If the service reported an exception, it is rethrown here before any list
                    // data is read.
                    reply.readException();
                    result = reply.createTypedArrayList(VisibleExtension.CREATOR);
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
                reply.recycle();
                data.recycle();
                return result;
            }
            
            @Override
            public void updateExtensions()
                    throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // one-way call, no reply parcel
                    this.mRemote.transact(Stub.TRANSACTION_updateExtensions, data, null, IBinder.FLAG_ONEWAY);
                } catch (Throwable t) {
                    data.recycle();
                    throw t;
                }
                data.recycle();
                return;
            }
        }
    }
    
    public abstract java.util.List<VisibleExtension> getVisibleExtensionData() throws android.os.RemoteException;

    public abstract void updateExtensions() throws android.os.RemoteException;
}
