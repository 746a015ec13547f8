package jex.util.io;

/**
 * The connection that a request was read from and its reply is sent to.
 */
public interface Reader {
}
