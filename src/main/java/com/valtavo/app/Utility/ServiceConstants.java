package com.valtavo.app.Utility;

/**
 * Values of the tunnel's client protocol shared by the channels.
 */
public class ServiceConstants {

    /** Row id of the last connection written by ConnectionInformationHelper. */
    public static String INFORMATION_ID = "";

    /** Handshake request asking the server for its protocol details (JSON). */
    public static final String HANDSHAKE_FETCH_REQUEST = "fetch";
    /** Appended to the fetch request on a reconnect. */
    public static final String PROTOCOL_FINAL_INDEX = "-final";

    /** Socket roles, named from the server's side. */
    public static final String UPLOAD_STRING = "upload";
    /**
     * These strings go to the server as they are, so each must match the server's role name
     * exactly.
     */
    public static final String DOWNLOAD_STRING = "download";
    public static final String RECEIVE_AND_SEND = "receive_and_send";
    public static final String PING = "ping";

    /** First byte of every data frame, both ways. */
    public static final byte MAGIC_SEND = 23;
    /**
     * Both directions use the same value, so a check against either constant accepts the same
     * byte.
     */
    public static final byte MAGIC_RECEIVE = 23;

    /** Socket read timeout in ms. */
    public static final int TIMEOUT = 10000;
}
