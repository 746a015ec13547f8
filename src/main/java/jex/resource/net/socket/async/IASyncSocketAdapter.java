package jex.resource.net.socket.async;

/**
 * An adapter that holds a connection to a peer and hands the messages it reads to its listener.
 */
public interface IASyncSocketAdapter {
}
