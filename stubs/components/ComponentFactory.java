// Stand-in for Firebase's component factory (firebase-components, not served by any registry):
// builds one component's instance from its container.
package components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
