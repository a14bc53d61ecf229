package POP;

final class ErrorLog
{
    // Data
    private static Exception error = null;
    
    
    /**
     * Records an exception. Only the first one is kept.
     * 
     * @param   e   Error to record.
     * @param   description  Custom description of the error.
     */
    final static void recordError(Exception e, String description) {
        // Later errors are dropped, so the first cause is kept; the description is unused.
        if (error == null) {
            error = e;
        }
    }
}
