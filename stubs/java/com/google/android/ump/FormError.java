// Stand-in for the UMP consent SDK's FormError: the error type of the consent listeners. Neither
// the update nor a form fails here, so none is ever made.
package com.google.android.ump;

public class FormError {

    private FormError() {
    }
}
