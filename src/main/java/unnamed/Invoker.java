/*
 * Functional contract with one no-argument method returning an Object.
 */
package unnamed;

public interface Invoker extends FunctionBase {
  Object invoke();
}
