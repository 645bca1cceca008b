// Stand-in for Firebase's component container (firebase-components, not served by any registry):
// hands a component factory the instances it depends on.
package components;

public interface ComponentContainer {
    <T> T get(Class<T> type);
}
