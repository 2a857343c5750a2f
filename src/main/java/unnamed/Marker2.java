/*
 * Declares six singleton instances of an empty marker interface, each of its own nested final
 * class, so callers can tell them apart by reference or by class.
 */
package unnamed;

public interface Marker2 {
    Marker2 first = new FirstMarker();
    Marker2 second = new SecondMarker();
    Marker2 third = new ThirdMarker();
    Marker2 fourth = new FourthMarker();
    Marker2 fifth = new FifthMarker();
    Marker2 sixth = new SixthMarker();

    final class FirstMarker implements Marker2 { }
    final class SecondMarker implements Marker2 { }
    final class ThirdMarker implements Marker2 { }
    final class FourthMarker implements Marker2 { }
    final class FifthMarker implements Marker2 { }
    final class SixthMarker implements Marker2 { }
}
