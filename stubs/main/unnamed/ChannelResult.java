/*
 * Stand-in for the UI engine's answer to one method call.
 */
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
