/*
 * Named section constants compared by identity, since equals is not overridden. toString passes a
 * builder holding the runtime class name and "[" to StringUtils.concat, with the name and "]".
 */
package unnamed;

public class SectionType {
  public static final SectionType CONTENT_INFO = new SectionType("CONTENT_INFO");
  public static final SectionType ENVELOPE = new SectionType("ENVELOPE");
  public static final SectionType FLAGS = new SectionType("FLAGS");
  public static final SectionType SIZE = new SectionType("SIZE");
  private String name;

  public SectionType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return StringUtils.concat(new StringBuilder().append(getClass().getName()).append("["), this.name, "]");
  }
}
