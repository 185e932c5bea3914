/*
 * Configuration error under the "invalidConfig" key, with the message as its only parameter and an
 * optional cause.
 */
package com.vallezo.maximo.notify.err;

public class InformerConfException extends InformerException {

    public InformerConfException(String message) {
        super("invalidConfig", new Object[] { message });
    }

    public InformerConfException(String message, Throwable t) {
        super("invalidConfig", new Object[] { message }, t);
    }
}
