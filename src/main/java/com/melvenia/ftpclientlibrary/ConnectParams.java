package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of a site's connection settings that can be passed between components as a Parcelable;
 * the credential fields stay mutable so the credentials dialog can fill them in.
 */
public final class ConnectParams implements Parcelable {

  private String name;
  private Protocol protocol;
  private String host;
  private int port;
  private String user;
  private String password;
  private String account;
  private String localDirectory;
  private String remoteDirectory;
  private boolean passiveMode;
  private boolean requireSecureDataChannel;
  private boolean forceShowHiddenFiles;
  private boolean forceLIST;
  private String timeZone;
  private String characterEncoding;
  private boolean compression;
  private String privateKey;
  private String domain;

  public ConnectParams(
      String name,
      Protocol protocol,
      String host,
      int port,
      String user,
      String password,
      String account,
      String localDirectory,
      String remoteDirectory,
      boolean passiveMode,
      boolean requireSecureDataChannel,
      boolean forceShowHiddenFiles,
      boolean forceLIST,
      String timeZone,
      String characterEncoding,
      boolean compression,
      String privateKey,
      String domain) {

    this.name = name;
    this.protocol = protocol;
    this.host = host;
    this.port = port;

    this.user = user;
    this.password = password;
    this.account = account;

    this.localDirectory = localDirectory;
    this.remoteDirectory = remoteDirectory;
    this.passiveMode = passiveMode;
    this.requireSecureDataChannel = requireSecureDataChannel;
    this.forceShowHiddenFiles = forceShowHiddenFiles;
    this.forceLIST = forceLIST;

    this.timeZone = timeZone;
    this.characterEncoding = characterEncoding;

    this.compression = compression;
    
    this.privateKey = privateKey;

    this.domain = domain;
    }

  /**
   * Copies every setting of the site, in the same order as the main constructor's parameters.
   */
  public ConnectParams(Site site) {
    this(
        site.getName(),
        site.getProtocol(),
        site.getHost(),
        site.getPort(),
        site.getUser(),
        site.getPassword(),
        site.getAccount(),
        site.getLocalDirectory(),
        site.getRemoteDirectory(),
        site.getPassiveMode(),
        site.getRequireSecureDataChannel(),
        site.getForceShowHiddenFiles(),
        site.getForceLIST(),
        site.getTimeZone(),
        site.getCharacterEncoding(),
        site.getCompression(),
        site.getPrivateKey(),
        site.getDomain());
    }

  public String getAccount() {
    return account;
    }

  public String getCharacterEncoding() {
    return characterEncoding;
    }

  public boolean getCompression() {
    return compression;
    }

  /**
   * No file descriptors are written, so there are no special contents to report.
   */
  @Override
  public int describeContents() {
    return 0;
    }

  public String getDomain() {
    return domain;
    }

  public boolean getForceLIST() {
    return forceLIST;
    }

  public boolean getForceShowHiddenFiles() {
    return forceShowHiddenFiles;
    }

  public String getHost() {
    return host;
    }

  public String getLocalDirectory() {
    return localDirectory;
    }

  public String getName() {
    return name;
    }

  public boolean getPassiveMode() {
    return passiveMode;
    }

  public String getPassword() {
    return password;
    }

  public int getPort() {
    return port;
    }

  public String getPrivateKey() {
    return privateKey;
    }

  public Protocol getProtocol() {
    return protocol;
    }

  public boolean getRequireSecureDataChannel() {
    return requireSecureDataChannel;
    }

  public String getRemoteDirectory() {
    return remoteDirectory;
    }

  public String getTimeZone() {
    return timeZone;
    }

  public String getUser() {
    return user;
    }

  /**
   * Only the credential and directory fields have setters; the others are fixed after
   * construction.
   */
  public void setAccount(String value) {
    account = value;
    }

  public void setDomain(String value) {
    domain = value;
    }

  public void setLocalDirectory(String value) {
    localDirectory = value;
    }

  public void setPassword(String value) {
    password = value;
    }

  public void setPrivateKey(String value) {
    privateKey = value;
    }

  public void setRemoteDirectory(String value) {
    remoteDirectory = value;
    }

  public void setUser(String value) {
    user = value;
    }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must match the read order in createFromParcel exactly; adding, removing
    // or reordering a field on only one side shifts every later value.
    dest.writeString(name);
    dest.writeParcelable(protocol, 0);
    dest.writeString(host);
    dest.writeInt(port);
    dest.writeString(user);
    dest.writeString(password);
    dest.writeString(account);
    dest.writeString(localDirectory);
    dest.writeString(remoteDirectory);
    // Booleans are written as ints, 1 for true and 0 for false, and any non-zero int is read back
    // as true.
    dest.writeInt(passiveMode ? 1 : 0);
    dest.writeInt(requireSecureDataChannel ? 1 : 0);
    dest.writeInt(forceShowHiddenFiles ? 1 : 0);
    dest.writeInt(forceLIST ? 1 : 0);
    dest.writeString(timeZone);
    dest.writeString(characterEncoding);
    dest.writeInt(compression ? 1 : 0);
    dest.writeString(privateKey);
    dest.writeString(domain);
    }

  public static final Parcelable.Creator<ConnectParams> CREATOR
    = new Parcelable.Creator<ConnectParams>() {

    // Arguments are read in the order writeToParcel wrote them, which is also the constructor's
    // parameter order.
    public ConnectParams createFromParcel(Parcel in) {
      return new ConnectParams(
          in.readString(),
          in.readParcelable(Protocol.class.getClassLoader()),
          in.readString(),
          in.readInt(),
          in.readString(),
          in.readString(),
          in.readString(),
          in.readString(),
          in.readString(),
          (in.readInt() != 0),
          (in.readInt() != 0),
          (in.readInt() != 0),
          (in.readInt() != 0),
          in.readString(),
          in.readString(),
          (in.readInt() != 0),
          in.readString(),
          in.readString());
      }

    public ConnectParams[] newArray(int size) {
      return new ConnectParams[size];
      }
    };

  }
