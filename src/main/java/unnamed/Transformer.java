/*
 * Function interface that maps one Transformable value to another.
 */
package unnamed;

public interface Transformer {
    public Transformable transform(Transformable value);
}
