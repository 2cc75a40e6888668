/*
 * Abstract base that holds a settable element id and sequence number, plus a key that defaults to
 * empty, and leaves the byte encoding to subclasses.
 */
package app.display;

public abstract class DisplayElement2 {
  private int elementId;
  private String key = "";
  private int sequence = 0;

  public final int getElementId() {
    return this.elementId;
  }

  public String getKey() {
    return this.key;
  }

  public final int getSequence() {
    return this.sequence;
  }

  public final void setElementId(final int elementId) {
    this.elementId = elementId;
  }

  public final void setSequence(final int sequence) {
    this.sequence = sequence;
  }

  public abstract byte[] toBinary(int version);
}
