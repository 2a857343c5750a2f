/*
 * Holds a client type and an AndroidClientInfo as a value object, and the nested Builder collects
 * the two fields before build. equals and hashCode both depend on exactly these two fields,
 * null-aware, so equal instances share a hash. toString lists both fields.
 */
package unnamed;

public final class ClientInfo extends AbstractClientInfo {
    public final AndroidClientInfo androidClientInfo;
    public final AbstractClientInfo.ClientType clientType;

    public ClientInfo(AbstractClientInfo.ClientType type,
                       AndroidClientInfo androidClientInfo) {
        this.clientType = type;
        this.androidClientInfo = androidClientInfo;
    }


    @Override
    public AndroidClientInfo getAndroidClientInfo() {
        return androidClientInfo;
    }

    
    @Override
    public AbstractClientInfo.ClientType getClientType() {
        return clientType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AbstractClientInfo) {
            AbstractClientInfo that = (AbstractClientInfo) o;
            // Any AbstractClientInfo subtype can compare equal, because the other side is read
            // through its getters. A null field matches only a null field on the other side.
            return ((clientType == null) ? (that.getClientType() == null) : clientType.equals(that.getClientType()))
                    && ((androidClientInfo == null) ? (that.getAndroidClientInfo() == null) : androidClientInfo.equals(that.getAndroidClientInfo()));
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and XORs in the next field hash, with null counted as 0.
        // Overflow simply wraps in int arithmetic.
        int h = 1;
        h *= 1000003;
        h ^= (clientType == null) ? 0 : clientType.hashCode();
        h *= 1000003;
        h ^= (androidClientInfo == null) ? 0 : androidClientInfo.hashCode();
        return h;
    }
    
    @Override
    public String toString() {
        return "ClientInfo{"
           + "clientType=" + clientType
           + ", androidClientInfo=" + androidClientInfo
           + "}";
    }

    public static final class Builder extends AbstractClientInfo.Builder {
        public AndroidClientInfo androidClientInfo;
        public AbstractClientInfo.ClientType clientType;
        
        @Override
        public AbstractClientInfo.Builder setClientType(AbstractClientInfo.ClientType clientType) {
            this.clientType = clientType;
            return this;
        }
        
        @Override
        public AbstractClientInfo.Builder setAndroidClientInfo(AndroidClientInfo androidClientInfo) {
            this.androidClientInfo = androidClientInfo;
            return this;
        }
        
        @Override
        public AbstractClientInfo build() {
            // No field is checked here, so an unset builder field becomes null in the built
            // ClientInfo.
            return new ClientInfo(
                clientType,
                androidClientInfo);
        }
        
    }
    
}
