/*
 * Read-only view of a component: its source, value, name and metadata.
 */
package unnamed;

public interface ComponentInfo {
    public WayMatcher getSource();

    public Object getValue();

    public String getName();

    public ComponentMetadata getMetadata();
}
