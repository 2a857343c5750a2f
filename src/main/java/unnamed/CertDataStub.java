/*
 * Binder stub for the certificate-data interface named by the descriptor string.
 * dispatchTransaction handles code 1 by writing the data wrapper as a binder and code 2 by writing
 * the integer hash. It returns false for any other code, leaving that transaction unhandled here.
 */
package unnamed;

import android.os.Parcel;

public abstract class CertDataStub
        extends BinderStub
        implements CertData {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final boolean dispatchTransaction(int n, Parcel parcel, Parcel parcel2, int n2) {
        switch (n) {
            case 1: {
                DataWrapper wrapper = this.getDataWrapper();
                // The no-exception header goes before the reply payload.
                parcel2.writeNoException();
                ParcelUtils.writeStrongBinder(parcel2, wrapper);
                break;
            }
            case 2: {
                n = this.getDataHash();
                parcel2.writeNoException();
                parcel2.writeInt(n);
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
