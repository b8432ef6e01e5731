/*
 * Holds one site's connection settings in private fields, set all at once by the constructors and
 * read through getters. The short constructor forwards to the full one, and the copy constructor
 * reads every getter of another Site in the full constructor's parameter order. values() gathers
 * all fields into one array that both equals and hashCode use, so equal sites always hash alike.
 * writeToParcel writes the fields one by one, and CREATOR reads them back in the same sequence
 * straight into the full constructor, so the constructor, values(), writeToParcel and
 * createFromParcel all share one field order.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A saved site: its connection settings, as in the columns of the sites table, passed between
 * components as a Parcelable and compared by value; the credential and directory fields stay
 * mutable so the credentials dialog and the browsers can fill them in.
 */
public final class Site implements Parcelable {

  /**
   * Stored by ordinal in the column that once held a boolean "require a secure data channel", so
   * 0 keeps meaning "not required" and 1 "required".
   */
  public enum TransferSecurity {
    /**
     * Declaration order fixes the ordinals: PREFER_SECURE is 0 and REQUIRE_SECURE is 1.
     * writeToParcel writes the ordinal and createFromParcel indexes values() with it, so
     * reordering these constants, or inserting one before them, changes what existing stored
     * values and parcels mean.
     */
    PREFER_SECURE,
    REQUIRE_SECURE
  }

  private String name;
  private Protocol protocol;
  private String host;
  private int port;
  private String user;
  private String password;
  private String account;
  private boolean alwaysPromptForCredentials;
  private String localDirectory;
  private String remoteDirectory;
  private boolean passiveMode;
  /**
   * writeToParcel calls ordinal() on this field, so a Site constructed with a null
   * transferSecurity throws NullPointerException when it is parceled.
   */
  private TransferSecurity transferSecurity;
  private boolean forceShowHiddenFiles;
  private boolean forceLIST;
  private String timeZone;
  private String characterEncoding;
  private String notes;
  private boolean compression;
  private String privateKey;
  private String domain;
  private boolean transferFilesInTheBackground;
  private boolean preserveFileModificationTime;
  private boolean synchronizedBrowsing;
  private boolean authFirst;
  private int proxyType;
  private String proxyHost;
  private int proxyPort;
  private String proxyUser;
  private String proxyPassword;

  /**
   * The site editor's form, which has no "transfer files in the background" field; that flag is
   * off.
   */
  public Site(String name, Protocol protocol, String host, int port, String user, String password,
      String account, boolean alwaysPromptForCredentials, String localDirectory,
      String remoteDirectory, boolean passiveMode, TransferSecurity transferSecurity,
      boolean forceShowHiddenFiles, boolean forceLIST, String timeZone, String characterEncoding,
      String notes, boolean compression, String privateKey, String domain,
      boolean preserveFileModificationTime, boolean synchronizedBrowsing, boolean authFirst,
      int proxyType, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
    // The literal false is the 21st argument, between domain and preserveFileModificationTime,
    // matching transferFilesInTheBackground in the full constructor. Moving it shifts every later
    // boolean into the wrong field.
    this(name, protocol, host, port, user, password, account, alwaysPromptForCredentials,
        localDirectory, remoteDirectory, passiveMode, transferSecurity, forceShowHiddenFiles,
        forceLIST, timeZone, characterEncoding, notes, compression, privateKey, domain, false,
        preserveFileModificationTime, synchronizedBrowsing, authFirst, proxyType, proxyHost,
        proxyPort, proxyUser, proxyPassword);
  }

  /**
   * Every column of the sites table, in the table's order.
   */
  public Site(
      String name,
      Protocol protocol,
      String host,
      int port,
      String user,
      String password,
      String account,
      boolean alwaysPromptForCredentials,
      String localDirectory,
      String remoteDirectory,
      boolean passiveMode,
      TransferSecurity transferSecurity,
      boolean forceShowHiddenFiles,
      boolean forceLIST,
      String timeZone,
      String characterEncoding,
      String notes,
      boolean compression,
      String privateKey,
      String domain,
      boolean transferFilesInTheBackground,
      boolean preserveFileModificationTime,
      boolean synchronizedBrowsing,
      boolean authFirst,
      int proxyType,
      String proxyHost,
      int proxyPort,
      String proxyUser,
      String proxyPassword) {

    // Values are stored exactly as passed, with no null checks, defaults or range checks. A null
    // string stays null, and Parcel's writeString and readString carry it through as null.
    this.name = name;
    this.protocol = protocol;
    this.host = host;
    this.port = port;

    this.user = user;
    this.password = password;
    this.account = account;
    this.alwaysPromptForCredentials = alwaysPromptForCredentials;

    this.localDirectory = localDirectory;
    this.remoteDirectory = remoteDirectory;
    this.passiveMode = passiveMode;
    this.transferSecurity = transferSecurity;
    this.forceShowHiddenFiles = forceShowHiddenFiles;
    this.forceLIST = forceLIST;

    this.timeZone = timeZone;
    this.characterEncoding = characterEncoding;
    this.notes = notes;

    this.compression = compression;
    
    this.privateKey = privateKey;

    this.domain = domain;
    this.transferFilesInTheBackground = transferFilesInTheBackground;
    this.preserveFileModificationTime = preserveFileModificationTime;
    this.synchronizedBrowsing = synchronizedBrowsing;
    this.authFirst = authFirst;
    this.proxyType = proxyType;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    }

  /**
   * Copies every setting of the site, in the same order as the main constructor's parameters.
   */
  public Site(Site site) {
    // Strings and the Protocol are passed as references, so both sites share those objects, while
    // every field of the copy is its own slot and a later setter on one site leaves the other
    // unchanged. A null argument throws NullPointerException at the first getter.
    this(
        site.getName(),
        site.getProtocol(),
        site.getHost(),
        site.getPort(),
        site.getUser(),
        site.getPassword(),
        site.getAccount(),
        site.getAlwaysPromptForCredentials(),
        site.getLocalDirectory(),
        site.getRemoteDirectory(),
        site.getPassiveMode(),
        site.getTransferSecurity(),
        site.getForceShowHiddenFiles(),
        site.getForceLIST(),
        site.getTimeZone(),
        site.getCharacterEncoding(),
        site.getNotes(),
        site.getCompression(),
        site.getPrivateKey(),
        site.getDomain(),
        site.getTransferFilesInTheBackground(),
        site.getPreserveFileModificationTime(),
        site.getSynchronizedBrowsing(),
        site.getAuthFirst(),
        site.getProxyType(),
        site.getProxyHost(),
        site.getProxyPort(),
        site.getProxyUser(),
        site.getProxyPassword());
    }

  public boolean getAlwaysPromptForCredentials() {
    return alwaysPromptForCredentials;
    }

  public boolean getAuthFirst() {
    return authFirst;
    }

  public String getNotes() {
    return notes;
    }

  public boolean getPreserveFileModificationTime() {
    return preserveFileModificationTime;
    }

  public int getProxyType() {
    return proxyType;
    }

  public String getProxyHost() {
    return proxyHost;
    }

  public int getProxyPort() {
    return proxyPort;
    }

  public String getProxyUser() {
    return proxyUser;
    }

  public String getProxyPassword() {
    return proxyPassword;
    }

  /**
   * Sites are listed by name, in natural order.
   */
  public String getSortKey() {
    return name;
    }

  public boolean getSynchronizedBrowsing() {
    return synchronizedBrowsing;
    }

  public boolean getTransferFilesInTheBackground() {
    return transferFilesInTheBackground;
    }

  public TransferSecurity getTransferSecurity() {
    return transferSecurity;
    }

  /**
   * The name is part of values(), so renaming changes equals and hashCode. The same holds for
   * every setter here: a Site used as a key in a hash-based collection should be taken out before
   * it is changed and put back afterwards.
   */
  public void setName(String value) {
    name = value;
    }

  public void setCharacterEncoding(String value) {
    characterEncoding = value;
    }

  public void setProxyPort(int value) {
    proxyPort = value;
    }

  public void setSynchronizedBrowsing(boolean value) {
    synchronizedBrowsing = value;
    }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false. Because the class is final, no
    // subclass can break symmetry.
    if (!(o instanceof Site)) {
      return false;
    }
    Site other = (Site) o;
    // Arrays.equals compares element by element with equals, so boxed ints and booleans compare by
    // value and the Protocol by its own equals. For example, two sites that differ only in
    // proxyPort, 8080 against 3128, are unequal.
    return Arrays.equals(values(), other.values());
    }

  @Override
  public int hashCode() {
    // Uses the same array as equals, which keeps equal sites on equal hash codes. Each call builds
    // a fresh array, so hashing and comparing allocate every time.
    return Arrays.hashCode(values());
    }

  /**
   * All fields, for equals and hashCode.
   */
  private Object[] values() {
    // A field added to the class must be added here too, or equals and hashCode will ignore it.
    // The ints and booleans are autoboxed into the array.
    return new Object[] {name, protocol, host, port, user, password, account,
        alwaysPromptForCredentials, localDirectory, remoteDirectory, passiveMode, transferSecurity,
        forceShowHiddenFiles, forceLIST, timeZone, characterEncoding, notes, compression,
        privateKey, domain, transferFilesInTheBackground, preserveFileModificationTime,
        synchronizedBrowsing, authFirst, proxyType, proxyHost, proxyPort, proxyUser,
        proxyPassword};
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
    // Flags 0 means no special write flags. createFromParcel reads the Protocol back with
    // Protocol's own class loader.
    dest.writeParcelable(protocol, 0);
    dest.writeString(host);
    dest.writeInt(port);
    dest.writeString(user);
    dest.writeString(password);
    dest.writeString(account);
    dest.writeInt(alwaysPromptForCredentials ? 1 : 0);
    dest.writeString(localDirectory);
    dest.writeString(remoteDirectory);
    // Booleans are written as ints, 1 for true and 0 for false, and any non-zero int is read back
    // as true.
    dest.writeInt(passiveMode ? 1 : 0);
    // createFromParcel turns this int back into the enum through values(); a value other than 0 or
    // 1 would throw ArrayIndexOutOfBoundsException there.
    dest.writeInt(transferSecurity.ordinal());
    dest.writeInt(forceShowHiddenFiles ? 1 : 0);
    dest.writeInt(forceLIST ? 1 : 0);
    dest.writeString(timeZone);
    dest.writeString(characterEncoding);
    dest.writeString(notes);
    dest.writeInt(compression ? 1 : 0);
    dest.writeString(privateKey);
    dest.writeString(domain);
    dest.writeInt(transferFilesInTheBackground ? 1 : 0);
    dest.writeInt(preserveFileModificationTime ? 1 : 0);
    dest.writeInt(synchronizedBrowsing ? 1 : 0);
    dest.writeInt(authFirst ? 1 : 0);
    // proxyType and proxyPort are written as raw ints, and readInt returns them unchanged.
    dest.writeInt(proxyType);
    dest.writeString(proxyHost);
    dest.writeInt(proxyPort);
    dest.writeString(proxyUser);
    dest.writeString(proxyPassword);
    }

  /**
   * Android finds the creator through this public static final field, which must be named CREATOR,
   * whenever it rebuilds a Site from a Parcel.
   */
  public static final Parcelable.Creator<Site> CREATOR
    = new Parcelable.Creator<Site>() {

    // Arguments are read in the order writeToParcel wrote them, which is also the constructor's
    // parameter order.
    public Site createFromParcel(Parcel in) {
      // Each read consumes the next value in the parcel, so the position of each argument alone
      // decides which field it fills. For example, the int read eighth becomes
      // alwaysPromptForCredentials, and 1 there yields true.
      return new Site(
          in.readString(),
          (Protocol) in.readParcelable(Protocol.class.getClassLoader()),
          in.readString(),
          in.readInt(),
          in.readString(),
          in.readString(),
          in.readString(),
          (in.readInt() != 0),
          in.readString(),
          in.readString(),
          (in.readInt() != 0),
          TransferSecurity.values()[in.readInt()],
          (in.readInt() != 0),
          (in.readInt() != 0),
          in.readString(),
          in.readString(),
          in.readString(),
          (in.readInt() != 0),
          in.readString(),
          in.readString(),
          (in.readInt() != 0),
          (in.readInt() != 0),
          (in.readInt() != 0),
          (in.readInt() != 0),
          in.readInt(),
          in.readString(),
          in.readInt(),
          in.readString(),
          in.readString());
      }

    // Returns an array of the requested size with every element null. Parcel fills it when it
    // reads an array of sites.
    public Site[] newArray(int size) {
      return new Site[size];
      }
    };

  }
