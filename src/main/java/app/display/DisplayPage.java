/*
 * Serializes a page as a short header followed by the binary form of each element it contains.
 * Groups are expanded recursively, so the header's element count and the element records both come
 * from the same flattened list. Header font and style bytes are included only for version 3 and
 * above.
 */
package app.display;

import app.logging.TagLogger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayPage extends DisplayElement2 {
  private static final TagLogger log = new TagLogger("DisplayPage");

  private DisplayPageSettings settings = new DisplayPageSettings();
  private boolean visible;
  private Map<String, String> variables = new HashMap<String, String>();
  private final List<DisplayElement> elements = new ArrayList<DisplayElement>();
  private int headerFont;
  private int headerStyle;
  private int pageIndex = 0;
  private String title;
  private boolean enabled = true;

  public DisplayPage() {
  }

  @Override
  public byte[] toBinary(final int version) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    // Flattening once here keeps the count byte and the written records in step.
    List<DisplayElement> elements = getFlatElements();
    os.write(1); // leading marker byte
    os.write(getElementId());
    os.write(visible ? 1 : 0);
    // The count takes one byte, and write(int) keeps only its low eight bits.
    os.write(elements.size());
    // Versions below 3 omit these two bytes, so in older layouts the element records follow the
    // count directly.
    if (version >= 3) {
      os.write(headerFont);
      os.write(headerStyle);
    }

    try {
      for (DisplayElement element : elements) {
        os.write(element.toBinary(version));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    return os.toByteArray();
  }

  /**
   * Flattens groups at every level, so a group nested inside a group is expanded as well.
   */
  public List<DisplayElement> getFlatElements() {
    List<DisplayElement> flatElements = new ArrayList<DisplayElement>();
    addFlat(this.elements, flatElements);
    return flatElements;
  }

  /**
   * Walks depth-first: each group's members take the group's place in order, and the group itself
   * is never added.
   */
  private static void addFlat(Collection<? extends DisplayElement> source, List<DisplayElement> target) {
    for (DisplayElement element : source) {
      if (element instanceof DisplayElementGroup) {
        addFlat(((DisplayElementGroup) element).getElements(), target);
      } else {
        target.add(element);
      }
    }
  }

  public int getPageIndex() {
    return this.pageIndex;
  }

  public String getTitle() {
    return this.title;
  }

  public DisplayPage setHeaderStyle(int headerStyle) {
    this.headerStyle = headerStyle;
    return this;
  }

  public DisplayPage setHeaderFont(int headerFont) {
    this.headerFont = headerFont;
    return this;
  }

  @Override
  public String toString() {
    return "DisplayPage [" + "pageIndex=" + this.pageIndex + "]";
  }
}
