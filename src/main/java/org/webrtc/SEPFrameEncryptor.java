/*
 * Mirrors the decryptor wrapper for encryption: the constructor fetches a native encryptor handle,
 * and setKey and setAlgorithm pass their arrays directly to native code.
 */
package org.webrtc;

public class SEPFrameEncryptor implements FrameEncryptor {
  private static native long nativeGetSEPFrameEncryptor();

  /**
   * Set once in the constructor; getNativeFrameEncryptor returns it as is.
   */
  private final long nativeEncryptor;

  public SEPFrameEncryptor() {
    nativeEncryptor = nativeGetSEPFrameEncryptor();
  }

  @Override
  public long getNativeFrameEncryptor() {
    return nativeEncryptor;
  }
  
  private native void nativeSetKey(int[] key);

  public void setKey(int[] key) {
    nativeSetKey(key);
  }

  private native void nativeSetAlgorithm(char[] algorithm, char[] operation);  

  public void setAlgorithm(char[] algorithm, char[] operation) {
    nativeSetAlgorithm(algorithm, operation);
  }
}
