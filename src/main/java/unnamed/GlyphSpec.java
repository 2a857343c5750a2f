/*
 * Abstract glyph description with an optional priority and a label. Subclasses implement layout,
 * which takes a source, a name, and size and count limits. The marker constructor just forwards to
 * the two-argument one.
 */
package unnamed;

public abstract class GlyphSpec {
    public final Integer priority;
    public final String label;

    public GlyphSpec(Integer priority, String label, ConstructorMarker marker) {
        this(priority,
                label);
    }

    public GlyphSpec(Integer priority, String label) {
        this.priority = priority;
        this.label = label;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public final String getLabel() {
        return this.label;
    }


    public abstract GlyphLayout layout(Object source, CharSequence name, int maxSize, int maxCount);
}
