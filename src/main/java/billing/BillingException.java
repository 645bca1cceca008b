/*
 * Checked exception carrying the failing product's id and a recoverable flag; PremiumManager
 * collects getProductId values into sets of failed products.
 */
package billing;

public class BillingException extends Exception {

	private final String productId;

	private final boolean recoverable;

	public BillingException(String productId, boolean recoverable, String message, Throwable cause) {
		super(message, cause);
		this.productId = productId;
		this.recoverable = recoverable;
	}

	public String getProductId() {
		return productId;
	}
}
