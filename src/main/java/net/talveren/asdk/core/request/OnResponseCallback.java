/*
 * Only the success body is typed by T; a failure always gets its body, or an error's text, as a
 * String.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/**
 * Result of a request: a 2xx status goes to onSuccess, anything else to onFailure.
 */
public interface OnResponseCallback<T> {
    void onSuccess(int statusCode, HeaderIterator headers, T entity);

    void onFailure(int statusCode, HeaderIterator headers, String entity);
}
