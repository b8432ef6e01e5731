package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One protocol the app knows, as App.initProtocols registers it. A protocol without a client class
 * is not available in this build. Parcelled by its id, so the same registered instance comes back.
 */
public final class Protocol implements Parcelable {
    private final String id;
    private final int nameId;
    private final int shortNameId;
    private final Class<? extends ProtocolClient> clientClass;
    private final int defaultPort;
    private final boolean secure;
    private final boolean needsUser;
    private final boolean usesAccount;
    private final boolean usesPrivateKey;
    private final boolean usesDomain;
    private final String uriScheme;

    public Protocol(String id, int nameId, int shortNameId, Class<? extends ProtocolClient> clientClass,
            int defaultPort, boolean secure, boolean needsUser, boolean usesAccount,
            boolean usesPrivateKey, boolean usesDomain, String uriScheme) {
        this.id = id;
        this.nameId = nameId;
        this.shortNameId = shortNameId;
        this.clientClass = clientClass;
        this.defaultPort = defaultPort;
        this.secure = secure;
        this.needsUser = needsUser;
        this.usesAccount = usesAccount;
        this.usesPrivateKey = usesPrivateKey;
        this.usesDomain = usesDomain;
        this.uriScheme = uriScheme;
    }

    /**
     * The id stored with a site; App looks protocols up by it.
     */
    public String getId() {
        return id;
    }

    public String getScheme() {
        return id;
    }

    /**
     * The scheme of this protocol's URLs ("ftpes" for explicit FTPS).
     */
    public String getUriScheme() {
        return uriScheme;
    }

    public String getName() {
        return AppUtils.getString(nameId);
    }

    public String getShortName() {
        return AppUtils.getString(shortNameId);
    }

    public String getDisplayName() {
        return getName();
    }

    public Class<? extends ProtocolClient> getClientClass() {
        return clientClass;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public boolean isAvailable() {
        return clientClass != null;
    }

    public boolean needsUser() {
        return needsUser;
    }

    /**
     * A protocol that needs a user needs a password too; FTP logs in anonymously without either.
     */
    public boolean usesPassword() {
        return needsUser;
    }

    public boolean usesAccount() {
        return usesAccount;
    }

    public boolean usesPrivateKey() {
        return usesPrivateKey;
    }

    public boolean usesDomain() {
        return usesDomain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Parcelable.Creator<Protocol> CREATOR = new Parcelable.Creator<Protocol>() {
        public Protocol createFromParcel(Parcel in) {
            return App.getInstance().protocolByScheme(in.readString());
        }

        public Protocol[] newArray(int size) {
            return new Protocol[size];
        }
    };
}
