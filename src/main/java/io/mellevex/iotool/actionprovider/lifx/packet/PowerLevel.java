/*
 * Maps power states to the integer values messages carry; fromValue returns the matching constant,
 * or null for any other value such as 1.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * Contains enumerated values for power levels used by messages.
 */
public enum PowerLevel {
  ON(65535),
  OFF(0);

  private final int value;

  PowerLevel(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static PowerLevel fromValue(int value) {
    for (PowerLevel powerLevel : PowerLevel.values()) {
      if (powerLevel.getValue() == value) {
        return powerLevel;
      }
    }

    return null;
  }
}
