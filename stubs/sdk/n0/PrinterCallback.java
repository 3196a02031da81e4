/*
 * Stand-in for the printer maker's SDK (not available here): the result of a printer operation,
 * called on the main thread.
 */
package n0;

public interface PrinterCallback {

    void onSuccess();

    void onFailed();
}
