/*
 * An IOException subtype with no fields of its own and only the implicit no-argument constructor.
 */
package com.quatefen.sdk_common.http;

import java.io.IOException;

public class UserQuotaOverflowException extends IOException {
}
