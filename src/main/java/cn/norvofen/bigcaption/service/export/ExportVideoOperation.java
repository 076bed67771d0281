/*
 * Defines the export-service binder calls and how their arguments are packed. Proxy runs on the
 * client side: it writes each call's arguments into a Parcel after the interface token and sends
 * it under a numbered transaction. Stub is subclassed by the service: onTransact matches that
 * number, checks the token, reads the arguments back in the same order and calls the abstract
 * method. asInterface picks between the two, returning the Stub itself in the same process and a
 * Proxy around the remote binder otherwise. Each call waits for the reply, and an exception from
 * the service comes back through that reply.
 */
package cn.norvofen.bigcaption.service.export;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the client drives ExportVideoService: it registers its
 * ExportVideoCallback, sets the output, starts or cancels an export. It follows the standard AIDL
 * stub and proxy layout, like ExportVideoCallback.
 */
public interface ExportVideoOperation extends IInterface {
    abstract class Stub extends Binder implements ExportVideoOperation
    {
        /**
         * Proxy.obtain writes this interface token, enforceInterface checks it, and
         * attachInterface registers under it. Both sides must use the same string, or
         * enforceInterface throws SecurityException for each call.
         */
        private static final String DESCRIPTOR = "cn.norvofen.bigcaption.service.export.IExportVideoOperation";
        /**
         * Proxy and onTransact share these transaction numbers. Changing one on a single side
         * makes that call land in another case or fall through to Binder's default handling.
         */
        public static final int TRANSACTION_registerCallback = 1;
        public static final int TRANSACTION_cancel = 2;
        public static final int TRANSACTION_startExport = 3;
        public static final int TRANSACTION_startExportAdvanced = 4;
        public static final int TRANSACTION_setOutput = 5;
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
            // returns it to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in the same process, otherwise wraps it
         * in a Proxy. A null binder gives null.
         */
        public static ExportVideoOperation asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a local object registered under this descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test rejects a local object that is registered under the same
            // descriptor but has another type.
            if (((iin != null) && (iin instanceof ExportVideoOperation))) {
                return ((ExportVideoOperation) iin);
            }
            // A remote binder: every method call on the returned object becomes a transaction.
            return new ExportVideoOperation.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // Binder's interface transaction code; it replies with the descriptor.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // Throws SecurityException before any argument is read if the caller's token
                    // differs. The reads after it must follow the exact write order in
                    // Proxy.registerCallback.
                    data.enforceInterface(DESCRIPTOR);
                    long userId = data.readLong();
                    IBinder callback = data.readStrongBinder();
                    this.registerCallback(userId, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    this.cancel();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startExport: {
                    data.enforceInterface(DESCRIPTOR);
                    int imageWidth = data.readInt();
                    int imageHeight = data.readInt();
                    int rate = data.readInt();
                    String desVideoPath = data.readString();
                    String desVideoName = data.readString();
                    String desVideoLabel = data.readString();
                    // Reads the presence flag that Proxy.writeLogo puts first. 0 means no logo and
                    // nothing else was written for it; any other value means a full LogoValues
                    // follows.
                    LogoValues logoValues = data.readInt() != 0 ? LogoValues.CREATOR.createFromParcel(data) : null;
                    long clipId = data.readLong();
                    // Runs on the binder thread that delivered the transaction. writeNoException
                    // is reached only after this returns, so the client stays blocked until then.
                    this.startExport(imageWidth, imageHeight, rate, desVideoPath, desVideoName, desVideoLabel, logoValues, clipId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startExportAdvanced: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same order as Proxy.startExportAdvanced: seven ints, three strings, the logo
                    // flag and logo, then clipId.
                    int imageWidth = data.readInt();
                    int imageHeight = data.readInt();
                    int rate = data.readInt();
                    int videoOrderId = data.readInt();
                    int imageSourceCount = data.readInt();
                    int imageTranslationCount = data.readInt();
                    int stillDurationSec = data.readInt();
                    String desVideoPath = data.readString();
                    String desVideoName = data.readString();
                    String subtitle = data.readString();
                    LogoValues logoValues = data.readInt() != 0 ? LogoValues.CREATOR.createFromParcel(data) : null;
                    long clipId = data.readLong();
                    this.startExportAdvanced(imageWidth, imageHeight, rate, videoOrderId, imageSourceCount,
                            imageTranslationCount, stillDurationSec, desVideoPath, desVideoName, subtitle, logoValues, clipId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOutput: {
                    data.enforceInterface(DESCRIPTOR);
                    String desVideoPath = data.readString();
                    // Same flag scheme as the logo: the Uri is read only after a non-zero int, so
                    // a null desVideoUri arrives as null.
                    Uri desVideoUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    String cachePath = data.readString();
                    this.setOutput(desVideoPath, desVideoUri, cachePath);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed go to Binder's default handling, which covers Binder's own system
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ExportVideoOperation
        {
            /**
             * The service's binder. It is fixed at construction and used for every transaction.
             */
            private IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends one call and waits for the reply; a remote exception is rethrown here. Parcels
             * are recycled in finally so they return to the pool even when transact throws.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes the transaction synchronous: this thread waits until the
                    // service's onTransact has returned.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side recorded in the reply; on
                    // success it only consumes the no-exception marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    // The request Parcel is recycled here too, so callers must not touch their
                    // Parcel after passing it to call.
                    data.recycle();
                }
            }

            /**
             * Every outgoing Parcel starts with the interface token, which enforceInterface on the
             * Stub side checks first.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallback(long userId, IBinder iBinder) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(userId);
                data.writeStrongBinder(iBinder);
                call(Stub.TRANSACTION_registerCallback, data);
            }

            @Override
            public void cancel() throws RemoteException {
                // cancel carries nothing but the token.
                call(Stub.TRANSACTION_cancel, obtain());
            }

            @Override
            public void startExport(int imageWidth, int imageHeight, int rate, String desVideoPath, String desVideoName,
                                    String desVideoLabel, LogoValues logoValues, long clipId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(imageWidth);
                data.writeInt(imageHeight);
                data.writeInt(rate);
                data.writeString(desVideoPath);
                data.writeString(desVideoName);
                data.writeString(desVideoLabel);
                // Writes the flag and, for a non-null logo, its fields. It must stay where Stub
                // reads it, between desVideoLabel and clipId.
                writeLogo(data, logoValues);
                data.writeLong(clipId);
                call(Stub.TRANSACTION_startExport, data);
            }

            @Override
            public void startExportAdvanced(int imageWidth, int imageHeight, int rate, int videoOrderId,
                                            int imageSourceCount, int imageTranslationCount,
                                            int stillDurationSec, String desVideoPath, String desVideoName,
                                            String subtitle, LogoValues logoValues, long clipId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(imageWidth);
                data.writeInt(imageHeight);
                data.writeInt(rate);
                data.writeInt(videoOrderId);
                data.writeInt(imageSourceCount);
                data.writeInt(imageTranslationCount);
                data.writeInt(stillDurationSec);
                data.writeString(desVideoPath);
                data.writeString(desVideoName);
                data.writeString(subtitle);
                writeLogo(data, logoValues);
                data.writeLong(clipId);
                call(Stub.TRANSACTION_startExportAdvanced, data);
            }

            @Override
            public void setOutput(String desVideoPath, Uri desVideoUri, String cachePath) throws RemoteException {
                Parcel data = obtain();
                data.writeString(desVideoPath);
                // Writes 1 followed by the Uri's parcel form, or a lone 0 for null, matching the
                // flag check in onTransact.
                if (desVideoUri != null) {
                    data.writeInt(1);
                    desVideoUri.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeString(cachePath);
                call(Stub.TRANSACTION_setOutput, data);
            }

            /**
             * Shared by both start calls, so the logo is packed one way. LogoValues.writeToParcel
             * writes its fields in the order its Parcel constructor reads them.
             */
            private static void writeLogo(Parcel data, LogoValues logoValues) {
                if (logoValues != null) {
                    data.writeInt(1);
                    logoValues.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }

    /**
     * The service keeps only the latest callback; a null binder drops it.
     */
    void registerCallback(long userId, IBinder iBinder) throws RemoteException;

    /**
     * Stops the running export and deletes its partial outputs.
     */
    void cancel() throws RemoteException;

    /**
     * Exports desVideoPath to desVideoName with the ASS subtitles at desVideoLabel (or none when
     * null) burnt in. clipId is the VIDEO_WORKS local id whose project supplies the music tracks.
     */
    void startExport(int imageWidth, int imageHeight, int rate, String desVideoPath, String desVideoName,
                     String desVideoLabel, LogoValues logoValues, long clipId) throws RemoteException;

    /**
     * Exports desVideoPath to desVideoName with the caption images of order videoOrderId laid
     * over it; subtitle is the order's caption result JSON and stillDurationSec the video length.
     */
    void startExportAdvanced(int imageWidth, int imageHeight, int rate, int videoOrderId,
                             int imageSourceCount, int imageTranslationCount,
                             int stillDurationSec, String desVideoPath, String desVideoName,
                             String subtitle, LogoValues logoValues, long clipId) throws RemoteException;

    /**
     * desVideoPath is the nominal output path, desVideoUri its MediaStore entry (R and later) and
     * cachePath the file ffmpeg actually writes.
     */
    void setOutput(String desVideoPath, Uri desVideoUri, String cachePath) throws RemoteException;
}
