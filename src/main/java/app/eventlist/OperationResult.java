/*
 * Three outcomes of an operation: success, a general failure, and failure from an exceeded user
 * quota.
 */
package app.eventlist;

/**
 * 操作結果
 */
public enum OperationResult {
    SUCCESS,
    FAILURE,
    FAILURE_USER_QUOTA_OVERFLOW
}
