/*
 * Exposes a natively created frame decryptor to Java, passing its handle out and forwarding key
 * and algorithm arrays straight to native methods.
 */
package org.webrtc;

public class SEPFrameDecryptor implements FrameDecryptor {
  private static native long nativeGetSEPFrameDecryptor();

  /**
   * Final, so the handle stays fixed for this object's lifetime.
   */
  private final long nativeDecryptor;

  public SEPFrameDecryptor() {
    nativeDecryptor = nativeGetSEPFrameDecryptor();
  }

  @Override
  public long getNativeFrameDecryptor() {
    return nativeDecryptor;
  }

  private native void nativeSetKey(int[] key);

  public void setKey(int[] key) { nativeSetKey(key); }

  private native void nativeSetAlgorithm(char[] algorithm, char[] operation);

  public void setAlgorithm(char[] algorithm, char[] operation) { nativeSetAlgorithm(algorithm, operation); }

}
