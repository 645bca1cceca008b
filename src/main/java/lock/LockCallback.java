/*
 * Interface with two notifications an implementer receives, one on confirm and one on cancel.
 */
package lock;

public interface LockCallback {

    void onConfirm();

    void onCancel2();
}
