/*
 * Static entry point that builds a bridge by delegating to the bridge factory.
 */
package unnamed;

public abstract class ConverterUtils {
    public static final Bridge createBridge(BridgeSource source, BridgeOptions options) {
        return BridgeFactory.create(source, options);
    }
}
