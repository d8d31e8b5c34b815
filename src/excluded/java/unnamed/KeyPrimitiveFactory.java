package unnamed;

import java.security.GeneralSecurityException;

/**
 * Creates a primitive object for a given serialized key.
 */
public interface KeyPrimitiveFactory {

  /**
   * @param serializedKey key to be parsed into a primitive object.
   * @return primitive object handling the contents of a serializedKey.
   * @throws GeneralSecurityException if the serializedKey cannot be turned into a primitive.
   */
  Object createPrimitive(SerializedKey serializedKey) throws GeneralSecurityException;
}
