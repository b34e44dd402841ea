/*
 * Defines just type 32 and, like the other Get requests, inherits its empty encoding.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetVersion (type 32): asks a device for its hardware version; answered by
 * StateVersion. No payload.
 */
public class GetVersionMessage extends EmptyPacket {

  public static final int TYPE = 32;

  @Override
  public int getType() {
    return TYPE;
  }
}
