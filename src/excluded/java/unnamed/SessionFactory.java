/*
 * Builds a Session from the ProxyInterface it is given.
 */
package unnamed;

public interface SessionFactory {
    public Session create(ProxyInterface proxyInterface);
}
