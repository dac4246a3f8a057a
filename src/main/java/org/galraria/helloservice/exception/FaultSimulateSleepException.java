/*
 * Unchecked exception, so methods that throw it need not declare it.
 */
package org.galraria.helloservice.exception;

public class FaultSimulateSleepException extends RuntimeException {
    public FaultSimulateSleepException() {
    }

    public FaultSimulateSleepException(String message) {
        super(message);
    }
}
