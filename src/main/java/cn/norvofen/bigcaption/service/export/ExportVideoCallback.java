/*
 * Defines a two-method callback carried over Android Binder IPC, through which an export reports
 * progress and then a final result to its client. Stub is the receiving side: onTransact checks
 * the interface token, unpacks the arguments in the order Proxy wrote them and calls the local
 * onProgress or onResult. asInterface hands back the local object when the binder lives in the
 * same process and otherwise wraps it in Proxy, which packs the arguments into a Parcel and sends
 * a transaction that waits for a reply. A process-wide default implementation, kept in
 * Proxy.defaultImpl, receives a call whenever a transaction returns false. NoOpCallback ignores
 * both calls.
 */
package cn.norvofen.bigcaption.service.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExportVideoCallback extends IInterface {
    abstract class Stub extends Binder implements ExportVideoCallback
    {
        /**
         * Both sides must use this exact token, because enforceInterface in onTransact rejects a
         * Parcel written with any other token.
         */
        private static final String DESCRIPTOR = "cn.norvofen.bigcaption.service.export.IExportVideoCallback";
        /**
         * These codes are shared by Proxy and onTransact; renumbering only one side would route
         * progress to onResult or to the superclass.
         */
        public static final int TRANSACTION_onProgress = 1;
        public static final int TRANSACTION_onResult = 2;
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it for callers in the same process.
            this.attachInterface(this,DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when a matching local implementation
         * is found, so no Parcel round trip happens, and a new Proxy otherwise.
         */
        public static ExportVideoCallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ExportVideoCallback))) {
                return ((ExportVideoCallback)iin);
            }
            return new ExportVideoCallback.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // Answers with the descriptor string so a peer can ask which interface this binder
                // implements.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onProgress:
                    // Arguments are read in exactly the order Proxy.onProgress writes them: token
                    // first, then one int.
                    data.enforceInterface(DESCRIPTOR);
                    int progress = data.readInt();
                    this.onProgress(progress);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onResult:
                    // Reads result, then output, matching the write order in Proxy.onResult.
                    data.enforceInterface(DESCRIPTOR);
                    int result = data.readInt();
                    String output = data.readString();
                    this.onResult(result,output);
                    reply.writeNoException();
                    return true;
            }
            // Unrecognized codes fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ExportVideoCallback
        {

            private IBinder remote;
            /**
             * Static, so one fallback is shared by every Proxy in the process; setDefaultImpl
             * fills it at most once.
             */
            public static ExportVideoCallback defaultImpl;
            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(progress);
                    // A false status means the remote side did not handle the code; only then, and
                    // only if a default implementation is set, is the call redirected to it.
                    boolean status = this.remote.transact(Stub.TRANSACTION_onProgress,data,reply,0);
                    if ((!status) && (ExportVideoCallback.Stub.getDefaultImpl() != null)) {
                        ExportVideoCallback.Stub.getDefaultImpl().onProgress(progress);
                        return;
                    }
                    // Rethrows on this side any exception that the remote onTransact recorded in
                    // the reply.
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool on every path, including the early return
                    // to the default implementation.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onResult(int result, String output) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result);
                    data.writeString(output);
                    boolean status = this.remote.transact(Stub.TRANSACTION_onResult,data,reply,0);
                    if ((!status) && (ExportVideoCallback.Stub.getDefaultImpl() != null)) {
                        ExportVideoCallback.Stub.getDefaultImpl().onResult(result,output);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        public static ExportVideoCallback getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Returns true only when the first non-null implementation is stored; a null argument
         * leaves the slot empty and returns false, and any call after a successful one throws
         * IllegalStateException.
         */
        public static boolean setDefaultImpl(ExportVideoCallback impl) {
            if (Proxy.defaultImpl == null) {
                if (impl != null) {
                    Proxy.defaultImpl = impl;
                    return true;
                }
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            return false;
        }
    }

    /**
     * Both callback methods do nothing and asBinder returns null, so there is no binder here to
     * hand to another process.
     */
    public static class NoOpCallback implements ExportVideoCallback {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onProgress(int progress) throws RemoteException {

        }

        @Override
        public void onResult(int result, String output) throws RemoteException {

        }
    }

    void onProgress(int progress) throws RemoteException;
    void onResult(int result, String output) throws RemoteException;
}
