// Stands in for Firebase's app object (an outside service that no registry serves): the app that
// the auth calls and their signed-in users belong to. Nothing reads anything from it here.
package core;

public final class App {
}
