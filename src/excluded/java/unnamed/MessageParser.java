/*
 * Declares parsing a new object and merging into an existing target, both from a MessageInput.
 */
package unnamed;

public interface MessageParser {
    Object parseFrom(MessageInput input, MessageTarget target, NativeAdRequestHolder extensionRegistryLite) throws RemoteApiException, MessageParseException;

    void mergeFrom(MessageInput input, MessageTarget target, NativeAdRequestHolder extensionRegistryLite) throws RemoteApiException;
}
