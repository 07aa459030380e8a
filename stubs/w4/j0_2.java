/* Stand-in for the webview plugin's SslErrorType: the kind of an SslError's primary error. */
package w4;

public enum j0_2 {
    DATE_INVALID, EXPIRED, ID_MISMATCH, INVALID, NOT_YET_VALID, UNTRUSTED, UNKNOWN
}
