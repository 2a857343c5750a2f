/*
 * Pairs an address with a url and checks another url against the stored one through Row.matches.
 */
package unnamed;

public class RouteHolder {

    public Address2 address;
    public Row url;

    public RouteHolder(Address2 address, Row url) {
        this.address = address;
        this.url = url;
    }

    public Row getUrl() {
        return this.url;
    }

    public Address2 getAddress() {
        return address;
    }

    public boolean matchesUrl(Row other) {
        return this.url.matches(other);
    }
}
