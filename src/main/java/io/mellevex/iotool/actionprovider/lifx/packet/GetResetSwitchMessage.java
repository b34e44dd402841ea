/*
 * Only the type, 7, is set here; the rest of this empty request comes from EmptyPacket.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetResetSwitch (type 7): asks a device for its reset switch state. No payload.
 */
public class GetResetSwitchMessage extends EmptyPacket {

  public static final int TYPE = 7;

  @Override
  public int getType() {
    return TYPE;
  }
}
