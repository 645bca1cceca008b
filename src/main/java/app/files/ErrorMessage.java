/*
 * An exception that carries its error text in a public field.
 */
package app.files;

/**
 * エラーメッセージ付き例外
 */
public class ErrorMessage extends ConnectionException {
    public final String message;

    public ErrorMessage(final String message) {
        this.message = message;
    }
}
